package com.alvolor.background_eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;

/**
 * Bitmap helpers of the background eraser and blur screens.
 */
public class ImageUtils {
    private ImageUtils() {}

    public static int dpToPx(Context context, int dp) {
        return FbbUtils.convertDpToPixels(context, dp);
    }

    /**
     * Scales the bitmap, up or down, to the largest size that fits maxWidth x maxHeight with its
     * aspect ratio kept. Example: 400x200 into 1000x1000 gives 1000x500.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        return FileIconLoader.resizeBitmapToPreferredSize(bitmap, new Size(maxWidth, maxHeight));
    }

    /**
     * A width x height bitmap covered with repeats of the bitmap drawable.
     */
    public static Bitmap getTiledBitmap(Context context, int drawableResId, int width, int height) {
        // The drawable must be a BitmapDrawable, or the cast throws.
        Bitmap tile = ((BitmapDrawable) ContextCompat.getDrawable(context, drawableResId)).getBitmap();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Tiles repeat from the top-left corner; the last row and column are cut at the edges.
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        new Canvas(result).drawRect(0, 0, width, height, paint);
        return result;
    }

    /**
     * The original's pixels, kept only as far as the mask is opaque. Both must have the same
     * size.
     */
    public static Bitmap bitmapmasking(Bitmap original, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the original scaled by the mask's alpha only; the mask's colours are
        // ignored. Example: mask alpha 128 halves the original's alpha there.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        return result;
    }
}
