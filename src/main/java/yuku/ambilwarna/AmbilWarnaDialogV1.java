/*
 * Runs an HSV colour picker inside an AlertDialog. Touches on the hue bar, the saturation/value
 * square and, when alpha is on, the alpha bar write into hsv or alpha. updateColorViews then
 * repaints the preview and the touched marker moves. getColor joins alpha with the RGB of hsv, and
 * that value is what OK reports. Markers are placed from measured sizes, so their first placement
 * waits for the first layout pass; setColorFromRgba repeats both steps for a colour set from
 * outside.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * HSV colour picker dialog (with an optional alpha bar) on the app's ambilwarna_dialog_v1 layout, whose own
 * OK/Cancel buttons report to the listener. The picked colour shows as the background colour of
 * ambilwarna_newColor.
 */
public class AmbilWarnaDialogV1 {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialogV1 dialog);

        void onOk(AmbilWarnaDialogV1 dialog, int color);
    }

    protected final AlertDialog dialog;
    private final boolean supportsAlpha;
    /**
     * Hue in degrees 0..360, then saturation and value in 0..1, as Color.colorToHSV fills them.
     */
    private final float[] hsv = new float[3];
    /**
     * Kept apart from hsv, 0..255, because Color.HSVToColor always produces an opaque colour.
     */
    private int alpha;
    private final ViewGroup viewContainer;
    private final AmbilWarnaSquare viewSatVal;
    private final View viewHue, viewAlphaCheckered, viewAlphaOverlay, viewNewColor, viewCursor, viewTarget, viewAlphaCursor;

    public AmbilWarnaDialogV1(Context context, int color, OnAmbilWarnaListener listener) {
        this(context, color, false, listener);
    }

    public AmbilWarnaDialogV1(Context context, int color, boolean supportsAlpha, final OnAmbilWarnaListener listener) {
        this.supportsAlpha = supportsAlpha;
        if (!supportsAlpha) {
            // Without alpha support the colour is forced opaque, so alpha is 255 and the
            // old-colour swatch shows no transparency.
            color |= 0xff000000;
        }
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);

        // The app's own layout: the library's ambilwarna_dialog (and its landscape copy) lacks the ids V2 looks up.
        final View view = LayoutInflater.from(context).inflate(com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R.layout.ambilwarna_dialog_v1, null);
        viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
        viewSatVal = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
        viewHue = view.findViewById(R.id.ambilwarna_viewHue);
        viewAlphaCheckered = view.findViewById(R.id.ambilwarna_alphaCheckered);
        viewAlphaOverlay = view.findViewById(R.id.ambilwarna_overlay);
        viewNewColor = view.findViewById(R.id.ambilwarna_newColor);
        viewCursor = view.findViewById(R.id.ambilwarna_cursor);
        viewTarget = view.findViewById(R.id.ambilwarna_target);
        viewAlphaCursor = view.findViewById(R.id.ambilwarna_alphaCursor);
        view.findViewById(R.id.ambilwarna_oldColor).setBackgroundColor(color);
        if (!supportsAlpha) {
            viewAlphaCheckered.setVisibility(View.GONE);
            viewAlphaOverlay.setVisibility(View.GONE);
            viewAlphaCursor.setVisibility(View.GONE);
        }
        // Runs before the dialog exists so the preview and the square show the start colour;
        // moving the markers waits for layout.
        updateColorViews();

        dialog = new AlertDialog.Builder(context).setView(view).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel(AmbilWarnaDialogV1.this);
            }
        }).create();
        // OK and Cancel call dismiss, not cancel, so the dialog's OnCancelListener does not also
        // fire and the listener hears one event each. That OnCancelListener covers back presses
        // and outside touches.
        view.findViewById(R.id.tvAmbilWarnaOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onOk(AmbilWarnaDialogV1.this, getColor());
            }
        });
        view.findViewById(R.id.tvAmbilWarnaCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancel(AmbilWarnaDialogV1.this);
            }
        });

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top of the bar is 360 and the bottom 0: a touch at y 25 on a 100px bar gives
                // hue 270. Positions outside the bar clamp to its ends.
                hsv[0] = 360f * (1 - fraction(event.getY(), v.getMeasuredHeight()));
                updateColorViews();
                moveCursor();
                return true;
            }
        });
        viewSatVal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Saturation grows to the right and value falls downward, so the top-right corner
                // is full saturation and brightness.
                hsv[1] = fraction(event.getX(), v.getMeasuredWidth());
                hsv[2] = 1 - fraction(event.getY(), v.getMeasuredHeight());
                updateColorViews();
                moveTarget();
                return true;
            }
        });
        viewAlphaCheckered.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Alpha is 255 at the top and 0 at the bottom, matching the overlay gradient.
                alpha = Math.round(255 * (1 - fraction(event.getY(), v.getMeasuredHeight())));
                updateColorViews();
                moveAlphaCursor();
                return true;
            }
        });

        // The markers can be placed once the views have their sizes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed at once, so markers are placed after the first layout
                // only and not on every later one.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                moveMarkers();
            }
        });
    }

    private static float fraction(float position, int size) {
        // Clamps the touch to 0..1 of the view's size, so a drag past an edge pins the value to
        // that end.
        return Math.max(0f, Math.min(position / size, 1f));
    }

    private void updateColorViews() {
        viewSatVal.setHue(hsv[0]);
        viewNewColor.setBackgroundColor(getColor());
        if (supportsAlpha) {
            // A gradient from the opaque current colour at the top to transparent at the bottom.
            viewAlphaOverlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.HSVToColor(hsv), 0}));
        }
    }

    private void moveMarkers() {
        moveCursor();
        moveTarget();
        if (supportsAlpha) {
            moveAlphaCursor();
        }
    }

    protected void moveCursor() {
        place(viewCursor, viewHue, viewHue.getMeasuredWidth() / 2f, viewHue.getMeasuredHeight() * (1 - hsv[0] / 360f));
    }

    protected void moveTarget() {
        place(viewTarget, viewSatVal, hsv[1] * viewSatVal.getMeasuredWidth(), (1 - hsv[2]) * viewSatVal.getMeasuredHeight());
    }

    protected void moveAlphaCursor() {
        place(viewAlphaCursor, viewAlphaCheckered, viewAlphaCheckered.getMeasuredWidth() / 2f,
                viewAlphaCheckered.getMeasuredHeight() * (1 - alpha / 255f));
    }

    /** Centres the marker on the point (x, y) of the view it marks. */
    private void place(View marker, View on, float x, float y) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        // on.getLeft()/getTop() are used as positions inside viewContainer. The margins count from
        // inside its padding, and half the marker's size is subtracted to centre it.
        params.leftMargin = Math.round(on.getLeft() + x - marker.getMeasuredWidth() / 2f - viewContainer.getPaddingLeft());
        params.topMargin = Math.round(on.getTop() + y - marker.getMeasuredHeight() / 2f - viewContainer.getPaddingTop());
        marker.setLayoutParams(params);
    }

    protected int getColor() {
        // The alpha byte of the HSVToColor result is dropped and replaced; alpha 128 with pure red
        // gives 0x80ff0000.
        return (alpha << 24) | (Color.HSVToColor(hsv) & 0x00ffffff);
    }

    public void setColorFromRgba(int r, int g, int b, int a) {
        Color.RGBToHSV(r, g, b, hsv);
        alpha = a;
        updateColorViews();
        // Markers move right away. Called before the first layout, they use zero sizes until the
        // layout listener places them again.
        moveMarkers();
    }

    public void show() {
        dialog.show();
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
