package com.alvolor.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person that tagged images are filed under; two are equal when their ids are.
 */
public class TaggedImagePerson {
    long id;
    String name;

    public TaggedImagePerson(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static TaggedImagePerson from(JSONObject jsonObject) throws JSONException {
        return new TaggedImagePerson(jsonObject.getLong("id"), jsonObject.getString("name"));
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
        return obj instanceof TaggedImagePerson && ((TaggedImagePerson) obj).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
