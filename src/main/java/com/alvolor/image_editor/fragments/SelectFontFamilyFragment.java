/*
 * Shows a full-screen dialog where the user picks a font from one of four tabs: recently used,
 * in-built, downloaded and local fonts. Each tab is a child fragment created lazily by the pager
 * adapter, with this dialog as its listener. When any tab reports a chosen font, the font is saved
 * to the recently used list for the current language, passed to the parent listener, and the
 * dialog closes. Pressing back tells the parent the choice was cancelled and closes the dialog.
 * The host can call reloadDownloadedFonts to refresh the downloaded tab once it exists.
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
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public class SelectFontFamilyFragment extends FbbDialogFragment implements SelectInbuiltFontFragment.SelectInbuiltFontFragmentListener, SelectDownloadedFontFragment.SelectDownloadedFontFragmentListener, SelectRecentlyUsedFontFragment.SelectRecentlyUsedFontFragmentListener, SelectLocalFontFragment.SelectLocalFontFragmentListener {

    /**
     * Must be set through newInstance before any font or back event, because every path to the
     * parent calls it without a null check.
     */
    SelectFontFamilyFragmentListener parentListener;

    String displayTextInUnicode;
    String displayTextInAscii;
    CustomFontLanguage customFontLanguage;

    TabLayout tlMain;
    ViewPager mViewPager;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;

    /**
     * These fields cache the tab fragments created by the pager adapter. Each stays null until
     * getItem first asks for its position.
     */
    SelectRecentlyUsedFontFragment selectRecentlyUsedFontFragment = null;
    SelectInbuiltFontFragment selectInbuiltFontFragment = null;
    SelectDownloadedFontFragment selectDownloadedFontFragment = null;
    SelectLocalFontFragment selectLocalFontFragment = null;

    /**
     * The language and both display strings are only stored here; each tab fragment gets them when
     * getItem creates it.
     */
    public static SelectFontFamilyFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectFontFamilyFragmentListener listener) {
        SelectFontFamilyFragment selectFontFamilyFragment = new SelectFontFamilyFragment();
        selectFontFamilyFragment.parentListener = listener;
        selectFontFamilyFragment.customFontLanguage = customFontLanguage;
        selectFontFamilyFragment.displayTextInUnicode = displayTextInUnicode;
        selectFontFamilyFragment.displayTextInAscii = displayTextInAscii;
        return selectFontFamilyFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A Dialog subclass is used so the back key goes to handleBackPressed and the parent
            // is told about the cancel before dismissal.
            Dialog dialog = new Dialog(getActivity(), getTheme()){
                @Override
                public void onBackPressed() {
                    handleBackPressed();
                }
            };
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The window background is made transparent, so only the inflated layout is visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            // Sets the size in onStart, once the dialog window exists, so the dialog fills the
            // screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_font_family, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeViewPagers();
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeViewPagers() {
        tlMain = (TabLayout)rootView.findViewById(R.id.tlMain);
        mViewPager = (ViewPager)rootView.findViewById(R.id.viewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                log(" vp page changed :  " + position);
            }
        });

        // The child fragment manager nests the tab fragments inside this dialog fragment.
        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // A limit of 5 covers all four pages, so the ViewPager keeps every tab alive once created
        // instead of destroying off-screen ones.
        mViewPager.setOffscreenPageLimit(5);

        // The tab labels come from the adapter's getPageTitle.
        tlMain.setupWithViewPager(mViewPager);

    }

    //// delegate events ////


    @Override
    public void onRecentlyUsedFontSelected(CustomFont customFont) {
        log("onRecentlyUsedFontSelected : " + customFont);

        // Each select callback does the same three steps: save the font as recently used for
        // customFontLanguage, pass it to the parent, then close the dialog.
        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(customFont);
        parentListener.onFontFamilySelected(customFont);
        SelectFontFamilyFragment.this.dismiss();
    }

    @Override
    public void onRecentlyUsedFontCancelled() {
        // Cancel from the recent tab is only logged; the dialog stays open.
        log("onRecentlyUsedFontCancelled : ");
    }


    @Override
    public void onInbuiltFontSelected(CustomFont customFont) {
        log("onInbuiltFontSelected : " + customFont);

        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(customFont);
        parentListener.onFontFamilySelected(customFont);
        SelectFontFamilyFragment.this.dismiss();
    }

    @Override
    public void onInbuiltFontCancelled() {
        // Cancel from the in-built tab is only logged, and the parent is not told.
        log("onInbuiltFontCancelled : ");
    }

    @Override
    public void onDownloadedFontSelected(CustomFont customFont) {
        log("onDownloadedFontSelected : " + customFont);

        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(customFont);
        parentListener.onFontFamilySelected(customFont);
        SelectFontFamilyFragment.this.dismiss();
    }

    @Override
    public void onGetMoreFontsClicked() {

        // This is forwarded without dismissing, so the font dialog stays open while the parent
        // handles the request.
        parentListener.onGetMoreFontsClicked();
    }


    @Override
    public void onLocalFontSelected(CustomFont customFont) {
        log("onLocalFontSelected : " + customFont);

        CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage).saveToRecentlyUsedCustomFonts(customFont);
        parentListener.onFontFamilySelected(customFont);
        SelectFontFamilyFragment.this.dismiss();

    }


    //// handle downloaded fragment reload ////

    public void reloadDownloadedFonts() {
        // Does nothing until the pager has created the downloaded tab at position 2.
        if (null != selectDownloadedFontFragment) {
            selectDownloadedFontFragment.reloadGridView();
        }
    }


    //// view pager ////

    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {

        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The default title is used only for positions outside 0 to 3, which getCount never
            // produces.
            String pageTitle = "To Be Implemented";
            switch (position) {
                case 0:
                    pageTitle = "Recent";
                    break;
                case 1:
                    pageTitle = "In-built";
                    break;
                case 2:
                    pageTitle = "Downloaded";
                    break;
                case 3:
                    pageTitle = "Custom";
                    break;
            }
            return pageTitle;
        }

        @Override
        public FbbFragment getItem(int position) {

            // Each position creates its fragment once and then returns the cached field. Positions
            // outside 0 to 3 return null.
            FbbFragment returningFragment = null;
            switch (position) {
                case 0:
                    if (null == selectRecentlyUsedFontFragment) {
                        selectRecentlyUsedFontFragment = SelectRecentlyUsedFontFragment.newInstance(customFontLanguage, displayTextInUnicode, displayTextInAscii, SelectFontFamilyFragment.this);
                    }
                    returningFragment = selectRecentlyUsedFontFragment;
                    break;

                case 1:
                    if (null == selectInbuiltFontFragment) {
                        selectInbuiltFontFragment = SelectInbuiltFontFragment.newInstance(customFontLanguage, displayTextInUnicode, displayTextInAscii, SelectFontFamilyFragment.this);
                    }
                    returningFragment = selectInbuiltFontFragment;

                    break;

                case 2:
                    if (null == selectDownloadedFontFragment) {
                        selectDownloadedFontFragment = SelectDownloadedFontFragment.newInstance(customFontLanguage, displayTextInUnicode, displayTextInAscii, SelectFontFamilyFragment.this);
                    }
                    returningFragment = selectDownloadedFontFragment;
                    break;

                case 3:
                    if (null == selectLocalFontFragment) {
                        selectLocalFontFragment = SelectLocalFontFragment.newInstance(customFontLanguage, displayTextInUnicode, displayTextInAscii, SelectFontFamilyFragment.this);
                    }
                    returningFragment = selectLocalFontFragment;
                    break;
            }

            return returningFragment;
        }

        @Override
        public int getCount() {
            // One page for each tab that getPageTitle and getItem know: Recent, In-built,
            // Downloaded (with "Get more fonts") and Custom (local fonts).
            int count = 4;
            return count;
        }
    }


    //// handle back button ////

    private void handleBackPressed() {
        // The parent is told before dismissal. This is the only path here that calls
        // onFontFamilyCancelled.
        parentListener.onFontFamilyCancelled();
        SelectFontFamilyFragment.this.dismiss();
    }


    /**
     * Parent callbacks: a chosen font (already saved as recently used), a cancel by back press,
     * and a request for more fonts from the downloaded tab.
     */
    public interface SelectFontFamilyFragmentListener {

        public void onFontFamilySelected(CustomFont customFont);
        public void onFontFamilyCancelled();
        public void onGetMoreFontsClicked();
    }
}
