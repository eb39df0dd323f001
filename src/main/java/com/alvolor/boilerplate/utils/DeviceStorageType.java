package com.alvolor.boilerplate.utils;

import android.os.Environment;

/**
 * Storage a path lies on, with the label shown to the user instead of the mount point.
 */
public enum DeviceStorageType {
    INTERNAL_STORAGE("Internal Storage"),
    SD_CARD("SD Card");

    private final String friendlyName;

    DeviceStorageType(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * "/storage/emulated/0/Fonts" becomes "Internal Storage/Fonts", "/storage/1A2B-3C4D/Fonts"
     * becomes "SD Card/Fonts"; other paths stay as they are.
     */
    public static String formatFilePathToFriendlyString(String absolutePath) {
        String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The internal root is tested first because it also lies under "/storage/", as
        // "/storage/emulated/0" does. Otherwise it would be labelled as the SD card.
        if (absolutePath.startsWith(internalRoot)) {
            return INTERNAL_STORAGE.friendlyName + absolutePath.substring(internalRoot.length());
        }
        if (absolutePath.startsWith("/storage/")) {
            // The volume name ends at the next slash. A bare "/storage/1A2B-3C4D" has none and
            // becomes just "SD Card".
            int volumeEnd = absolutePath.indexOf('/', "/storage/".length());
            return SD_CARD.friendlyName + (volumeEnd < 0 ? "" : absolutePath.substring(volumeEnd));
        }
        return absolutePath;
    }
}
