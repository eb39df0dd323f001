/*
 * Names the shapes a layer can take and links each one to its thumbnail drawable. from and
 * toString convert between the constants and their upper-case names.
 */
package com.alvolor.image_editor.models;

import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public enum ShapeOfLayerType {
    CIRCLE, ARC, DIAGONAL, POLYGON, STAR;

    @Override
    public String toString() {
        return this.name().toUpperCase();
    }

    /**
     * Matching ignores case, so "star" and "Star" both give STAR. Unknown text gives null, and
     * null throws NullPointerException at toUpperCase.
     */
    public static ShapeOfLayerType from(String val) {
        ShapeOfLayerType retVal = null;
        switch (val.toUpperCase()) {
            case "CIRCLE":
                retVal = CIRCLE;
                break;
            case "ARC":
                retVal = ARC;
                break;
            case "DIAGONAL":
                retVal = DIAGONAL;
                break;
            case "POLYGON":
                retVal = POLYGON;
                break;
            case "STAR":
                retVal = STAR;
                break;
        }

        return retVal;
    }


    /**
     * Every constant has a case, so the fallback 0 is never returned for these five shapes.
     */
    public int getThumbnailResource() {
        int retVal = 0;

        switch (this) {
            case CIRCLE:
                retVal = R.drawable.ic_shape_of_layer_circle;
                break;
            case ARC:
                retVal = R.drawable.ic_shape_of_layer_arc;
                break;
            case DIAGONAL:
                retVal = R.drawable.ic_shape_of_layer_diagonal;
                break;
            case POLYGON:
                retVal = R.drawable.ic_shape_of_layer_polygon;
                break;
            case STAR:
                retVal = R.drawable.ic_shape_of_layer_star;
                break;
        }

        return retVal;
    }
}
