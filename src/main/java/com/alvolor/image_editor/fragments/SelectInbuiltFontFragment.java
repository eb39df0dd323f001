/*
 * Shows a grid of the built-in fonts for one language, each previewed with sample text in that
 * font, and reports the tapped font to the parent listener. The factory stores the language, two
 * sample texts and the listener on the fragment. When the view is created, the grid's adapter is
 * built from those values. The adapter loads the font list from CustomFontsManager once and builds
 * each cell a single time, keyed by font id. A font that supports Unicode previews the Unicode
 * text; any other font previews the ASCII text.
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

public class SelectInbuiltFontFragment extends FbbFragment {

//    ---------------------------------- View and Layout Variables
    GridView gvFonts;

//    -------------------------- Object Variables
    SelectInbuiltFontFragmentListener parentListener;

//    ------------------------------------------- Other Variables
    String displayTextInUnicode;
    /**
     * Preview text for fonts that do not support Unicode, shown as given.
     */
    String displayTextInAscii;
    CustomFontLanguage customFontLanguage;

//    -------------------------------- Constructor Methods
    public static SelectInbuiltFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectInbuiltFontFragmentListener parentListener){
        // Values are set straight on the new instance rather than through an arguments bundle.
        SelectInbuiltFontFragment fragment = new SelectInbuiltFontFragment();

        fragment.parentListener = parentListener;
        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;

        return fragment;
    }

//    ---------------------------------- Initialize Methods
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must exist before initialize, because the grid lookup reads it.
        inflateRootView(inflater, container);

        initialize();

        return rootView;
    }

    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_select_inbuilt_font, container, false);

        return rootView;
    }

    protected void initialize() {
        initializeVariables();
    }

    protected void initializeVariables() {
        initializeFontsGridView();
    }

    private void initializeFontsGridView() {

        gvFonts = (GridView) rootView.findViewById(R.id.gvInbuiltFonts);
        // The adapter loads its font list in its constructor, so the grid's contents are fixed
        // when it is attached.
        final CustomFontFamiliesAdapter customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(),
                displayTextInUnicode,
                displayTextInAscii,
                customFontLanguage);
        gvFonts.setAdapter(customFontFamiliesAdapter);

        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItem returns Object, so a cast is needed; the click position indexes straight
                // into the adapter's font list.
                parentListener.onInbuiltFontSelected((CustomFont)customFontFamiliesAdapter.getItem(i));
            }
        });
    }


//    --------------------------------- Inner Classes
    static class CustomFontFamiliesAdapter extends BaseAdapter {

        Context context;

        LayoutInflater layoutInflater;

        /**
         * Holds one cell per font id, built once and reused; the recycled view argument is
         * ignored.
         */
        HashMap<String, View> viewsCache;

        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;
        ArrayList<CustomFont> customFonts;

        public CustomFontFamiliesAdapter(Context context,
                                         String displayTextInUnicode,
                                         String displayTextInAscii,
                                         CustomFontLanguage customFontLanguage){

            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();

            // The font list is fetched once for this language and read by getCount, getItem and
            // getView.
            customFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getInbuiltCustomFonts();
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
            // Every cell reports id 0; selection goes by position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            CustomFont currCustomFont = customFonts.get(i);

            View viewToReturn;

            // Text, typeface and logo are set only when a cell is first built, so a cached cell
            // keeps its first preview.
            if (!viewsCache.containsKey(currCustomFont.getId())){
                viewToReturn = layoutInflater.inflate(R.layout.item_tv_select_font_family, viewGroup, false);
                final TextView tvDisplayText = (TextView) viewToReturn.findViewById(R.id.tvDisplayText);
                final TextView tvFontFamilyName = (TextView) viewToReturn.findViewById(R.id.tvFontFamilyName);

//                ---------- Set the name as plain-text
                tvFontFamilyName.setText(currCustomFont.getFontFamily());

//                ---------- Show the unicode logo to signify that this is the Unicode version
                if(customFontLanguage == CustomFontLanguage.HINDI) {
                    // The Unicode logo visibility is only set for Hindi; for other languages it
                    // keeps its value from the layout.
                    if(currCustomFont.isUnicodeSupported())
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    else
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                }

                // For example, a Unicode font marked upper-case-only with Unicode text "abc" shows
                // "ABC". A non-Unicode font shows the ASCII text unchanged.
                if(currCustomFont.isUnicodeSupported()){
                    FbbUtils.log("Setting u value for " + currCustomFont.getFontFamily() + " - (" + displayTextInUnicode +")");
                    // Upper-casing uses the English locale so that case mapping does not change
                    // with the device's language.
                    if(currCustomFont.isUpperCaseOnly())
                        tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                    else
                        tvDisplayText.setText(displayTextInUnicode);
                }
                else {
                    FbbUtils.log("Setting a value for " + currCustomFont.getFontFamily() + " - (" + displayTextInAscii + ")");
                    tvDisplayText.setText(displayTextInAscii);
                }
                // The preview is drawn in the font itself, so each cell shows what that font looks
                // like.
                tvDisplayText.setTypeface(currCustomFont.getTypeface(context));

                viewsCache.put(currCustomFont.getId(), viewToReturn);

            }
            else {
                viewToReturn = viewsCache.get(currCustomFont.getId());
            }

            return viewToReturn;
        }
    }


//    ---------------------------------- Listeners
    public interface SelectInbuiltFontFragmentListener {
        /**
         * The parent receives the CustomFont at the tapped position.
         */
        public void onInbuiltFontSelected(CustomFont customFont);
        public void onInbuiltFontCancelled();
    }
}
