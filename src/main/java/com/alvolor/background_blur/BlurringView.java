package com.alvolor.background_blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.alvolor.background_eraser.DrawingView;
import com.alvolor.image_editor.utils.BlurBuilder;

/**
 * Selective blur: the eraser's tools with blur in place of erasing. Brush (mode 1), auto area
 * (mode 2) and lasso (mode 3, a closed shape, then a cut inside or outside it) paint in pixels of
 * the image blurred at the blur radius; restore (mode 4) paints the original back.
 */
public class BlurringView extends DrawingView {

    private int blurRadius = 10;
    private Bitmap blurBit;
    private int[] blurPixels;

    public BlurringView(Context context) {
        super(context);
    }

    /**
     * Applies to the changes made from now on.
     */
    public void setBlurRadius(int blurRadius) {
        if (blurRadius != this.blurRadius) {
            this.blurRadius = blurRadius;
            blurBit = null;
            blurPixels = null;
        }
    }

    /**
     * The original image blurred at the blur radius, made when first needed.
     */
    private Bitmap blurred() {
        if (blurBit == null) {
            blurBit = BlurBuilder.blurFullImage(orgBit, blurRadius);
        }
        return blurBit;
    }

    @Override
    protected Paint targetPaint(Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setShader(new BitmapShader(blurred(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        return paint;
    }

    @Override
    protected int targetPixel(int i) {
        if (blurPixels == null) {
            Bitmap bitmap = blurred();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            blurPixels = pixels;
        }
        return blurPixels[i];
    }
}
