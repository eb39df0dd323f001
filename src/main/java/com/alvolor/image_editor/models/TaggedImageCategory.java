package com.alvolor.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category that tagged images are filed under; two are equal when their ids are.
 */
public class TaggedImageCategory {
    long id;
    String name;

    public TaggedImageCategory(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static TaggedImageCategory from(JSONObject jsonObject) throws JSONException {
        return new TaggedImageCategory(jsonObject.getLong("id"), jsonObject.getString("name"));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        return jsonObject;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, as shown in filter chips and lists.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TaggedImageCategory && ((TaggedImageCategory) obj).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
