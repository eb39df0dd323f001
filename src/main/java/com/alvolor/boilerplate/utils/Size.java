/*
 * Holds an immutable pixel width and height, built from bitmaps, views, JSON objects or JSON text
 * and written back as JSON or as "WxH" text. Scaling helpers return new instances.
 */
package com.alvolor.boilerplate.utils;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width and height in pixels, stored in JSON as {"width":w,"height":h}.
 */
public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Each value is cast to int, which drops the fraction toward zero, so 10.9 becomes 10.
     */
    public Size(double width, double height) {
        this((int) width, (int) height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        return jsonObject;
    }

    public String toWidthXHeightString() {
        return width + "x" + height;
    }

    public static Size from(Bitmap bitmap) {
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public static Size from(View view) {
        return new Size(view.getWidth(), view.getHeight());
    }

    /**
     * optInt gives 0 for a missing key, so {"width":5} yields 5x0 rather than failing.
     */
    public static Size from(JSONObject jsonObject) {
        return new Size(jsonObject.optInt("width"), jsonObject.optInt("height"));
    }

    public static Size from(String json) {
        try {
            return from(new JSONObject(json));
        } catch (JSONException e) {
            FbbUtils.logError("Size", "Invalid size json : " + json);
            // Callers must check for null, which replaces the exception for text that is not a
            // JSON object.
            return null;
        }
    }

    /**
     * The float products go through the double constructor and are truncated: 101x50 times 0.5
     * gives 50.5x25.0, then 50x25.
     */
    public static Size multiplyBy(Size size, float factor) {
        return new Size(size.width * factor, size.height * factor);
    }

    public static Size asHalf(Size size) {
        return new Size(size.width / 2, size.height / 2);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Size && ((Size) obj).width == width && ((Size) obj).height == height;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal sizes hash alike; 2x3 gives 65.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return toWidthXHeightString();
    }
}
