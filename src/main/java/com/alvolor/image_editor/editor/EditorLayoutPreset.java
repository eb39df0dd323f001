/*
 * Lists the canvas layout presets and maps each one to a display label, an orientation, a preview
 * image from assets and an aspect ratio string applied to an Editor. from turns a stored name back
 * into a preset, and getCategories and getItemsForCategory feed a picker list. name() and
 * toString() differ here, so persistence and asset lookup must use name().
 */
package com.alvolor.image_editor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvolor.boilerplate.utils.Orientation;

import java.io.InputStream;
import java.util.ArrayList;

public enum EditorLayoutPreset {
    BASIC_IMAGE_SQUARE, BASIC_IMAGE_PORTRAIT, BASIC_IMAGE_LANDSCAPE,
    FACEBOOK_PROFILE_PICTURE, FACEBOOK_COVER_IMAGE, FACEBOOK_POST_SQUARE, FACEBOOK_POST_PORTRAIT, FACEBOOK_POST_LANDSCAPE,;

    /**
     * Matches exact constant names only. For example, from(p.name()) gives p back, but
     * from(p.toString()) such as "Square" returns null. A null argument throws
     * NullPointerException from the string switch.
     */
    public static EditorLayoutPreset from(String name) {
        EditorLayoutPreset ret = null;
        switch (name) {
            case "BASIC_IMAGE_SQUARE":
                ret = BASIC_IMAGE_SQUARE;
                break;
            case "BASIC_IMAGE_PORTRAIT":
                ret = BASIC_IMAGE_PORTRAIT;
                break;
            case "BASIC_IMAGE_LANDSCAPE":
                ret = BASIC_IMAGE_LANDSCAPE;
                break;
            case "FACEBOOK_PROFILE_PICTURE":
                ret = FACEBOOK_PROFILE_PICTURE;
                break;
            case "FACEBOOK_COVER_IMAGE":
                ret = FACEBOOK_COVER_IMAGE;
                break;
            case "FACEBOOK_POST_SQUARE":
                ret = FACEBOOK_POST_SQUARE;
                break;
            case "FACEBOOK_POST_PORTRAIT":
                ret = FACEBOOK_POST_PORTRAIT;
                break;
            case "FACEBOOK_POST_LANDSCAPE":
                ret = FACEBOOK_POST_LANDSCAPE;
                break;
        }

        return ret;
    }

    /**
     * Overrides Enum.toString with a user-facing label, so any code relying on toString to get the
     * constant name gets the label instead.
     */
    public String toString() {
        String ret = "";
        switch (this) {
            case BASIC_IMAGE_SQUARE:
                ret = "Square";
                break;
            case BASIC_IMAGE_PORTRAIT:
                ret = "Portrait";
                break;
            case BASIC_IMAGE_LANDSCAPE:
                ret = "Landscape";
                break;
            case FACEBOOK_PROFILE_PICTURE:
                ret = "Profile Picture";
                break;
            case FACEBOOK_COVER_IMAGE:
                ret = "Cover Image";
                break;
            case FACEBOOK_POST_SQUARE:
                ret = "Post - Square";
                break;
            case FACEBOOK_POST_PORTRAIT:
                ret = "Post - Portrait";
                break;
            case FACEBOOK_POST_LANDSCAPE:
                ret = "Post - Landscape";
                break;
        }
        return ret;
    }

    /**
     * Only the two portrait presets return PORTRAIT; every other preset, square ones included,
     * falls through to LANDSCAPE.
     */
    public Orientation getOrientation() {
        Orientation ret = Orientation.LANDSCAPE;
        switch (this) {
            case BASIC_IMAGE_PORTRAIT:
            case FACEBOOK_POST_PORTRAIT:
                ret = Orientation.PORTRAIT;
                break;
        }

        return ret;
    }

    /**
     * Loads "editor/layoutPresets/<NAME>.jpg" from the app assets, for example
     * editor/layoutPresets/BASIC_IMAGE_SQUARE.jpg. It returns null when the asset can't be opened
     * or decoded, so callers must handle null.
     */
    public Bitmap getPreviewImage(Context context) {
        Bitmap bitmap = null;
        String drawableResourceName = name();
        String assetsFilePath = "editor/layoutPresets/" + drawableResourceName + ".jpg";
        InputStream ims = null;
        try {
            ims = context.getAssets().open(assetsFilePath);
            bitmap = BitmapFactory.decodeStream(ims);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Builds a new list on each call, with three labels in a fixed order.
     */
    public static ArrayList<String> getCategories() {
        ArrayList<String> ret = new ArrayList<>();
        ret.add("Basic");
        ret.add("Facebook");
        ret.add("WhatsApp");
        return ret;
    }

    /**
     * Builds a new list on each call containing seven presets in a fixed order that puts portrait
     * before landscape and square.
     */
    public static ArrayList<EditorLayoutPreset> getItemsForCategory(String category) {
        ArrayList<EditorLayoutPreset> ret = new ArrayList<>();
        ret.add(BASIC_IMAGE_PORTRAIT);
        ret.add(BASIC_IMAGE_LANDSCAPE);
        ret.add(BASIC_IMAGE_SQUARE);
        ret.add(FACEBOOK_PROFILE_PICTURE);
        ret.add(FACEBOOK_POST_PORTRAIT);
        ret.add(FACEBOOK_POST_LANDSCAPE);
        ret.add(FACEBOOK_COVER_IMAGE);
        return ret;
    }

    /**
     * Sets the editor's aspect ratio string for the listed presets: squares get 1:1, portraits
     * 3:4, and landscapes plus the cover image 4:3. Any preset without a case leaves the editor's
     * current ratio unchanged.
     */
    public void initEditor(Editor editor) {
        switch (this) {
            case BASIC_IMAGE_SQUARE:
            case FACEBOOK_PROFILE_PICTURE:
                editor.setSelectedAspectRatio("1:1");
                break;
            case BASIC_IMAGE_PORTRAIT:
            case FACEBOOK_POST_PORTRAIT:
                editor.setSelectedAspectRatio("3:4");
                break;
            case BASIC_IMAGE_LANDSCAPE:
            case FACEBOOK_POST_LANDSCAPE:
            case FACEBOOK_COVER_IMAGE:
                editor.setSelectedAspectRatio("4:3");
                break;
        }
    }
}
