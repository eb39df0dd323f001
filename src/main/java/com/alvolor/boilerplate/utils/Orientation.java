package com.alvolor.boilerplate.utils;

/**
 * Orientation of an image; a square counts as portrait.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE;

    /**
     * The server writes "portrait" / "landscape"; any other value counts as portrait.
     */
    public static Orientation from(String value) {
        return LANDSCAPE.name().equalsIgnoreCase(value) ? LANDSCAPE : PORTRAIT;
    }

    public static Orientation from(Size size) {
        // Only a width strictly above the height is landscape, so 100x100 gives PORTRAIT.
        return size.getWidth() > size.getHeight() ? LANDSCAPE : PORTRAIT;
    }
}
