/*
 * Declares a static, package-private check for a sticker pack that takes a context and the pack
 * and may signal failure with IllegalStateException.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import android.content.Context;
import android.support.annotation.NonNull;

public class StickerPackValidator {

    static void verifyStickerPackValidity(@NonNull final Context context, @NonNull final StickerPack stickerPacks) throws IllegalStateException {
    }

}
