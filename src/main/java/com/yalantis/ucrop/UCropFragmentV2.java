/*
 * Builds the crop screen in code: a Cancel/OK bar, a CropView filling the rest and, when
 * aspect-ratio options are given, a row of tabs. The bitmap comes from newInstance or else is
 * decoded from the input URI at a capped size; if neither gives one, an error result is posted
 * instead of the editor. CropView keeps the chosen region in bitmap pixels while the user pans and
 * pinches. cropAndSave then cuts that region out, compresses it to the output URI and hands a
 * UCropResult to the callback, which every outcome uses.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The crop screen as a full-screen dialog. It takes the arguments built by {@link UCrop}: the image of
 * the input URI is framed at the chosen aspect ratio (the image's own ratio when no options are given),
 * can be moved and, where the gestures allow SCALE, pinched; Done writes the framed part to the output
 * URI in the requested format and reports it through {@link UCropFragmentCallbackV2}.
 */
public class UCropFragmentV2 extends DialogFragment {
    /**
     * Cap on the decoded image's longer side. decode doubles inSampleSize until that side divided
     * by it is at or under the cap; a 5000x3000 image goes 1, 2, 4 and loads at about 1250x750.
     */
    private static final int MAX_BITMAP_SIZE = 2048;

    /**
     * bitmap and callback are set only by newInstance, not through the arguments Bundle.
     */
    private UCropFragmentCallbackV2 callback;
    private Bitmap bitmap;
    private CropView cropView;

