/*
 * Builds a named, id-keyed category from a JSON object with "id", "name" and "patternItems". Each
 * element of the array is turned into a PatternItem that holds a reference back to this category.
 * Items can then be counted, listed or looked up by id.
 */
package com.alvolor.image_editor.models;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatternCategory {

    String displayName;
    long id;


    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfItems(){
        return patternItems.size();
    }

    ArrayList<PatternItem> patternItems;

    /**
     * patternItemsArr must be non-null, because parsing reads its length.
     */
    public PatternCategory(long id, String displayName, JSONArray patternItemsArr){
        this.id = id;
        this.displayName = displayName;
        parseQuoteItemsArr(patternItemsArr);
    }

    public static PatternCategory from(JSONObject JSONObject) throws JSONException {

        PatternCategory backgroundFrameCategory = new PatternCategory(
                JSONObject.getLong("id"), JSONObject.getString("name"),
                JSONObject.getJSONArray("patternItems"));

        return backgroundFrameCategory;
    }

    /**
     * Replaces the item list on every call. An element whose JSON cannot be parsed is printed and
     * skipped, so the item count can be smaller than arr.length().
     */
    public void parseQuoteItemsArr(JSONArray arr){
        patternItems = new ArrayList<>();

        for(int i = 0; i < arr.length(); i++){
            try {
                patternItems.add(new PatternItem(arr.getJSONObject(i), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<PatternItem> getPatternItems() {
        if(patternItems == null) patternItems = new ArrayList<>();
        return patternItems;
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when none matches.
     */
    public PatternItem getPatternItem(long patternItemId) {

        PatternItem QuoteItem = null;

        for(PatternItem patternItem : patternItems){
            if(patternItem.getId() == patternItemId){
                QuoteItem = patternItem;
                break;
            }
        }

        return QuoteItem;
    }

    @Override
    public boolean equals(Object o) {
        // A non-PatternCategory argument, null included, throws. Otherwise categories are equal
        // exactly when their ids match.
        if(!(o instanceof PatternCategory)){
            log("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
        }
        return ((PatternCategory) o).id == id;
    }

    @Override
    public String toString() {
        // For id 3 named "Dots" with 12 items this gives "3 --- Dots ,, 12".
        return id + " --- " + displayName + " ,, " + getNumberOfItems();
    }

    public static void log(String data){
        FbbUtils.log("QuoteCategory", data);
    }

    public long getId() {
        return id;
    }
}
