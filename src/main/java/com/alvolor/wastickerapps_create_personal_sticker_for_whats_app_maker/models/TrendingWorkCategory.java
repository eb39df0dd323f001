package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models;

/**
 * A category of trending works; shown by its name.
 */
public class TrendingWorkCategory {
    long id;
    String name;

    public TrendingWorkCategory(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
