// Stands in for uCrop's UCropActivity: only the gesture constants that UCrop.Options takes.
package com.yalantis.ucrop;

/**
 * Not an Activity here and holds only two gesture constants, unlike uCrop's UCropActivity, which
 * also defines ROTATE and ALL.
 */
public class UCropActivity {
    public static final int NONE = 0;
    public static final int SCALE = 1;
}
