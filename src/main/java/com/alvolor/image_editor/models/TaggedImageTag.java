package com.alvolor.image_editor.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a tagged image is filed under (its category or its person): an id and a name, as JSON
 * {"id", "name"}. Two are equal when they are of the same kind and have the same id.
 */
abstract class TaggedImageTag {
    final long id;
    final String name;

    TaggedImageTag(JSONObject jsonObject) throws JSONException {
        // Both keys are required; getLong and getString throw JSONException when one is missing.
        id = jsonObject.getLong("id");
        name = jsonObject.getString("name");
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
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
        // getClass is used rather than instanceof, so a category and a person with the same id are
        // never equal.
        return obj != null && obj.getClass() == getClass() && ((TaggedImageTag) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of id together, as Long.hashCode does. This matches
        // equals, which looks at id only.
        return (int) (id ^ (id >>> 32));
    }
}
