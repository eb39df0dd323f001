package com.alvolor.boilerplate.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * FrameLayout that zooms (two-finger pinch) and pans its first child. Single-finger touches stay
 * with the child views (the editor's layers); a second finger hands the gesture to this layout.
 * A tap that reaches the layout itself is reported through the motion-up listener.
 */
public class ZoomLayout extends FrameLayout {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private View.OnClickListener onMotionEventUpListener;
    private final int touchSlop;
    private float scale = 1f;
    private boolean pinching, moved;
    private float startSpan, startScale, contentX, contentY;
    private float lastX, lastY, downX, downY;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The listener's onClick(this) runs on ACTION_UP of a touch that no child consumed and that
     * neither zoomed nor panned.
     */
    public void setOnMotionEventUpListener(View.OnClickListener listener) {
        onMotionEventUpListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the second finger steals the gesture. Returning true sends ACTION_CANCEL to the
        // child, and the following events come to onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2 && getChildCount() > 0) {
            startPinch(ev);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN reaches here only when no child consumed it; returning true keeps
                // the rest of the gesture here.
                moved = false;
                pinching = false;
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() == 2 && child != null) {
                    startPinch(ev);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (child == null) {
                    return true;
                }
                // A pinch with fewer than two pointers left does nothing until the pointer-up
                // resets it.
                if (pinching && ev.getPointerCount() >= 2) {
                    float span = span(ev);
                    // startSpan is 0 when both fingers began on one point; the scale is then left
                    // as it was.
                    if (startSpan > 0) {
                        // Example: startScale 1 and the span growing from 150 to 300 gives 2,
                        // clamped to 1..4.
                        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * span / startSpan));
                    }
                    // The content point that was under the fingers' midpoint stays under it.
                    float fx = (ev.getX(0) + ev.getX(1)) / 2, fy = (ev.getY(0) + ev.getY(1)) / 2;
                    applyTransform(child, fx - child.getLeft() - contentX * scale, fy - child.getTop() - contentY * scale);
                } else if (!pinching) {
                    float x = ev.getX(), y = ev.getY();
                    // Past the slop the touch is no longer a tap, even if it comes back.
                    if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                        moved = true;
                    }
                    // At scale 1 the clamp in applyTransform would pin the translation to 0
                    // anyway.
                    if (scale > MIN_SCALE) {
                        applyTransform(child, child.getTranslationX() + x - lastX, child.getTranslationY() + y - lastY);
                    }
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // With one finger left the pinch ends; that finger may go on panning from where it is.
                if (ev.getPointerCount() == 2) {
                    pinching = false;
                }
                // The lifted pointer is the action index; the other of the first two takes over so
                // panning does not jump.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                // startPinch set moved, so a gesture that pinched never reports a tap.
                if (!pinching && !moved && onMotionEventUpListener != null) {
                    onMotionEventUpListener.onClick(this);
                }
                pinching = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                return true;
        }
        return true;
    }

    private void startPinch(MotionEvent ev) {
        View child = getChildAt(0);
        pinching = true;
        // Marks the gesture as moved so its ACTION_UP is not taken as a tap.
        moved = true;
        startSpan = span(ev);
        startScale = scale;
        float fx = (ev.getX(0) + ev.getX(1)) / 2, fy = (ev.getY(0) + ev.getY(1)) / 2;
        // Undoes translation and scale: the child-content point under the fingers at scale 1.
        contentX = (fx - child.getLeft() - child.getTranslationX()) / scale;
        contentY = (fy - child.getTop() - child.getTranslationY()) / scale;
    }

    private static float span(MotionEvent ev) {
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    /**
     * Scales the child about its top-left corner and keeps the zoomed child covering its own
     * frame, so no empty space is panned into view.
     */
    private void applyTransform(View child, float tx, float ty) {
        float w = child.getWidth(), h = child.getHeight();
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // Example: width 100 at scale 2 keeps translation between -100 and 0.
        child.setTranslationX(Math.max(w - w * scale, Math.min(0, tx)));
        child.setTranslationY(Math.max(h - h * scale, Math.min(0, ty)));
    }
}
