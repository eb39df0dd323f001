package com.alvolor.boilerplate.widgets.viewpager.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.alvolor.boilerplate.base.FbbFragment;

/**
 * Pager adapter of FbbFragment pages. Subclasses record each page they hand out under its
 * position with putFragmentToCache.
 */
public abstract class FbbFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Keyed by pager position; a second put at the same position replaces the earlier fragment.
     */
    private final SparseArray<FbbFragment> fragmentCache = new SparseArray<FbbFragment>();

    public FbbFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public abstract FbbFragment getItem(int position);

    protected void putFragmentToCache(int position, FbbFragment fragment) {
        // Nothing here removes entries, so every fragment handed out stays recorded.
        fragmentCache.put(position, fragment);
    }
}
