package com.alvolor.boilerplate.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages may hold zoomable photos. A pinch inside a page can make the pager's
 * drag tracking throw "pointerIndex out of range"; such a touch is left to the page.
 */
public class FbbViewPager extends ViewPager {

    public FbbViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting leaves this event with the page, so the pager does not start a drag
            // from it.
            return false;
        }
    }
}
