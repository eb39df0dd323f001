/*
 * Holds one quote's text in two forms, read from JSON, together with the category it belongs to.
 */
package com.alvolor.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteItem {

    long id;
    private String textContentInUnicode;
    private String textContentInAscii;
    QuoteCategory quoteCategory;

    /**
     * All three keys "id", "textContentInUnicode" and "textContentInAscii" are required; a missing
     * one throws JSONException.
     */
    public QuoteItem(JSONObject object, QuoteCategory quoteCategory) throws JSONException {
        this.id = object.getLong("id");
        this.textContentInUnicode = object.getString("textContentInUnicode");
        this.textContentInAscii = object.getString("textContentInAscii");
        this.quoteCategory = quoteCategory;
    }

    public long getId() {
        return id;
    }

    public String getTextContentInUnicode() {
        return textContentInUnicode;
    }

    public String getTextContentInAscii() {
        return textContentInAscii;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes by Unicode text only, so two items with different ids but the same text
        // are equal. An item also equals a String holding its text.
        return this.toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return this.textContentInUnicode;
    }

    public QuoteCategory getQuoteCategory() {
        return quoteCategory;
    }
}
