package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models;

/**
 * A category of trending works; shown by its name.
 */
public class TrendingWorkCategory {
    String name;

    public TrendingWorkCategory(String name) {
        this.name = name;
    }

    /**
     * The name alone is the text shown wherever the object is printed.
     */
    @Override
    public String toString() {
        return name;
    }
}
