package com.alvolor.boilerplate.utils;

import android.app.Activity;

import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

/**
 * Applies the app theme to each activity before it inflates its views.
 */
public class ThemeSwitcher {

    private ThemeSwitcher() {
    }

    /**
     * Call this before setContentView, since setTheme does not restyle views already inflated.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        activity.setTheme(R.style.Theme_FbbApp);
    }
}
