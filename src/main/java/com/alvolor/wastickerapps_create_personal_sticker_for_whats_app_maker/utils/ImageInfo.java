package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.utils;

import java.io.File;

public class ImageInfo {
    public String filePath;
    public long dateAdded;
    public SectionHeader sectionHeader;
    private File file;

    /**
     * Takes seconds as text and stores milliseconds, e.g. "1500" becomes 1500000. Non-numeric text
     * throws NumberFormatException.
     */
    public ImageInfo(String filePath, String dateAdded) {
        this.filePath = filePath;
        // dateAdded is given in seconds
        this.dateAdded = Long.parseLong(dateAdded) * 1000;
    }

    public ImageInfo(String filePath, long dateAdded) {
        this.filePath = filePath;
        this.dateAdded = dateAdded;
    }

    /**
     * Creates the File lazily on first use and caches it.
     */
    public File getFile() {
        if (this.file == null) {
            this.file = new File(this.filePath);
        }
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        // With neither a file nor a path set, this returns "null", so two such objects compare
        // equal.
        return this.file != null || this.filePath != null ? getFile().getAbsolutePath() : "" + this.file;
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object.toString().equals(this.toString());
    }
}
