package com.alvolor.image_editor.models;

public class Hashtag {

    public static final int MIN_LENGTH = 2;

    private String name;
    private boolean isCustom;

    public boolean isCustom() {
        return isCustom;
    }

    public Hashtag(String name, boolean isCustom){
        // Every "#" is removed wherever it appears, so "#a#b" becomes "ab".
        this.name = name.contains("#") ? name.replace("#", "") : name;

        this.isCustom = isCustom;
    }

    public Hashtag(String name){
        this.name = name.contains("#") ? name.replace("#", "") : name;

        this.isCustom = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by name only and ignores isCustom; passing null throws. hashCode is also
        // based on the name, so hashed collections treat equal tags as the same.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public String toHashtagString(){
        return "#" + name;
    }

    public static Hashtag from(String tag){
        // Stripping here is redundant, since the constructor strips "#" again.
        String tagName = tag.contains("#") ? tag.replace("#", "") : tag;
        return new Hashtag(tagName);
    }
}
