package com.alvolor.boilerplate.widgets.drawerlayout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that leaves multi-touch gestures to a zoomed photo inside it. When a pinch makes
 * the photo view drop a pointer, the support layout throws "pointerIndex out of range"; the touch
 * is then left to the child instead of crashing.
 */
public class DrawerLayoutForPhotoView extends DrawerLayout {

    public DrawerLayoutForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting when the layout throws leaves the gesture with the child, so the
            // photo keeps its pinch and the drawer skips this one event.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is reported as unhandled, so it neither drags nor opens the drawer.
            return false;
        }
    }
}
