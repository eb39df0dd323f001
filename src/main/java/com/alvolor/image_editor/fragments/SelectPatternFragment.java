/*
 * Shows pattern categories in a spinner and the chosen category's items in a grid inside a
 * full-screen dialog without a title. onCreateView runs initialize, which sets up the manager and
 * loading controls, then the spinner over the manager's category list, then the grid over a list
 * that starts empty. It then selects the incoming category, or the first one, and asks the manager
 * to refresh from the server. Choosing a spinner entry copies that category's items into the
 * grid's shared list. Tapping a downloaded item passes it to the listener and closes the dialog.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.PatternsManager;
import com.alvolor.image_editor.models.PatternCategory;
import com.alvolor.image_editor.models.PatternItem;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPatternFragment extends FbbDialogFragment {


    /**
     * onPatternSelected receives only items whose isDownloaded is true.
     */
    public interface SelectPatternFragmentListener {
        public void onPatternSelected(PatternItem selectedPatternItem);
        public void onPatternCancelled();
    }


    /**
     * The starting category is taken from the selected pattern so the spinner can open on it. With
     * a null pattern, initialize falls back to the first category. Both values are plain fields,
     * not bundle arguments.
     */
    public static SelectPatternFragment newInstance(PatternItem selectedPattern, SelectPatternFragmentListener parentListener) {
        SelectPatternFragment fragment = new SelectPatternFragment();
        fragment.parentListener = parentListener;
        fragment.selectedPattern = selectedPattern;
        if(selectedPattern != null) {
            fragment.selectedPatternCategory = selectedPattern.getPatternCategory();
        }
        return fragment;
    }

    SelectPatternFragmentListener parentListener;

    Spinner spSelectedPatternCategory;
    ArrayList<PatternCategory> patternCategories;
    ArrayAdapter<PatternCategory> patternCategoriesArrayAdapter;
    PatternCategory selectedPatternCategory;
    PatternItem selectedPattern;

    GridView gvItems;
    ArrayList<PatternItem> patternItems;
    PatternItemAdapter patternItemAdapter;

    PatternsManager patternsManager;

    ProgressBar pbLoading;
    View imgRefreshButton;




    /**
     * The title is removed here because a window feature must be requested before the dialog's
     * content is set.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The only reason you might override this method when using onCreateView() is
        // to modify any dialog characteristics. For example, the dialog includes a
        // title by default, but your custom layout might not need it. So here you can
        // remove the dialog title, but you must call the superclass to get the Dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Stretches the dialog window to fill the screen. getDialog can be null when the fragment is
     * shown as an ordinary embedded fragment, which is why it is checked.
     */
    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(final LayoutInflater inflater, final ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_pattern, container, false);
        return rootView;
    }

    /**
     * The order matters. initializeVariables must come before the spinner, which reads
     * patternsManager. The grid must exist before a selection is made, because the selection
     * listener fills patternItems and notifies patternItemAdapter. indexOf depends on
     * PatternCategory.equals.
     */
    @Override
    protected void initialize() {
        initializeVariables();

        initializePatternCategoriesSpinner();
        initializeMemeGridView();

        int indexOfPatternCategory = patternCategories.indexOf(selectedPatternCategory);
        log("patternCategories index : " + indexOfPatternCategory);
        if(indexOfPatternCategory != -1) {
            spSelectedPatternCategory.setSelection(indexOfPatternCategory);
        } else {
            if(patternCategories.size() > 0) {
                spSelectedPatternCategory.setSelection(0);
            }
        }

        // Passes false as shouldLoadFromServerIfSynced; the refresh button passes true.
        loadPatternDataFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        patternsManager = PatternsManager.getInstance(getActivity());

        pbLoading = (ProgressBar)rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setVisibility(View.VISIBLE);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadPatternDataFromServerAndShow(true);
            }
        });
    }

    /**
     * Shows the progress bar and hides the refresh button, and each callback restores both.
     * sizeBefore is captured before the request. The spinner is notified only when the category
     * count changed, so a refresh that changes contents but keeps the count does not redraw it.
     */
    protected void loadPatternDataFromServerAndShow(boolean shouldLoadFromServerIfSynced) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);


        final int sizeBefore = patternsManager.getPatternCategories().size();

        patternsManager.getLatestPatternCategoriesFromServerIfRequired(shouldLoadFromServerIfSynced, new PatternsManager.GetAllPatternCategoriesListener() {
            @Override
            public void onGetAllPatternCategoriesSuccessful(final ArrayList<PatternCategory> patternCategoriesCache) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllWatermarkItemsSuccessful (" + patternCategoriesCache + ") : " + patternCategoriesCache + " : " + patternCategoriesCache.size());
                if(patternCategoriesCache.size() != sizeBefore) {
                    patternCategoriesArrayAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onGetAllPatternCategoriesError(final String errorMessage) {
                log("onGetAllWatermarkItemsError : " + errorMessage);
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The ArrayAdapter gets resource id 0 because both overridden view methods inflate
     * item_pattern_category themselves and never use the default resource. Rows are inflated fresh
     * on each call, since convertView is replaced.
     */
    protected void initializePatternCategoriesSpinner() {
        spSelectedPatternCategory = (Spinner) rootView.findViewById(R.id.spSelectedPatternCategory);

        patternCategories = patternsManager.getPatternCategories();

        patternCategoriesArrayAdapter = new ArrayAdapter<PatternCategory>(getActivity(), 0, patternCategories) {
            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                PatternCategory item = patternCategories.get(position);
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                // Drop-down rows show the name and item count, for example "Name ( 12 )". The
                // closed spinner shows only the name.
                textView.setText(item.getDisplayName() + " ( " + item.getNumberOfItems() + " )");
                // Highlights the category that is currently selected. A fresh row gets no
                // background, so rows that are not selected stay plain.
                if(selectedPatternCategory != null && selectedPatternCategory.equals(item)) {
                    convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
                return convertView;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                PatternCategory item = patternCategories.get(position);
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);
                TextView textView = (TextView) convertView.findViewById(R.id.textView);
                textView.setText(item.getDisplayName());
                return convertView;
            }
        };

        spSelectedPatternCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                setSelectedPatternCategory(patternCategories.get(position));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        spSelectedPatternCategory.setAdapter(patternCategoriesArrayAdapter);
    }


    /**
     * Refills the same list object the grid adapter holds, so notifyDataSetChanged is enough to
     * redraw the grid. This requires initializeMemeGridView to have run.
     */
    public void setSelectedPatternCategory(final PatternCategory newPatternCategory) {
        selectedPatternCategory = newPatternCategory;
        patternItems.clear();
        patternItems.addAll(newPatternCategory.getPatternItems());
        patternItemAdapter.notifyDataSetChanged();
    }


    /**
     * The grid starts on an empty list and is filled only when the spinner selects a category.
     */
    private void initializeMemeGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);
        patternItems = new ArrayList<>();
        patternItemAdapter = new PatternItemAdapter(getActivity(), selectedPattern, patternItems);
        gvItems.setAdapter(patternItemAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final PatternItem selectedPatternItem = (PatternItem) patternItemAdapter.getItem(position);
                // Items that are null or not yet downloaded are ignored; the tap neither calls
                // back nor closes the dialog.
                if(selectedPatternItem != null && selectedPatternItem.isDownloaded()) {
                    parentListener.onPatternSelected(selectedPatternItem);
                    dismiss();
                } else {
                    //not downloaded yet
                }

            }
        });
    }

    /**
     * Shares its items list with the fragment. The highlighted item is fixed at construction, so
     * it follows the pattern passed to newInstance, not later taps.
     */
    static class PatternItemAdapter extends BaseAdapter {

        Context context;
        ArrayList<PatternItem> items;
        PatternItem selectedPatternItem;
        LayoutInflater layoutInflater;

        /**
         * Keyed by pattern item id and never cleared. Views built for items of earlier categories
         * stay cached and are reused when those items return.
         */
        HashMap<Long, View> viewsCache;

        public PatternItemAdapter(final Context context, final PatternItem newSelectedPatternItem, final ArrayList<PatternItem> items) {
            this.context = context;
            this.items = items;
            this.selectedPatternItem = newSelectedPatternItem;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int item) {
            return items.get(item);
        }

        @Override
        public long getItemId(final int itemId) {
            return 0;
        }

        @Override
        public View getView(final int position, final View contentView, final ViewGroup parent) {
            final PatternItem patternItem = (PatternItem)getItem(position);
            FbbUtils.log("getView patternItem : " + patternItem);

            View view;
            if(!viewsCache.containsKey(patternItem.getId())) {
                view = layoutInflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final View finalView = view;
                // The bitmap is applied only if the item's id is in viewsCache. The put below adds
                // it only after the load has been started.
                patternItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(final Bitmap result) {
                        if(viewsCache.containsKey(patternItem.getId())) {
                            ((ImageView)finalView.findViewById(R.id.imageView)).setImageBitmap(result);
                        } else {
                            FbbUtils.log("onFileIconLoadingComplete " + " patternItem view not in cache : " + String.valueOf(patternItem));
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
                viewsCache.put(patternItem.getId(), view);
            } else {
                view = viewsCache.get(patternItem.getId());
            }

            // This only sets the highlight and never resets it. A cached view keeps whatever
            // background it was given earlier.
            if(selectedPatternItem != null && patternItem.getId() == selectedPatternItem.getId()) {
                view.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }

            return view;
        }
    }
}
