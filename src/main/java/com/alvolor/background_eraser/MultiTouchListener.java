package com.alvolor.background_eraser;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch listener that pinch-scales (0.5x to 8x) and drags the view it is set on, through its
 * scale and translation.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 8f;

    /**
     * Made on the first event, as it needs the view's context.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private View view;
    private int activePointerId = -1;
    private float prevX, prevY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale listener works on the view of the latest event.
        view = v;
        if (scaleGestureDetector == null) {
            scaleGestureDetector = new ScaleGestureDetector(v.getContext(), new ScaleListener());
        }
        // Every event goes to the detector first, so a pinch is known before the drag is handled.
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                prevX = event.getX();
                prevY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                // -1 when there is no drag pointer, after up or cancel, or when that pointer is
                // gone.
                if (index < 0) {
                    break;
                }
                if (scaleGestureDetector.isInProgress()) {
                    // Scaling moves the finger within the view; the drag starts afresh from here.
                    prevX = event.getX(index);
                    prevY = event.getY(index);
                } else {
                    // The event is in the view's own (scaled) coordinates: the finger's travel is
                    // mapped through the view's matrix to get the travel on screen. After the move
                    // the finger is back over the same point of the view, so prevX/prevY hold.
                    float[] delta = {event.getX(index) - prevX, event.getY(index) - prevY};
                    v.getMatrix().mapVectors(delta);
                    v.setTranslationX(v.getTranslationX() + delta[0]);
                    v.setTranslationY(v.getTranslationY() + delta[1]);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with a finger that is still down.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // The leaving pointer is still in this event, so the other of the first two
                    // indices is a finger still down.
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    prevX = event.getX(newIndex);
                    prevY = event.getY(newIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // findPointerIndex then gives -1 and moves are ignored until the next down.
                activePointerId = -1;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: at scale 6 a pinch factor of 2 is held to 8.
            float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.getScaleX() * detector.getScaleFactor()));
            view.setScaleX(scale);
            // Y follows X so the scale stays uniform.
            view.setScaleY(scale);
            return true;
        }
    }
}
