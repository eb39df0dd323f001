/*
 * Shows a full-screen dialog where the user picks a character layer type from tabs, then a
 * character from that type's default custom font shown in a grid. newInstance stores the listener,
 * the initial type and the preselected character in fields. initialize builds the tabs and the
 * grid, then selects a tab. Its listener calls setSelectedCharacterLayerType, which refills the
 * character list shared with the adapter. Tapping a character reports the current type and the
 * character to the listener and dismisses the dialog.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.CharacterLayer;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCharacterFragment extends FbbDialogFragment
{
    public interface SelectCharacterFragmentListener
    {
        void onCharacterCancelled();
        void onCharacterSelected(CharacterLayer.CharacterLayerType characterLayerType, Character character);
    }


    /**
     * Stores its three arguments straight into fields. selectedCharacterLayerType picks the
     * starting tab, and selectedCharacter is highlighted and scrolled to.
     */
    public static SelectCharacterFragment newInstance(CharacterLayer.CharacterLayerType characterLayerType, Character selectedCharacter, SelectCharacterFragmentListener listener)
    {
        SelectCharacterFragment fragment = new SelectCharacterFragment();
        fragment.parentListener = listener;
        fragment.selectedCharacterLayerType = characterLayerType;
        fragment.selectedCharacter = selectedCharacter;
        return fragment;
    }

    SelectCharacterFragmentListener parentListener;

    /**
     * Current layer type. It decides which font's characters are listed and is passed back with
     * the chosen character.
     */
    CharacterLayer.CharacterLayerType selectedCharacterLayerType;

    CustomFont customFont;
    ArrayAdapter<CharacterLayer.CharacterLayerType> characterLayerTypeArrayAdapter;
    List<CharacterLayer.CharacterLayerType> characterLayerTypes;
    TabLayout tlSelectedCharacterLayerType;

    /**
     * This same list instance is handed to the adapter, so clearing and refilling it here changes
     * what the grid shows after notifyDataSetChanged.
     */
    List<Character> supportedCharacters;
    CustomFontTextAdapter customFontTextAdapter;
    GridView gvItems;
    Character selectedCharacter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_character, container, false);
        return rootView;
    }

    /**
     * Order matters: the list must exist before the adapter takes it, and the grid and adapter
     * must exist before a tab is selected, because the tab listener uses both.
     */
    @Override protected void initialize()
    {
        initializeVariables();
        initializeCharacterLayerTypesSpinner();
        initializeMemeGridView();

        // Example: a type at enum position 2 selects tab 2. A type that is not found, such as
        // null, gives -1 and falls back to the first tab.
        int index = characterLayerTypes.indexOf(selectedCharacterLayerType);
        if (index != -1)
        {
            tlSelectedCharacterLayerType.getTabAt(index).select();
        }
        else
        {
            tlSelectedCharacterLayerType.getTabAt(0).select();
        }
    }

    @Override protected void initializeVariables()
    {
        supportedCharacters = new ArrayList<>();
    }

    protected void initializeCharacterLayerTypesSpinner()
    {
        tlSelectedCharacterLayerType = (TabLayout)rootView.findViewById(R.id.tlSelectedCharacterLayerType);
        // Tabs follow the enum's declaration order, so a tab's position equals the type's ordinal.
        characterLayerTypes = Arrays.asList(CharacterLayer.CharacterLayerType.values());

        int adapterCount = characterLayerTypes.size();
        for (int i = 0 ; i < adapterCount ; i++)
        {
            // Each tab's tag is its index into characterLayerTypes. Tabs are added unselected, so
            // the later select() call in initialize fires onTabSelected.
            tlSelectedCharacterLayerType.addTab(tlSelectedCharacterLayerType.newTab().setText(characterLayerTypes.get(i).name()).setTag(i), false);
        }


        tlSelectedCharacterLayerType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Maps the Integer tag back to its layer type.
                setSelectedCharacterLayerType(characterLayerTypes.get((Integer)tab.getTag()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }


    public void setSelectedCharacterLayerType(CharacterLayer.CharacterLayerType characterLayerType)
    {
        selectedCharacterLayerType = characterLayerType;

        // The font comes from the manager instance for the type's custom font language, which is
        // that language's default font.
        customFont = CustomFontsManager.getSharedInstance(getActivity(), selectedCharacterLayerType.getCustomFontLanguage()).getDefaultCustomFont();


        supportedCharacters.clear();
        // Chars are boxed into Character objects, so indexOf(selectedCharacter) matches by equals.
        for (char character : customFont.getSupportedCharacters())
        {
            supportedCharacters.add(character);
        }
        // The font is set before notifying, so the redrawn cells use the new typeface.
        customFontTextAdapter.setCustomFont(customFont);
        customFontTextAdapter.notifyDataSetChanged();

        // Scrolls only when the previously chosen character also exists in the new font's set.
        if (selectedCharacter != null)
        {
            int index = supportedCharacters.indexOf(selectedCharacter);
            if (index != -1)
            {
                gvItems.smoothScrollToPosition(index);
            }
        }
    }

    private void initializeMemeGridView()
    {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);

        // The list is still empty here; it is filled when the first tab is selected.
        customFontTextAdapter = new CustomFontTextAdapter(getActivity(), supportedCharacters, selectedCharacter);
        gvItems.setAdapter(customFontTextAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getItem returns Object, so it is cast back to the boxed Character stored in the
                // list.
                parentListener.onCharacterSelected(selectedCharacterLayerType, (Character) customFontTextAdapter.getItem(position));
                dismiss();
            }
        });

        if (selectedCharacter != null)
        {
            int index = supportedCharacters.indexOf(selectedCharacter);

            log("smoothScrollToPosition index  : " + index + " , " + selectedCharacter);
            if (index != -1)
            {
                gvItems.smoothScrollToPosition(index);
            }
        }
    }


    /**
     * Reads the fragment's shared character list directly. Every getView call inflates a new
     * TextView, because convertView is not reused.
     */
    static class CustomFontTextAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;
        Context context;
        List<Character> items;
        CustomFont customFont;
        Character selectedCharacter;

        public CustomFontTextAdapter(Context context, List<Character> items, Character selectedCharacter)
        {
            this.context = context;
            this.items = items;
            // The font stays null until setCustomFont is called. Cells drawn before then keep the
            // layout's own typeface and only log.
            this.customFont = null;
            this.selectedCharacter = selectedCharacter;
            layoutInflater = LayoutInflater.from(context);
        }

        public void setCustomFont(CustomFont customFont)
        {
            this.customFont = customFont;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Character text = (Character) getItem(position);
            TextView viewToReturn = (TextView) layoutInflater.inflate(R.layout.item_tv_select_meme, parent, false);

            // Appending an empty string turns the single Character into a one-character string.
            viewToReturn.setText(text + "");

            if (customFont != null)
            {
                viewToReturn.setTypeface(customFont.getTypeface(context));
            }
            else
            {
                FbbUtils.log("CustomFont is null   -- " + customFont + "  -- " + selectedCharacter);
            }

            // Highlights the cell whose character equals the preselected one. Matching uses
            // Character.equals, so it compares values.
            if (selectedCharacter != null && text.equals(selectedCharacter))
            {
                viewToReturn.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }


            return viewToReturn;
        }
    }
}
