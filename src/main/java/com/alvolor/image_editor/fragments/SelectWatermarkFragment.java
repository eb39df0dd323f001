/*
 * Shows a full-screen, title-less dialog with two tabs, Online and In Device, each holding a child
 * fragment for choosing a watermark image. Whichever child reports a file path, the dialog
 * forwards it to its parent listener and dismisses itself. The pager adapter creates each child
 * the first time it is asked for it and keeps it in a field, so later requests return the same
 * instance.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public class SelectWatermarkFragment extends FbbDialogFragment
    implements SelectLocalWatermarkImageFragment.SelectLocalWatermarkImageFragmentListener,
        SelectOnlineWatermarkImageFragment.SelectOnlineWatermarkImageFragmentListener {

    /**
     * FRAGMENTS
     */

    SelectLocalWatermarkImageFragment selectLocalWatermarkImageFragment = null;
    /**
     * Both children stay null until the pager first asks for their page.
     */
    SelectOnlineWatermarkImageFragment selectOnlineWatermarkImageFragment = null;

    /**
     * LISTENER
     */

    public  interface SelectWatermarkFragmentListener {
        /**
         * Receives the absolute path reported by either tab.
         */
        void onWatermarkImageSelected(String pathToWatermarkImage);
        void onWatermarkImageCancelled();
    }

    /**
     * Set only in newInstance; both child callbacks forward to it.
     */
    SelectWatermarkFragmentListener parentListener;

    public static SelectWatermarkFragment newInstance(SelectWatermarkFragmentListener listener) {

        SelectWatermarkFragment selectWatermarkFragment = new SelectWatermarkFragment();
        selectWatermarkFragment.parentListener = listener;
        return selectWatermarkFragment;
    }

    /**
     * Create Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be removed before content is attached to the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    /**
     * Start Dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to fill the screen once it exists.
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Create View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initialize uses rootView, so inflation comes first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_watermark, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // initializeVariables is empty here; the pager setup only needs rootView.
        initializeVariables();  // first initialize variables
        initializeViewPagers(); // then initialize view-pagers
    }

    @Override
    protected void initializeVariables() {
    }

    /**
     * Builds the two watermark pages and their tab titles for the pager.
     */
    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {
        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getCount is 2, so only positions 0 and 1 are requested; the default title is never
            // shown.
            switch (position) {
                case 0:

                    return "Online";

                case 1:

                    return "In Device";

                default:

                    return "To Be Implemented";
            }
        }


        @Override
        public FbbFragment getItem(int position) {
            FbbFragment returningFragment =  null;
            switch (position) {
                case 0:
                    // This dialog is passed as the child's listener, so its selection comes back
                    // through onOnlineWatermarkImageSelected.
                    if (selectOnlineWatermarkImageFragment == null) {
                        selectOnlineWatermarkImageFragment = SelectOnlineWatermarkImageFragment.newInstance(SelectWatermarkFragment.this);
                    }
                    returningFragment = selectOnlineWatermarkImageFragment;
                    break;


                case 1:
                    if (selectLocalWatermarkImageFragment == null) { selectLocalWatermarkImageFragment = SelectLocalWatermarkImageFragment.newInstance(SelectWatermarkFragment.this); }
                    returningFragment = selectLocalWatermarkImageFragment;
                    break;

            }
            // Positions other than 0 and 1 return null; getCount keeps the pager from asking for
            // them.
            return returningFragment;
        }

        @Override
        public int getCount() {
            // Show 2  pages
            return 2;
        }
    }

    /**
     * COMPONENTS
     */
    TabLayout tlMain ;
    ViewPager mViewPager;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;

    @Override
    protected void initializeViewPagers() {
        tlMain =  (TabLayout) rootView.findViewById(R.id.tlMain);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  " + position);
            }
        });

        // The child fragment manager makes the pages belong to this dialog rather than to the host
        // activity.
        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // A limit of 5 is more than the 2 pages, so both pages stay alive once created and keep
        // their state while the user switches tabs.
        mViewPager.setOffscreenPageLimit(5);
        // The tab labels come from getPageTitle, and tapping a tab moves the pager.
        tlMain.setupWithViewPager(mViewPager);
    }

    @Override
    public void onLocalWatermarkImageSelected(String fileAbsolutePath) {
        log("onLocalWatermarkImageSelected : " + fileAbsolutePath);
        // The local and online sources go through the same parent callback, and the dialog closes
        // right after.
        this.parentListener.onWatermarkImageSelected(fileAbsolutePath);
        dismiss();
    }

    @Override
    public void onOnlineWatermarkImageSelected(String fileAbsolutePath) {
        log("onOnlineWatermarkImageSelected : " + fileAbsolutePath);
        // Same forwarding as the local case: report the path, then dismiss.
        this.parentListener.onWatermarkImageSelected(fileAbsolutePath);
        dismiss();
    }
}
