/*
 * Built only through from(). The base class reads its id and name and makes it equal only to
 * persons with the same id.
 */
package com.alvolor.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person that tagged images are filed under.
 */
public class TaggedImagePerson extends TaggedImageTag {

    private TaggedImagePerson(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public static TaggedImagePerson from(JSONObject jsonObject) throws JSONException {
        return new TaggedImagePerson(jsonObject);
    }
}
