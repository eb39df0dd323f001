/*
 * Shows a grid of fonts found on disk for one font language, each previewed by drawing a sample
 * text in that font, and passes the tapped font to the listener given to newInstance. The adapter
 * takes its list from the shared CustomFontsManager for that language: once at construction
 * without notifying, and again when the reload control is tapped. A second control creates the
 * Hindi and English local font folders and opens a dialog that tells the user where to put font
 * files. Tapping a font whose typeface cannot be loaded shows a toast instead of calling the
 * listener.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class SelectLocalFontFragment extends FbbFragment
{
    /**
     * Set only by newInstance, and called when a font with a loadable typeface is tapped.
     */
    SelectLocalFontFragmentListener parentListener;
    GridView gvFonts;
    CustomFontFamiliesAdapter customFontFamiliesAdapter;

    CustomFontLanguage customFontLanguage;
    /**
     * Sample texts for the previews: the Unicode text is used for fonts that support Unicode, and
     * the ASCII text for all others.
     */
    String displayTextInUnicode;
    String displayTextInAscii;

    public interface SelectLocalFontFragmentListener
    {
        public void onLocalFontSelected(CustomFont customFont);
    }

    public SelectLocalFontFragment()
    {
        super();
    }

    /**
     * All four values are stored in plain fields, not in the fragment's arguments bundle.
     */
    public static SelectLocalFontFragment newInstance(CustomFontLanguage customFontLanguage,
                                                       String displayTextInUnicode, String displayTextInAscii,
                                                       SelectLocalFontFragmentListener listener)
    {
        SelectLocalFontFragment fragment = new SelectLocalFontFragment();
        fragment.parentListener = listener;
        fragment.customFontLanguage = customFontLanguage;
        fragment.displayTextInUnicode = displayTextInUnicode;
        fragment.displayTextInAscii = displayTextInAscii;
        return  fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_select_local_font, container, false);
        return rootView;
    }

    @Override
    protected void initialize()
    {
        // initializeVariables builds the grid and its adapter, so it runs before the buttons are
        // wired to reloadFontsFromDisk, which uses that adapter.
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables()
    {
        initializeFontsGridView();
    }

    @Override
    protected void initializeButtons()
    {
        rootView.findViewById(R.id.llReloadFontsList).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reloadFontsFromDisk();
            }
        });

        rootView.findViewById(R.id.llHowToAddFont).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHowToAddFontTutorial();
            }
        });
    }

    private void initializeFontsGridView()
    {

        this.gvFonts = (GridView)rootView.findViewById(R.id.gvLocalFonts);
        customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode,
                displayTextInAscii, customFontLanguage, new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return true;
                    }
                });
        this.gvFonts.setAdapter(this.customFontFamiliesAdapter);
        this.gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The typeface is loaded on tap. If it comes back null, a toast is shown and the
                // method returns without calling the listener.
                if(((CustomFont)customFontFamiliesAdapter.getItem(position)).getTypeface(getActivity())==null)
                {
                    FbbUtils.showShortToast(getActivity(), "Failed to load font file from disk");
                    return;
                }
                parentListener.onLocalFontSelected((CustomFont)customFontFamiliesAdapter.getItem(position));
            }
        });
    }


    public void showHowToAddFontTutorial()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        try
        {
            // The folders are created before the message is built, so the paths it names exist. A
            // failure here is printed and the dialog is still shown.
            CustomFontLanguage.HINDI.createRequiredLocalFontsDirectories();
            CustomFontLanguage.ENGLISH.createRequiredLocalFontsDirectories();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        builder.setTitle("Add more fonts?");
        // The message combines the local fonts directory, formatted for display, with the Hindi
        // legacy folder as an example location.
        String helpMessage = "You can find the Local_Fonts folder @ " +
                DeviceStorageType.formatFilePathToFriendlyString(FbbFileSystem.getLocalFontsDirectory().getAbsolutePath()) +
                ". Please add unicode and legacy fonts accordingly.\n" +
                 "Eg :- To Add a legacy fml font, you can add it to "+
                CustomFontLanguage.HINDI.getLocalFontsLegacyDirectory() + " folder.\n" +
                "Only .ttf files are supported right now.";
        builder.setMessage(helpMessage);

        // The Ok button has an empty handler, so tapping it only closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        builder.show();
    }

    public void reloadFontsFromDisk()
    {
        // Passing true makes both the fonts manager and the adapter report the change, so the grid
        // redraws with the new list.
        customFontFamiliesAdapter.reloadCustomFonts(true);
    }

    static class CustomFontFamiliesAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;
        Context context;
        ArrayList<CustomFont> customFonts;
        String displayTextInUnicode;
        String displayTextInAscii;
        CustomFontLanguage customFontLanguage;

        /**
         * Rows are cached by font id and built once per id. The cache is never cleared on reload,
         * so a font that keeps its id after a reload keeps its old row.
         */
        HashMap<String, View> viewsCache;
        View.OnLongClickListener onDeleteButtonClickedListener;

        public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode,
                                         String displayTextInAscii, CustomFontLanguage customFontLanguage,
                                         View.OnLongClickListener onDeleteButtonClickedListener)
        {
            this.context = context;
            this.displayTextInUnicode = displayTextInUnicode;
            this.displayTextInAscii = displayTextInAscii;
            this.customFontLanguage = customFontLanguage;
            this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;

            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<String, View>();
            customFonts = new ArrayList<CustomFont>();

            //Load fonts from disk without notifying adapter of change.
            reloadCustomFonts(false);
        }

        /**
         * The list is cleared first. A JSONException from the disk reload is printed, and the list
         * is then refilled from whatever fonts the manager holds.
         */
        public void reloadCustomFonts(boolean notifyDataSetChanged)
        {
            customFonts.clear();
            try
            {
                CustomFontsManager.getSharedInstance(context, customFontLanguage).reloadLocalFontsFromDisk(notifyDataSetChanged);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            customFonts.addAll(CustomFontsManager.getSharedInstance(context, customFontLanguage).getLocalCustomFonts());
            if(notifyDataSetChanged)
            {
                // Notifying is optional because the constructor calls this before any grid is
                // attached.
                CustomFontFamiliesAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount()
        {
            return customFonts.size();
        }

        @Override
        public Object getItem(int position)
        {
            return customFonts.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View viewToReturn;
            final CustomFont customFont = (CustomFont) customFonts.get(position);
            if(!viewsCache.containsKey(customFont.getId()))
            {
                // Inflated against the grid as parent but not attached, so the row gets layout
                // params suited to the GridView.
                viewToReturn = layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);

                TextView tvDisplayText = (TextView) viewToReturn.findViewById(R.id.tvDisplayText);

                TextView tvFontFamilyName = (TextView) viewToReturn.findViewById(R.id.tvFontFamilyName);
                tvFontFamilyName.setText(customFont.getFontFamily());

                // The Unicode logo is shown or hidden only for Hindi. For other languages it keeps
                // the visibility set in the item layout.
                if(customFontLanguage==CustomFontLanguage.HINDI)
                {
                    if (customFont.isUnicodeSupported())
                    {
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }
                }

                 // Fonts that support Unicode preview the Unicode text, upper-cased with a fixed
                 // English locale when the font is upper-case only, so the result does not depend
                 // on the device locale. Other fonts preview the ASCII text.
                 if (customFont.isUnicodeSupported())
                 {
                     FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode + ")");
                        if(customFont.isUpperCaseOnly()) {
                            tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
                        }
                        else {
                            tvDisplayText.setText(displayTextInUnicode);
                        }
                 }
                 else
                 {
                     FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
                     tvDisplayText.setText(displayTextInAscii);
                 }

                 // The typeface is applied to the preview text so each row is drawn in its own
                 // font.
                 tvDisplayText.setTypeface(customFont.getTypeface(context));
                viewsCache.put(customFont.getId(), viewToReturn);
            }
            else
            {
                viewToReturn = viewsCache.get(customFont.getId());
            }
            return viewToReturn;
        }
    }
}
