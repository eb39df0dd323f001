package com.alvolor.boilerplate.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView, inflated from layouts and handed to the adapters that own it.
 */
public class FbbRecyclerView extends RecyclerView {

    /**
     * Only the inflation constructor is given, so the view is created from layouts.
     */
    public FbbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
