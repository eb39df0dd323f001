/*
 * Built only through from(). Base equality also compares classes, so a category never equals a
 * person that shares its id.
 */
package com.alvolor.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category that tagged images are filed under.
 */
public class TaggedImageCategory extends TaggedImageTag {

    private TaggedImageCategory(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public static TaggedImageCategory from(JSONObject jsonObject) throws JSONException {
        return new TaggedImageCategory(jsonObject);
    }
}
