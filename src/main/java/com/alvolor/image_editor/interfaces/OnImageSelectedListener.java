package com.alvolor.image_editor.interfaces;

import java.io.File;

/**
 * Callback fired once an image has been picked, handing over its file.
 */
public interface OnImageSelectedListener
{
    /**
     * Callback received when an image is selected.
     *
     * @param file file object for the selected image
     */
    public void onImageSelected(File file);
}
