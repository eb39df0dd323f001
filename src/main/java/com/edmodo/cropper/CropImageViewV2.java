package com.edmodo.cropper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The cropper's CropImageView under the name the crop screen's layout (fragment_crop_image) uses.
 */
public class CropImageViewV2 extends CropImageView {

    public CropImageViewV2(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this two-argument constructor.
     */
    public CropImageViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
