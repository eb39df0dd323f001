/*
 * Shows a grid of the recently used custom fonts for one language, and each cell previews the
 * caller's text in that font. Tapping a cell passes its CustomFont to the parent listener. Fonts
 * with Unicode support show the Unicode text, upper-cased for upper-case-only fonts; other fonts
 * show the ASCII text. Each cell is built once per font id and kept in the adapter's cache, so
 * later calls return the same view.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectRecentlyUsedFontFragment extends FbbFragment {

    /**
     * INITIALIZATION DATA
     */
    String displayTextInUnicode;
    /**
     * Preview text used for fonts without Unicode support.
     */
    String displayTextInAscii;
    /**
     * Chooses which shared font-manager instance supplies the recent fonts, and whether the Hindi
     * Unicode badge can appear.
     */
    CustomFontLanguage customFontLanguage;

    /**
     * LISTENER
     */

    public interface SelectRecentlyUsedFontFragmentListener {
        void onRecentlyUsedFontSelected(CustomFont selectedCustomFont);
        void onRecentlyUsedFontCancelled();
    }

    /**
     * Assigned only in newInstance and used by the grid's click handler.
     */
    SelectRecentlyUsedFontFragmentListener parentListener;

    /**
     * Components
     */
    GridView gvRecentlyUsedFonts;

    /**
     * CONSTRUCTORS
     */
    public static SelectRecentlyUsedFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectRecentlyUsedFontFragmentListener parentListener) {

        // The constructor arguments are stored straight into fields, which the grid setup reads
        // when the view is created.
        SelectRecentlyUsedFontFragment fragment = new SelectRecentlyUsedFontFragment();
        fragment.parentListener = parentListener;
        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;

        return fragment;
    }


    /**
     * Create View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView =  inflater.inflate(R.layout.fragment_recently_used_font, container, false);
        return  rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();  // first initialize variables
    }

    @Override
    protected void initializeVariables() {
        // This grid is the fragment's only content, so building it is all the initialization
        // needed.
        initializeFontsGridView();
    }

    private void initializeFontsGridView() {
        gvRecentlyUsedFonts = (GridView) rootView.findViewById(R.id.gvRecentlyUsedFonts);
        // The adapter reads the recent-fonts list once in its constructor, so the grid shows the
        // fonts known when the view was created.
        final CustomFontFamiliesAdapter customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), this.displayTextInUnicode, this.displayTextInAscii, this.customFontLanguage);
        gvRecentlyUsedFonts.setAdapter(customFontFamiliesAdapter);

        gvRecentlyUsedFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped font is passed up; this fragment does not remove itself or change its
                // grid.
                parentListener.onRecentlyUsedFontSelected((CustomFont) customFontFamiliesAdapter.getItem(position));
            }
        });
    }

    static class CustomFontFamiliesAdapter extends BaseAdapter {

        Context context;
        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;

        /** Layout Inflater */
        LayoutInflater layoutInflater;

        // Views cached by font id
        HashMap<String, View> viewsCache;
        /**
         * The list reference is taken once in the constructor; count and items come from it.
         */
        ArrayList<CustomFont> customFonts;

        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage) {
            this.context  = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;

            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            customFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getRecentlyUsedCustomFonts();

        }

        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int i) {
            return customFonts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; the click handler uses the position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View viewToReturn;

            CustomFont customFont  = customFonts.get(position);

            // Rows are cached by font id, so after the first call each font keeps the same view no
            // matter which parent or recycled view is passed. If two entries share an id, the
            // second shows the first one's row.
            if (!viewsCache.containsKey(customFont.getId())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_tv_select_font_family, viewGroup, false);

                TextView tvDisplayText = (TextView) viewToReturn.findViewById(R.id.tvDisplayText);
                TextView tvFontFamilyName = (TextView) viewToReturn.findViewById(R.id.tvFontFamilyName);

                tvFontFamilyName.setText(customFont.getFontFamily());

                // The badge is only ever made visible and never hidden here, so rows where this
                // does not apply keep the layout's default visibility.
                if (customFontLanguage == CustomFontLanguage.HINDI && customFont.isUnicodeSupported()) {
                    viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                }

                // The local indicator is set both ways, so it does not depend on the layout
                // default.
                if (customFont.isLocal()) {
                    viewToReturn.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.VISIBLE);
                }
                else {
                    viewToReturn.findViewById(R.id.imgLocalFontIndicator).setVisibility(View.GONE);
                }

                if (customFont.isUnicodeSupported()) {
                    FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode + ")");
                    if (customFont.isUpperCaseOnly()) {
                        // Upper-casing uses the English locale so the result does not depend on
                        // the device locale, where rules such as the Turkish dotted i could change
                        // letters.
                        tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                    } else {
                        tvDisplayText.setText(displayTextInUnicode);
                    }

                } else {
                    FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
                    tvDisplayText.setText(displayTextInAscii);
                }

                // The typeface is applied to whichever preview text was chosen above.
                tvDisplayText.setTypeface(customFont.getTypeface(context));

                // The finished row is stored, so the text, badges and typeface are set once per
                // font id.
                viewsCache.put(customFont.getId(), viewToReturn);
            }
            else {
                viewToReturn = viewsCache.get(customFont.getId());
            }


            return viewToReturn;
        }
    }
}