    /** sourceBitmap: the image already in memory, or null to decode the input URI. */
    public static UCropFragmentV2 newInstance(Bundle uCropArguments, Bitmap sourceBitmap, UCropFragmentCallbackV2 callback) {
        UCropFragmentV2 fragment = new UCropFragmentV2();
        fragment.setArguments(uCropArguments);
        fragment.bitmap = sourceBitmap;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = getArguments();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // A bitmap handed to newInstance is used as it is; the input URI is decoded only when
        // there is none.
        if (bitmap == null) {
            bitmap = decode((Uri) args.getParcelable(UCrop.EXTRA_INPUT_URI));
        }
        if (bitmap == null) {
            // Reported once the dialog is up, so the callback may dismiss it.
            root.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCropFinish(new UCropResult(UCrop.RESULT_ERROR, null));
                }
            });
            // The early return skips the bar, CropView and tabs, so cropView stays null and there
            // is no OK button to press.
            return root;
        }

        LinearLayout bar = new LinearLayout(context);
        // Width 0 with weight 1 makes the two buttons share the bar equally; -2 is WRAP_CONTENT.
        bar.addView(button(context, android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCroppingCancelled();
            }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(button(context, android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndSave();
            }
        }), new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar);

        int[] gestures = args.getIntArray(UCrop.Options.EXTRA_ALLOWED_GESTURES);
        // Pinching is on when the gestures extra is missing or its third entry has the SCALE bit;
        // panning is always on.
        cropView = new CropView(context, bitmap, gestures == null || (gestures[2] & UCropActivity.SCALE) != 0);
        // Height 0 with weight 1 gives the CropView whatever space the bar and tab row leave.
        root.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1));

        ArrayList<AspectRatio> ratios = args.getParcelableArrayList(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);
        if (ratios == null || ratios.isEmpty()) {
            // With no options, 0 makes CropView use the bitmap's own width/height ratio. The view
            // has size 0 before layout, so the frame set here is recomputed when onSizeChanged
            // runs.
            cropView.setAspectRatio(0);
        } else {
            final LinearLayout tabs = new LinearLayout(context);
            for (final AspectRatio ratio : ratios) {
                TextView tab = button(context, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the tapped tab is marked selected, which the button colour list
                        // turns yellow.
                        for (int i = 0; i < tabs.getChildCount(); i++) {
                            tabs.getChildAt(i).setSelected(tabs.getChildAt(i) == v);
                        }
                        // Each ratio change resets the crop to the largest centred region,
                        // dropping any pan or zoom.
                        cropView.setAspectRatio(ratio.getAspectRatioX() / ratio.getAspectRatioY());
                    }
                });
                tab.setText(ratio.getAspectRatioTitle());
                tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            }
            // Clicking the default tab (index 0 unless the extra says otherwise) highlights it and
            // applies its ratio. This has to come after all tabs are added so that the index
            // exists.
            tabs.getChildAt(args.getInt(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0)).performClick();
            root.addView(tabs);
        }
        return root;
    }

    /**
     * A back press or a touch outside the dialog reports the same cancel event as the Cancel
     * button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback.onCroppingCancelled();
    }

    /**
     * Text 0 means no string resource; the aspect-ratio tabs pass 0 and set their titles
     * afterwards.
     */
    private static TextView button(Context context, int text, View.OnClickListener listener) {
        TextView button = new TextView(context);
        if (text != 0) {
            button.setText(text);
        }
        // 14 density-independent pixels converted to screen pixels.
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        // Selected maps to yellow and the empty state set to white. The empty set matches any
        // state, so it has to stay last.
        button.setTextColor(new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}}, new int[]{Color.YELLOW, Color.WHITE}));
        button.setOnClickListener(listener);
        return button;
    }

    private void cropAndSave() {
        // loadingProgress goes true here and back to false just before onCropFinish, on both the
        // success and the error path.
        callback.loadingProgress(true);
        Bundle args = getArguments();
        Uri output = args.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        // The format name defaults to JPEG; PNG ignores the quality of 90 passed below.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(args.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, "JPEG"));
        UCropResult result;
        // file URIs are written straight to the path and others through the ContentResolver.
        // try-with-resources closes the stream before the result is reported, and an exception
        // while opening it also lands in the catch.
        try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                : getContext().getContentResolver().openOutputStream(output)) {
            // A false return from compress is turned into an exception so it follows the same
            // error path.
            if (!cropView.crop().compress(format, 90, out)) {
                throw new IOException("compress failed");
            }
            // On success the result Intent carries the output URI under EXTRA_OUTPUT_URI.
            result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            FbbUtils.log("UCropFragmentV2 crop failed : " + e);
            result = new UCropResult(UCrop.RESULT_ERROR, null);
        }
        callback.loadingProgress(false);
        callback.onCropFinish(result);
    }

    /** Decodes the image, subsampled so neither side exceeds MAX_BITMAP_SIZE; null if unreadable. */
    private Bitmap decode(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the dimensions into outWidth/outHeight, without allocating
            // pixels. The stream is reopened for the second pass because the first one consumed
            // it.
            options.inJustDecodeBounds = true;
            try (InputStream in = open(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // inSampleSize starts at 0, so it is raised to at least 1 before dividing and
            // doubling. Data that is not an image leaves outWidth at -1; the loop then ends at
            // once and the second decode returns null.
            while (Math.max(options.outWidth, options.outHeight) / Math.max(1, options.inSampleSize) > MAX_BITMAP_SIZE) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = open(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Any exception while opening or reading ends in null, which onCreateView turns into
            // the error result.
            FbbUtils.log("UCropFragmentV2 cannot read " + uri + " : " + e);
            return null;
        }
    }

    /**
     * The same scheme split as in cropAndSave: file paths are opened directly, anything else
     * through the ContentResolver.
     */
    private InputStream open(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContext().getContentResolver().openInputStream(uri);
    }

    /**
     * Result code and Intent as an activity would report them: RESULT_OK with the output URI, or
     * UCrop.RESULT_ERROR with null data.
     */
    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }

        @Override
        public String toString() {
            return "UCropResult{" + mResultCode + ", " + mResultData + "}";
        }
    }

    /**
     * Shows the bitmap under a fixed frame. The part of the bitmap in the frame is kept in bitmap
     * pixels (cropRect), so the crop does not depend on the view's size.
     */
    static class CropView extends View {
        private final Bitmap bitmap;
        /**
         * frame is the on-screen rectangle in view pixels. cropRect has the same width/height
         * ratio, so scale() holds on both axes.
         */
        private final RectF cropRect = new RectF(), frame = new RectF();
        private final Matrix matrix = new Matrix();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG), dimPaint = new Paint(), framePaint = new Paint();
        private final ScaleGestureDetector scaleDetector;
        /**
         * ratio is the width/height of both frame and crop, and maxCropWidth is the width of the
         * largest crop at that ratio, the zoom-out limit. lastX/lastY hold the previous touch
         * point for panning.
         */
        private float ratio, maxCropWidth, lastX, lastY;

        CropView(Context context, Bitmap bitmap, boolean scaleEnabled) {
            super(context);
            this.bitmap = bitmap;
            dimPaint.setColor(0xa0000000);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.WHITE);
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            // With scaling off there is no detector, and onTouchEvent only pans.
            scaleDetector = !scaleEnabled ? null : new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        /** width / height; 0 keeps the bitmap's own ratio. Starts with the largest centred crop. */
        void setAspectRatio(float widthByHeight) {
            // Example: for a 1200x800 bitmap at ratio 1, width = min(1200, 800) = 800, height is
            // 800 and cropRect is (200, 0, 1000, 800). The min keeps the crop inside the bitmap
            // whichever side limits it.
            ratio = widthByHeight > 0 ? widthByHeight : (float) bitmap.getWidth() / bitmap.getHeight();
            float width = Math.min(bitmap.getWidth(), bitmap.getHeight() * ratio);
            float height = width / ratio;
            maxCropWidth = width;
            cropRect.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                    (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
            layoutFrame();
        }

        Bitmap crop() {
            // Rounding can put an edge half a pixel outside the bitmap, so left/top are floored at
            // 0 and the sizes are capped at what remains.
            int left = Math.max(0, Math.round(cropRect.left)), top = Math.max(0, Math.round(cropRect.top));
            return Bitmap.createBitmap(bitmap, left, top,
                    Math.min(bitmap.getWidth() - left, Math.round(cropRect.width())),
                    Math.min(bitmap.getHeight() - top, Math.round(cropRect.height())));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The frame depends on the view's size, so it is refitted on every size change.
            layoutFrame();
        }

        /**
         * Fits the largest rectangle of the current ratio inside the view less 16dp of padding on
         * each side, and centres it. For example, a 400x600 view at density 1 leaves 368x568; at
         * ratio 1 the height drops to 368 and the frame is (16, 116, 384, 484).
         */
        private void layoutFrame() {
            float padding = 16 * getResources().getDisplayMetrics().density;
            float width = getWidth() - 2 * padding, height = getHeight() - 2 * padding;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
            frame.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
            invalidate();
        }

        private float scale() {
            // View pixels per bitmap pixel; a smaller cropRect gives a larger scale, that is,
            // zoomed in.
            return frame.width() / cropRect.width();
        }

        /** factor > 1 zooms in: the crop shrinks around the bitmap point under the focus, down to 1/10. */
        private void zoom(float factor, float focusX, float focusY) {
            // Crop width stays between a tenth of maxCropWidth and maxCropWidth. px/py map the
            // focus from view to bitmap coordinates, and each edge's distance to that point is
            // scaled by shrink, so the point under the fingers stays put. For example, with
            // maxCropWidth 800, a crop of 200..1000, factor 2 and the focus at px 600, the new
            // edges are 400..800.
            float newWidth = Math.max(maxCropWidth / 10, Math.min(maxCropWidth, cropRect.width() / factor));
            float shrink = newWidth / cropRect.width();
            float px = cropRect.left + (focusX - frame.left) / scale(), py = cropRect.top + (focusY - frame.top) / scale();
            cropRect.set(px - (px - cropRect.left) * shrink, py - (py - cropRect.top) * shrink,
                    px + (cropRect.right - px) * shrink, py + (cropRect.bottom - py) * shrink);
            keepInside();
        }

        private void keepInside() {
            // Shifts the crop back by however far it sticks out on each side; a left edge at -30
            // moves it 30 to the right. The crop is never wider than maxCropWidth and so always
            // fits, which means one shift is enough.
            cropRect.offset(Math.max(0, -cropRect.left) - Math.max(0, cropRect.right - bitmap.getWidth()),
                    Math.max(0, -cropRect.top) - Math.max(0, cropRect.bottom - bitmap.getHeight()));
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the scale detector first, so a pinch is tracked even though the
            // switch below ignores it.
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When one of two fingers lifts, the last point jumps to the finger still
                    // down. Otherwise the next move would pan by the distance between the fingers.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning only with a single pointer keeps a pinch from also moving the crop.
                    // The finger's movement is divided by scale() to get bitmap pixels and
                    // subtracted, so the image follows the finger.
                    if (event.getPointerCount() == 1) {
                        cropRect.offset((lastX - event.getX()) / scale(), (lastY - event.getY()) / scale());
                        lastX = event.getX();
                        lastY = event.getY();
                        keepInside();
                    }
                    break;
            }
            // Returning true claims the gesture so that later MOVE and UP events arrive.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Moves the crop's top-left to the origin, scales bitmap pixels to view pixels and
            // shifts the result onto the frame, so exactly cropRect lands in frame.
            matrix.setTranslate(-cropRect.left, -cropRect.top);
            matrix.postScale(scale(), scale());
            matrix.postTranslate(frame.left, frame.top);
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
            // The DIFFERENCE clip dims only the area outside the frame; save/restore removes the
            // clip again so the white outline is drawn in full.
            canvas.save();
            canvas.clipRect(frame, Region.Op.DIFFERENCE);
            canvas.drawPaint(dimPaint);
            canvas.restore();
            canvas.drawRect(frame, framePaint);
        }
    }
}
