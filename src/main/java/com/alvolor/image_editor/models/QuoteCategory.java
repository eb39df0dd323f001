/*
 * Groups quote items under one category parsed from JSON. The items are kept in a list that is
 * filled at construction and searched by id, and each QuoteItem gets a back-reference to this
 * category.
 */
package com.alvolor.image_editor.models;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteCategory {
    long id;
    String displayName;

    ArrayList<QuoteItem> quoteItems;

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems() {
        return quoteItems.size();
    }


    public QuoteCategory(long id, String displayName, JSONArray items) {
        this.id = id;
        this.displayName = displayName;
        parseQuoteItemsArr(items);
    }

    /**
     * Needs the keys "id", "name" and "quoteItems"; a missing one throws JSONException before any
     * object is built.
     */
    public static QuoteCategory from(JSONObject object) throws JSONException {
        QuoteCategory retVal = new QuoteCategory(object.getLong("id"), object.getString("name"), object.getJSONArray("quoteItems"));
        return retVal;
    }

    /**
     * Replaces any existing list. An entry that fails to parse is printed and skipped, so
     * getNumberOfItems can be lower than the array length.
     */
    public void parseQuoteItemsArr(JSONArray patternItems) {
        quoteItems = new ArrayList<>();
        for (int ii = 0; ii < patternItems.length(); ii++) {
            try {
                quoteItems.add(new QuoteItem(patternItems.getJSONObject(ii), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<QuoteItem> getQuoteItems() {
        // Creates an empty list only if none exists yet.
        if (quoteItems == null) {
            quoteItems = new ArrayList<>();
        }

        return quoteItems;
    }


    /**
     * Linear scan that returns the first item with that id, or null when none matches.
     */
    public QuoteItem getQuoteItem(long id) {
        QuoteItem toReturn = null;
        for (QuoteItem patternItem : quoteItems) {
            if (patternItem.getId() == id) {
                toReturn = patternItem;
                break;
            }
        }

        return toReturn;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QuoteCategory) {
            // Categories are equal when their ids match; display name and items are ignored.
            return ((QuoteCategory) obj).id == this.id;
        } else {
            log("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + obj);
        }
    }

    @Override
    public String toString() {
        // For example, id 3, name "Love" and 12 items give "3 --- Love ,, 12".
        return this.id + " --- " + this.displayName + " ,, " + getNumberOfItems();
    }

    public static void log(String what) {
        FbbUtils.log("QuoteCategory", what);
    }

    public long getId() {
        return id;
    }

}
