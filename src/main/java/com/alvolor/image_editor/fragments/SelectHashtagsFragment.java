/*
 * Shows a dialog with a grid of every hashtag known to HashtagManager and lets the user toggle
 * which ones are selected, starting from a list the caller passes in. Taps on grid rows add or
 * remove a hashtag from the fragment's own selection list. The adapter holds that same list, so it
 * can draw rows as selected or not. OK hands the list to the parent listener and Cancel tells the
 * parent the choice was dropped. An optional rule can keep the dialog open until at least one
 * hashtag is chosen.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.HashtagManager;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectHashtagsFragment extends FbbDialogFragment {

//    ------------------------------------------- View and Layout Variables
    GridView gvItems;

//    ------------------------------------------- Other Variables
    SelectHashtagsFragmentListener parentListener;
    /**
     * This is the fragment's own selection list, changed by each tap. The adapter holds the same
     * list object, and OK passes this list to onHashtagsSelected.
     */
    ArrayList<Hashtag> selectedHashtags;
    /**
     * When true, OK will not close the dialog while the selection is empty.
     */
    boolean mustSelectAtLeastOneHashtag=false;

//    ----------------------------------- Constructor Methods
    public static SelectHashtagsFragment newInstance(ArrayList<Hashtag> selectedHashtags, SelectHashtagsFragmentListener parentListener){
        // This shorter factory requires at least one hashtag to be selected.
        return newInstance(selectedHashtags, true, parentListener);
    }

    public static SelectHashtagsFragment newInstance(ArrayList<Hashtag> selectedHashtags, boolean mustSelectAtLeastOneHashtag, SelectHashtagsFragmentListener parentListener) {

        SelectHashtagsFragment f = new SelectHashtagsFragment();
        f.parentListener = parentListener;
        // The caller's list is copied into a new list, so toggling rows does not change it before
        // OK is pressed; a null list throws from addAll.
        f.selectedHashtags = new ArrayList<>();
        f.selectedHashtags.addAll(selectedHashtags);
        f.mustSelectAtLeastOneHashtag = mustSelectAtLeastOneHashtag;

        return f;
    }

//    ----------------------------------- Initialize Methods
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK handler here does nothing; onStart replaces the button's click handling so that
        // the check can run first.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Choose Hashtags")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The parent is told the choice was cancelled, and the toggled selection
                        // is discarded.
                        parentListener.onHashtagsCancelled();
                        dialog.dismiss();
                    }
                });

        // The view is inflated with no parent because the AlertDialog hosts it. This must happen
        // before setView and initialize, since both read rootView.
        inflateRootView(LayoutInflater.from(getActivity()), null);

        builder.setView(rootView);

        initialize();

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment's super.onStart shows the dialog, so getButton returns a real button
        // here. Setting the button's own OnClickListener skips AlertDialog's automatic dismiss,
        // which lets a failed check keep the dialog open.
        final AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null)
        {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With the rule on and an empty list, only a toast appears and the dialog
                    // stays open. With the rule off, an empty list is still passed to the parent.
                    if(mustSelectAtLeastOneHashtag && selectedHashtags.size() == 0){
                        FbbUtils.showShortToast(getActivity(), "No hashtags selected. Please select at least one hashtag");
                    }
                    else {
                        parentListener.onHashtagsSelected(selectedHashtags);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_hashtags, container, false);

        return rootView;
    }

    protected void initialize() {
        initializeVariables();
    }

    protected void initializeVariables() {
        initializeHashtagsGridView();
    }

    private void initializeHashtagsGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);
        // The adapter is given the same selectedHashtags list, so any row built later shows the
        // current taps.
        final HashtagsAdapter hashtagsAdapter = new HashtagsAdapter(getActivity(), HashtagManager.getInstance(getActivity()).getAllHashtags(), selectedHashtags);
        gvItems.setAdapter(hashtagsAdapter);

        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Hashtag hashtag = hashtagsAdapter.getItem(i);

                // Each tap toggles membership; contains and remove rely on Hashtag's equality. The
                // row's checkbox and background are updated directly to match.
                if(selectedHashtags.contains(hashtag)){

                    selectedHashtags.remove(hashtag);
                    ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(false);
                    view.setBackgroundColor(Color.WHITE);
                }
                else {
                    selectedHashtags.add(hashtag);
                    view.setBackgroundColor(getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                    ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(true);

                }
            }
        });
    }


//    --------------------------------------------------- Inner Classes
    static class HashtagsAdapter extends ArrayAdapter<Hashtag> {
        /**
         * The adapter holds all hashtags in items and reads selection from the shared list it was
         * given.
         */
        Context context;
        ArrayList<Hashtag> items;
        ArrayList<Hashtag> selectedHashtags;

        LayoutInflater layoutInflater;

        /**
         * Holds one row view per hashtag name, built once and then reused. The recycled view
         * argument is ignored, so each row keeps the checkbox and background state set by clicks;
         * two hashtags with the same name would share one row.
         */
        HashMap<String, View> viewsCache;

        public HashtagsAdapter(Context context, ArrayList<Hashtag> items, ArrayList<Hashtag> selectedHashtags){

            // No list is passed to ArrayAdapter; getCount and getItem are overridden to read items
            // instead.
            super(context, 0);

            this.context = context;
            this.items = items;
            this.selectedHashtags = selectedHashtags;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Hashtag getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; click handling uses the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Hashtag currHashtag = getItem(i);

            View viewToReturn;

            if (!viewsCache.containsKey(currHashtag.getName())){
                viewToReturn = layoutInflater.inflate(R.layout.item_ll_select_hashtag, viewGroup, false);
                final TextView tvDisplayText = (TextView) viewToReturn.findViewById(R.id.textView);
                tvDisplayText.setText(currHashtag.toHashtagString());
                viewsCache.put(currHashtag.getName(), viewToReturn);
            }
            else {
                viewToReturn = viewsCache.get(currHashtag.getName());
            }

            // This step only ever applies the selected look. A row not in the list keeps whatever
            // state its cached view already has.
            if(selectedHashtags.contains(currHashtag)){
                viewToReturn.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                ((CheckBox)viewToReturn.findViewById(R.id.checkbox)).setChecked(true);
            }

            return viewToReturn;
        }
    }

//    --------------------------------- Listeners
    public interface SelectHashtagsFragmentListener {
        /**
         * The parent receives the fragment's own selection list when OK passes the check.
         */
        public void onHashtagsSelected(ArrayList<Hashtag> selectedHashtags);
        public void onHashtagsCancelled();
    }
}
