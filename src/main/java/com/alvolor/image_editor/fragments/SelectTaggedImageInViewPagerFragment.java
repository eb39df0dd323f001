/*
 * Implements a tagged-image picker screen. The user builds a filter from tokens (people,
 * categories and free keywords), fetches matching images from the tagged-images manager one page
 * at a time, browses them in a grid, and confirms one in an overlay panel with a zoomable preview.
 * getLatestTaggedImagesFromServer turns the current tokens into a request. Its results go through
 * updateGridViewData, which refreshes the grid, the result count, the page-number buttons and the
 * related-category chips; clicking a page button or a chip runs the same search again.
 * onCreateView only inflates the layout and requests the tag lists, so doInitIfNecessary must run
 * before any search or selection, because it binds the views those paths use. selectedPageNumber
 * and selectedTaggedImage are fields shared across these paths, and the confirmed image is passed
 * to the listener given to newInstance.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.TaggedImagesManager;
import com.alvolor.image_editor.models.TaggedImage;
import com.alvolor.image_editor.models.TaggedImageCategory;
import com.alvolor.image_editor.models.TaggedImagePerson;
import com.alvolor.image_editor.widgets.TaggedImageFilterCompletionView;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * parentListener is only set by newInstance, and returnSelectedItemToCaller calls it directly.
 */
public class SelectTaggedImageInViewPagerFragment extends FbbFragment {
    //==============================================================================================
    //Callbacks
    //==============================================================================================
    public interface SelectTaggedImageFragmentListener {
        /**
         * Receives the image the user picked, either with the confirm button in the overlay panel
         * or from the saved memes dialog.
         */
        void onTaggedImageSelected(TaggedImage taggedImage);
    }
    //==============================================================================================
    //Inner Classes
    //==============================================================================================
    static class TaggedImagesAdapter extends ArrayAdapter<TaggedImage> {
        /**
         * Used both to inflate rows and to load thumbnails.
         */
        Context context;
        /**
         * Same list object as the fragment's taggedImagesToShowInGridView, so the fragment
         * refreshes the grid by changing this list in place and calling notifyDataSetChanged.
         */
        ArrayList<TaggedImage> items;
        LayoutInflater layoutInflater;
        /**
         * One row view per image id, kept until updateGridViewData clears the map for a new result
         * set.
         */
        HashMap<Long, View> viewsCache;

        public TaggedImagesAdapter(Context context, ArrayList<TaggedImage> items) {
            // Resource 0 is passed because getView inflates its own layout; the base class's
            // internal list stays empty, which is why getCount and getItem read items instead.
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TaggedImage getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaggedImage taggedImage = getItem(position);
            View view;
            if (!viewsCache.containsKey(taggedImage.getId())) {
                view = layoutInflater.inflate(R.layout.item_ll_tagged_image, parent, false);
                final View view1 = view;
                // The thumbnail arrives asynchronously, after this method has returned the view.
                taggedImage.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        // Sets the bitmap only while the id still has a cached row; once a new
                        // search has cleared the cache, a late bitmap is only logged.
                        if (viewsCache.containsKey(taggedImage.getId())) {
                            ImageView imageView = ((ImageView) view1.findViewById(R.id.imageView));
                            imageView.setImageBitmap(bitmap);
                        } else {
                            FbbUtils.log("onFileIconLoadingComplete  taggedImage view not in cache : " + taggedImage);
                        }
                    }

                    // A failed thumbnail load leaves the row without an image.
                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
                viewsCache.put(taggedImage.getId(), view);
            } else {
                view = viewsCache.get(taggedImage.getId());
            }
            return view;
        }
    }

    /**
     * Filter suggestions combine three kinds of entries in one list: people first, then
     * categories, then keyword strings. items is the list currently shown and is replaced on each
     * filter pass; allItemsWithoutFilter keeps the full set that every pass searches. The class is
     * non-static because it takes its inflater from the fragment's activity.
     */
    class TaggedImageFilterAdapter extends BaseAdapter implements Filterable {
        ArrayList<Object> items;

        LayoutInflater inflater;
        HashMap<String, View> viewsCache;
        TaggedImageFilter filter;
        ArrayList<Object> allItemsWithoutFilter;

        /**
         * Both lists are filled from the same three sources in the same order, but they stay
         * separate objects, so publishResults can clear items without losing the full set.
         */
        public TaggedImageFilterAdapter(ArrayList<TaggedImagePerson> allPeople, ArrayList<TaggedImageCategory> allCategories, ArrayList<String> keywords) {
            items = new ArrayList<>();
            items.addAll(allPeople);
            items.addAll(allCategories);
            items.addAll(keywords);

            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(allPeople);
            allItemsWithoutFilter.addAll(allCategories);
            allItemsWithoutFilter.addAll(keywords);

            filter = new TaggedImageFilter();

            // Needs the fragment to be attached, since getActivity() supplies the inflater.
            inflater = getActivity().getLayoutInflater();
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = getItem(position);
            View view = null;
            if (viewsCache.containsKey(object.getClass().getSimpleName() + "_" + object.toString())) {
                view = viewsCache.get(object.getClass().getSimpleName() + "_" + object.toString());
            } else {
                if (object instanceof TaggedImagePerson) {
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_person, parent, false);
                } else if (object instanceof TaggedImageCategory) {
                    TaggedImageCategory category = (TaggedImageCategory) object;
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
                } else if (object instanceof String) {
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
                }
                ((TextView) view.findViewById(R.id.tvDisplayName)).setText(object.toString());

                // The cache survives filter passes, so an entry that reappears after the query
                // changes reuses its earlier row.
                viewsCache.put(object.getClass().getSimpleName() + "_" + object.toString(), view);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Matches case-insensitively on each entry's toString. As with any Android Filter,
         * performFiltering runs on a worker thread and publishResults runs back on the UI thread.
         */
        public class TaggedImageFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                log("performFiltering : " + charSequence + " , ");
                FilterResults filterResults = new FilterResults();
                // A null or empty query returns the full list itself rather than a copy;
                // publishResults copies it into items, which is a different list.
                if (TextUtils.isEmpty(charSequence)) {
                    filterResults.values = allItemsWithoutFilter;
                    filterResults.count = allItemsWithoutFilter.size();
                } else {
                    // Example: the query "CA" becomes "ca", and an entry "Cats" lowercased to
                    // "cats" contains it, so it is kept. Lowercasing uses the default locale on
                    // both sides.
                    String filterPattern = charSequence.toString().toLowerCase();

                    ArrayList<Object> allItemsFiltered = new ArrayList<>();
                    for (Object object : allItemsWithoutFilter) {
                        if (object.toString().toLowerCase().contains(filterPattern)) {
                            allItemsFiltered.add(object);
                        }
                    }

                    filterResults.values = allItemsFiltered;
                    filterResults.count = allItemsFiltered.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                log("publishResults : " + charSequence + " , " + filterResults);
                // items is cleared and refilled in place; with a count of 0 it stays empty and the
                // suggestion list shows nothing.
                items.clear();
                if (filterResults.count != 0) {
                    items.addAll((List<Object>) filterResults.values);
                }
                notifyDataSetChanged();
            }
        }
    }
    //==============================================================================================
    //Variables
    //==============================================================================================
    boolean isInitialized = false;

    /**
     * Opens the saved memes dialog; wired in initializeButtons.
     */
    TextView tvViewSavedMemesButton;


    //View Tagged Image Filter
    TaggedImageFilterAdapter taggedImageFilterAdapter;
    public ImageView imgSearchButton;
    public TaggedImageFilterCompletionView taggedImageFilterCompletionView;
    /**
     * Its selected item is parsed as the page size both when a request is built and when the page
     * buttons are counted.
     */
    Spinner spPageSize;
    /**
     * Overlay panel for the selected image, hidden in initializeVariables until an image is
     * picked.
     */
    View llConfirmTaggedImageContainer;
    GridView gvTaggedImages;
    /**
     * Shared with taggedImagesAdapter, which reads it directly as its data.
     */
    ArrayList<TaggedImage> taggedImagesToShowInGridView;
    TaggedImagesAdapter taggedImagesAdapter;
    LinearLayout llAvailablePageNumbers;
    /**
     * Page to request, counted from 1. A fresh search resets it to 1, and a page button sets it
     * before asking for that page.
     */
    int selectedPageNumber = 1;
    TextView tvPagerInfo;
    View flRelatedCategoriesContainer;
    LinearLayout llRelatedCategories;
    /**
     * Copy of the related categories from the last result, used to build the chip row.
     */
    ArrayList<TaggedImageCategory> relatedCategoriesToShowInListView;
    /**
     * Looked up from rootView rather than from the overlay panel.
     */
    View localPreviewPanel;

    //Selected Image Window Stuff
    View btnConfirm;
    /**
     * Hidden after each save or remove and shown again each time the panel opens.
     */
    View llSaveTaggedImageToDeviceButton;


    TextView tvPersonDisplayName;
    TextView tvCategoryDisplayName;
    TextView tvKeywords;
    /**
     * Covers the button panel while the full-size image loads.
     */
    View flButtonPanelLoadingOverlay;

    //Local Image Preview
    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Created on the first preview, then reused through update(); cleaned up and cleared in
     * onDestroy.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    /**
     * Makes sure the overlay panel's views are looked up and wired only on the first selection.
     */
    boolean isConfirmImageDialogInitialized = false;

    //Custom Variables
    TaggedImagesManager taggedImagesManager;
    /**
     * Set by a grid tap or by the saved memes dialog, and cleared by hideOnItemSelectedWindow.
     * handleBackPressed uses whether it is non-null to decide if the back press is consumed.
     */
    TaggedImage selectedTaggedImage;
    SelectTaggedImageFragmentListener parentListener;


    //==============================================================================================
    //Factory Methods
    //==============================================================================================
    public static SelectTaggedImageInViewPagerFragment newInstance(SelectTaggedImageFragmentListener parentListener) {
        // The listener is kept in a plain field rather than in the arguments Bundle, so only an
        // instance created here has one.
        SelectTaggedImageInViewPagerFragment fragment = new SelectTaggedImageInViewPagerFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }


    //==============================================================================================
    //Lifecycle Methods
    //==============================================================================================
    public SelectTaggedImageInViewPagerFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Later lookups in the init methods read from rootView.
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image_in_view_pager, container, false);
        return rootView;
    }

    /**
     * this will do init only if not intialized. It will always show the Ui keyboard.
     *
     * @return whether the initialization was done in this call. will only return true once.
     */
    public boolean doInitIfNecessary() {
        // Returns true only on the call that performs setup; every call, first or later, shows the
        // keyboard on the filter field.
        boolean returnValue = false;
        if (isInitialized) {
            showSoftUiKeyboard(taggedImageFilterCompletionView);
        } else {
            // Set before the setup calls, so a second call never repeats them.
            isInitialized = true;

            // Must come first, because it sets taggedImagesManager, which initializeFilterView
            // reads to build the suggestion adapter.
            initializeVariables();
            initializeViews();
            initializeButtons();
            initializeRelatedCategoriesView();
            initializeTaggedImagesGridView();
            initializeFilterView();
            returnValue = true;
            showSoftUiKeyboard(taggedImageFilterCompletionView);
        }

        return returnValue;
    }

    @Override
    protected void initialize() {
        TaggedImagesManager.getInstance(getActivity()).getAllTaggedImageTagsFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImageTagsListener() {
            @Override
            public void onGetAllTaggedImageTagsSuccessful() {
                log("onGetAllTaggedImageTagsSuccessful from SelectTaggedImage Fragment");
                reloadFilterAdapter();
            }

            @Override
            public void onGetAllTaggedImageTagsError(String errorMessage) {
                log("onGetAllTaggedImageTagsError from SelectTaggedImage Fragment : " + errorMessage);
            }
        });

    }

    public void showSoftUiKeyboard(final View view) {
        // Focus is taken at once, but showSoftInput is posted to the view's queue so it runs after
        // the current layout pass. Any exception there, such as one caused by getActivity()
        // returning null after detach, is printed and ignored. A null view does nothing.
        log("showSoftUiKeyboard :" + view);
        if (view != null) {
            view.requestFocus();

            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requires taggedImagesManager to be set. Duplicate tokens are disallowed, and tapping a token
     * deletes it.
     */
    protected void initializeFilterView() {

        //Get Views
        spPageSize = (Spinner) rootView.findViewById(R.id.spPageSize);

        taggedImageFilterCompletionView = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        taggedImageFilterCompletionView.allowDuplicates(false);
        taggedImageFilterCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(),
                taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);


        imgSearchButton = (ImageView) rootView.findViewById(R.id.imgSearchButton);


        //Add Listeners
        imgSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FbbUtils.hideSoftInputKeyboard(getActivity(), taggedImageFilterCompletionView);
                getLatestTaggedImagesFromServer(false);
            }
        });

        taggedImageFilterCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; any other action returns false so the
                // default editor handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getLatestTaggedImagesFromServer(false);
                    FbbUtils.hideSoftInputKeyboard(getActivity(), taggedImageFilterCompletionView);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void reloadFilterAdapter() {
        // A new adapter replaces the old one instead of updating it, which also discards the old
        // adapter's cached suggestion rows. It only runs once the manager exists and the activity
        // is not finishing.
        if (taggedImagesManager != null && !isActivityFinished()) {
            taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(),
                    taggedImagesManager.getTaggedImageKeywords());
            taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);
        }
    }

    protected void doVerifyWithUserAndSearch(final Object objectToSet) {

        String messageToDisplay = "Search for @title@";
        if (objectToSet instanceof TaggedImagePerson) {
            TaggedImagePerson person = (TaggedImagePerson) objectToSet;
            messageToDisplay = messageToDisplay.replace("@title@", person.getName());
        } else if (objectToSet instanceof TaggedImageCategory) {
            TaggedImageCategory category = (TaggedImageCategory) objectToSet;
            messageToDisplay = messageToDisplay.replace("@title@", category.getName());
        }

        AlertDialog.Builder alertDialogBuilder = FbbUtils.createSimpleAlertDialog(getActivity(), messageToDisplay, "This will clear current search criteria", true, "Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("doVerifyWithUserAndSearch Ok : " + objectToSet);
                setCurrentValueAutocompleteValueAndSearch(objectToSet);
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("doVerifyWithUserAndSearch Cancel : " + objectToSet);
            }
        });

        alertDialogBuilder.show();
    }

    protected void setCurrentValueAutocompleteValueAndSearch(Object objectToSet) {
        // Removes every current token, adds the chosen one, and closes the overlay panel, which
        // also clears selectedTaggedImage. The search is posted with a 10 ms delay on a Handler
        // bound to the calling thread, so it runs after these token changes. A null argument does
        // nothing.
        if (objectToSet != null) {

            List<Object> currentObjects = taggedImageFilterCompletionView.getObjects();
            for (Object objectToRemove : currentObjects) {
                taggedImageFilterCompletionView.removeObject(objectToRemove);
            }

            taggedImageFilterCompletionView.addObject(objectToSet);
            hideOnItemSelectedWindow();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLatestTaggedImagesFromServer(false);
                }
            }, 10);

        }
    }

    private void getLatestTaggedImagesFromServer(final boolean isFromPageNumber) {
        // Builds a request from the tokens, or first tries to turn typed text into a token. With
        // no tokens, the trimmed text is matched exactly, ignoring case, against person names and
        // then category names, but only when it has at least 4 characters. For example, "Cats "
        // trims to "Cats" and can match a category named "cats", while "Cat" is never tried. On a
        // match the token is added, the text is cleared and this method is posted again with the
        // same isFromPageNumber, and the current call stops there.
        final FbbAppCompatActivity parentActivity = (FbbAppCompatActivity) getActivity();

        boolean isThereACustomObjectToAdd = false;
        List<Object> selectedObjects = taggedImageFilterCompletionView.getObjects();

        //Try to add the first match if possible
        if (selectedObjects.size() == 0) {
            log("No items. Text : " + taggedImageFilterCompletionView.getText());
            String word = ("" + taggedImageFilterCompletionView.getText()).trim();
            Object customObjectToAdd = null;
            if (word.length() >= 4) {
                TaggedImagePerson customPerson = null;
                for (TaggedImagePerson person : taggedImagesManager.getTaggedImagePersons()) {
                    if (person.getName().equalsIgnoreCase(word)) {
                        customPerson = person;
                        break;
                    }
                }
                log("customPerson : " + customPerson);
                if (customPerson != null) {
                    customObjectToAdd = customPerson;
                } else {
                    TaggedImageCategory customCategory = null;
                    for (TaggedImageCategory category : taggedImagesManager.getTaggedImageCategories()) {
                        if (category.getName().equalsIgnoreCase(word)) {
                            customCategory = category;
                            break;
                        }
                    }

                    log("customCategory : " + customCategory);
                    if (customCategory != null) {
                        customObjectToAdd = customCategory;
                    }
                }
            }


            log("customObjectToAdd : " + customObjectToAdd);

            if (customObjectToAdd != null) {
                isThereACustomObjectToAdd = true;
                taggedImageFilterCompletionView.addObject(customObjectToAdd);
                taggedImageFilterCompletionView.setText("");
                taggedImageFilterCompletionView.post(new Runnable() {
                    @Override
                    public void run() {
                        getLatestTaggedImagesFromServer(isFromPageNumber);
                    }
                });
            }
        }

        // Reached when no typed text was turned into a token, whether or not tokens were already
        // present.
        if (isThereACustomObjectToAdd == false) {
            // A search that did not come from a page button starts at page 1; a page button sets
            // selectedPageNumber before calling with true.
            if (!isFromPageNumber) {
                selectedPageNumber = 1;
            }

            // Splits the tokens by type; plain strings are sent as free keywords.
            ArrayList<TaggedImagePerson> personTags = new ArrayList<TaggedImagePerson>();
            ArrayList<TaggedImageCategory> categoryTags = new ArrayList<TaggedImageCategory>();
            ArrayList<String> otherTags = new ArrayList<String>();
            for (Object object : selectedObjects) {
                if (object instanceof TaggedImagePerson) {
                    personTags.add((TaggedImagePerson) object);
                } else if (object instanceof TaggedImageCategory) {
                    categoryTags.add((TaggedImageCategory) object);
                } else if (object instanceof String) {
                    otherTags.add((String) object);
                }
            }

            if (selectedObjects.size() == 0) {
                // No token was present and none could be made, so no request is sent. The keyboard
                // is shown again, and the suggestion dropdown reopens only when at least 2
                // characters are typed.
                FbbUtils.showShortToast(getActivity(), "Please select at least one tag from the list");
                taggedImageFilterCompletionView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityFinished() == false) {
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                                imm.showSoftInput(taggedImageFilterCompletionView, InputMethodManager.SHOW_IMPLICIT);
                                if (taggedImageFilterCompletionView.getText() != null && taggedImageFilterCompletionView.getText().length() >= 2) {
                                    taggedImageFilterCompletionView.showDropDown();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // Both callbacks dismiss this dialog before checking whether the activity is
                // finishing, so it closes in either case.
                parentActivity.showProgressDialog("Getting Images", "Please Wait...");

                // Falls back to 50 if the spinner has no selection or its text is not a number;
                // the resulting exception is caught and printed.
                int currentPageSize = 50;
                try {
                    currentPageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log("Filter : " + TextUtils.join(", ", selectedObjects) + " | pageSize : " + currentPageSize);
                taggedImagesManager.getTaggedImagesFromServer(personTags, categoryTags, otherTags, currentPageSize, selectedPageNumber, new TaggedImagesManager.GetTaggedImagesListener() {

                    @Override
                    public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject paginationInfo) {
                        parentActivity.dismissProgressDialog();

                        if (isActivityFinished() == false) {
                            updateGridViewData(taggedImages, relatedCategories, paginationInfo);
                        }
                    }

                    @Override
                    public void onGetTaggedImagesError(String errorMessage) {
                        parentActivity.dismissProgressDialog();

                        if (isActivityFinished() == false) {
                            // On failure the grid, result count, page buttons and related
                            // categories are cleared, then a toast shows the error message.
                            updateGridViewData(new ArrayList<TaggedImage>(), new ArrayList<TaggedImageCategory>(), null);
                            FbbUtils.showShortToast(getActivity(), "Failed to get images. " + errorMessage);
                        }
                    }
                });
            }
        }
    }

    private void updateGridViewData(ArrayList<TaggedImage> newTaggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject paginationInfo) {
        // Changes the shared list in place, because the grid adapter holds the same object.
        // Clearing the row cache forces new rows for the new images and makes late thumbnail
        // callbacks for old ids be dropped. A null paginationInfo blanks the count text. If
        // "numberOfRows" is missing, the JSONException is printed and the previous count text
        // stays, while updatePageNumbers still rebuilds the buttons.
        log("updateGridViewData : " + newTaggedImages + " , " + newTaggedImages.size());
        //Update Adapter
        taggedImagesToShowInGridView.clear();
        taggedImagesToShowInGridView.addAll(newTaggedImages);
        taggedImagesAdapter.viewsCache.clear();
        taggedImagesAdapter.notifyDataSetChanged();

        if (paginationInfo == null) {
            tvPagerInfo.setText("");
        } else {
            try {
                tvPagerInfo.setText(paginationInfo.getString("numberOfRows") + " results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updatePageNumbers(paginationInfo);
        updateRelatedCategoriesView(relatedCategories);
    }

    private void initializeRelatedCategoriesView() {
        // The chip row stays hidden until a result includes related categories.
        relatedCategoriesToShowInListView = new ArrayList<>();

        flRelatedCategoriesContainer = rootView.findViewById(R.id.flRelatedCategoriesContainer);
        flRelatedCategoriesContainer.setVisibility(View.GONE);
        llRelatedCategories = (LinearLayout) flRelatedCategoriesContainer.findViewById(R.id.llRelatedCategories);
    }

    private void updateRelatedCategoriesView(ArrayList<TaggedImageCategory> relatedCategories) {
        // An empty list hides the row. Otherwise the chips are rebuilt from scratch: each is a
        // TextView with 5dp margin and padding, tagged with its category id, and all chips share
        // one click listener.
        relatedCategoriesToShowInListView.clear();
        relatedCategoriesToShowInListView.addAll(relatedCategories);
        if (relatedCategoriesToShowInListView.size() == 0) {
            flRelatedCategoriesContainer.setVisibility(View.GONE);
        } else {
            flRelatedCategoriesContainer.setVisibility(View.VISIBLE);

            llRelatedCategories.removeAllViews();

            log("updateRelatedCategoriesView : " + relatedCategoriesToShowInListView.size());

            int currentPadding = FbbUtils.convertDpToPixels(getActivity(), 5);
            View.OnClickListener tvClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log("tvClicked : " + view.getTag());
                    // The cast relies on the tag holding the category id stored when the chip was
                    // built below. A category the manager no longer knows returns null and the
                    // click is ignored.
                    TaggedImageCategory categoryToAdd = taggedImagesManager.getTaggedImageCategoryFromId((long) view.getTag());
                    if (categoryToAdd != null) {

                        // The category is added alongside the current tokens, not in place of
                        // them. The search is posted so it runs after the token is added, and it
                        // restarts at page 1.
                        taggedImageFilterCompletionView.addObject(categoryToAdd);
                        taggedImageFilterCompletionView.post(new Runnable() {
                            @Override
                            public void run() {
                                getLatestTaggedImagesFromServer(false);
                            }
                        });

                    }
                }
            };

            for (TaggedImageCategory category : relatedCategoriesToShowInListView) {
                TextView tv = new TextView(getActivity());
                tv.setText(category.getName());
                tv.setTag(category.getId());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = currentPadding;
                tv.setLayoutParams(layoutParams);
                tv.setPadding(currentPadding, currentPadding, currentPadding, currentPadding);
                tv.setOnClickListener(tvClicked);

                llRelatedCategories.addView(tv);
            }


        }
    }

    private void updatePageNumbers(JSONObject pager) {
        // The page count rounds up: with 120 rows and a page size of 50, 120 / 50 = 2 and the
        // remainder 20 is greater than 0, so buttons 1 to 3 are shown. The page size is read again
        // from the spinner here, with the same fallback of 50. A null pager or 0 rows leaves the
        // row empty, because the old buttons are removed first.
        llAvailablePageNumbers.removeAllViews();
        if (pager != null) {
            int numberOfRows = pager.optInt("numberOfRows", 0);

            if (numberOfRows != 0) {
                int currentPageSize = 50;
                try {
                    currentPageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }


                int numberOfPagesavailable = numberOfRows / currentPageSize;
                if (numberOfRows % currentPageSize > 0) {
                    numberOfPagesavailable++;
                }

                int currentHorizontalPadding = FbbUtils.convertDpToPixels(getActivity(), 10);
                int currentVerticalPadding = FbbUtils.convertDpToPixels(getActivity(), 6);
                int currentLeftMargin = FbbUtils.convertDpToPixels(getActivity(), 5);
                for (int pageNumber = 1; pageNumber <= numberOfPagesavailable; pageNumber++) {
                    TextView tv = new TextView(getActivity());
                    tv.setText("" + pageNumber);
                    tv.setTag(pageNumber);

                    tv.setPadding(currentHorizontalPadding, currentVerticalPadding, currentHorizontalPadding, currentVerticalPadding);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    // Highlights the button of the page just loaded.
                    if (pageNumber == selectedPageNumber) {
                        tv.setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_dark));
                        tv.setTextColor(getResources().getColor(R.color.primary_text_light));
                    }

                    llAvailablePageNumbers.addView(tv);
                    // Layout params are read only after addView, because LinearLayout assigns
                    // default params at that point; the margin is then set on them.
                    if (tv.getLayoutParams() != null) {
                        ((LinearLayout.LayoutParams) tv.getLayoutParams()).leftMargin = currentLeftMargin;
                    }

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            log("Clicked : " + v.getTag());
                            // Unboxes the Integer page number stored as the tag, then searches
                            // with true so the chosen page is kept instead of reset to 1.
                            selectedPageNumber = (int) v.getTag();
                            getLatestTaggedImagesFromServer(true);
                        }
                    });
                }
            }
        }
    }

    private void initializeTaggedImagesGridView() {
        // Created before the adapter so that both refer to the same list.
        taggedImagesToShowInGridView = new ArrayList<>();

        llAvailablePageNumbers = (LinearLayout) rootView.findViewById(R.id.llAvailablePageNumbers);
        tvPagerInfo = (TextView) rootView.findViewById(R.id.tvPagerInfo);
        gvTaggedImages = (GridView) rootView.findViewById(R.id.gvTaggedImages);
        // A tap opens the overlay panel for the image at that position.
        gvTaggedImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedTaggedImage(taggedImagesAdapter.getItem(position));
            }
        });
        taggedImagesAdapter = new TaggedImagesAdapter(getActivity(), taggedImagesToShowInGridView);
        gvTaggedImages.setAdapter(taggedImagesAdapter);
    }


    @Override
    protected void initializeVariables() {
        // Obtains the shared manager instance and hides the overlay panel until an image is
        // selected.
        taggedImagesManager = TaggedImagesManager.getInstance(getActivity());
        llConfirmTaggedImageContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    protected void initializeViews() {

    }

    @Override
    protected void initializeButtons() {
        // Looks up the saved memes button and opens the dialog on click.
        tvViewSavedMemesButton = (TextView) rootView.findViewById(R.id.tvViewSavedMemesButton);
        tvViewSavedMemesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedMemesDialog();
            }
        });
    }

    public void showSavedMemesDialog() {
        // A meme picked in the dialog goes straight to the listener, without the overlay panel; a
        // null result is only logged.
        ViewSavedPlainMemesFragment plainMemesFragment = ViewSavedPlainMemesFragment.newInstance(new ViewSavedPlainMemesFragment.ViewSavedPlainMemesFragmentListener() {
            @Override
            public void onViewSavedPlainMemesFragmentDone(TaggedImage selectMeme) {
                log("onViewSavedPlainMemesFragmentDone : " + selectMeme);
                if (selectMeme != null) {
                    selectedTaggedImage = selectMeme;
                    returnSelectedItemToCaller();
                }
            }
        });
        plainMemesFragment.show(getFragmentManager(), "fragment_list_saved_plain_memes");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field lets setUpLocalZoomableImageView create a new attacher if it runs
        // again.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only logs the current selection when paused.
        log("On Pause Called : " + selectedTaggedImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs the current selection when resumed.
        log("On Resume Called : " + selectedTaggedImage);
    }


    //==============================================================================================
    //Selection Window Stuff
    //==============================================================================================
    private void setSelectedTaggedImage(TaggedImage selectedTaggedImage) {
        // Stores the tapped image before showing the panel, which reads it.
        this.selectedTaggedImage = selectedTaggedImage;
        showOnItemSelectedWindow();
    }

    public void showOnItemSelectedWindow() {
        // The panel's views are looked up lazily, on the first selection.
        if (isConfirmImageDialogInitialized == false) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        tvCategoryDisplayName.setText(selectedTaggedImage.getCategory().getName());
        tvPersonDisplayName.setText(selectedTaggedImage.getPerson().getName());
        // The keywords are shown with a "#" prefix added in front of the text.
        tvKeywords.setText("#" + selectedTaggedImage.getKeywords());


        setUpLocalZoomableImageView();

        llConfirmTaggedImageContainer.setVisibility(View.VISIBLE);

        // The button label follows the current saved state. An image already saved publicly also
        // gets its JSON written to the cache if it is not there yet.
        if (selectedTaggedImage.isSavedToDiskAsPublic()) {
            TextView tvTextView = (TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            tvTextView.setText("Remove From Device");

            if (selectedTaggedImage.isJsonSavedInCache(getActivity()) == false) {
                selectedTaggedImage.saveJsonToCache(getActivity());
            }

        } else {
            TextView tvTextView = (TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            tvTextView.setText("Save To Device");

        }
        // Shown again here because saveOrRemoveSelectedTaggedImageToOrFromDisk hides it after each
        // use.
        llSaveTaggedImageToDeviceButton.setVisibility(View.VISIBLE);
    }

    public void saveOrRemoveSelectedTaggedImageToOrFromDisk() {
        // Toggles the saved state, then hides the button so it cannot be pressed again until the
        // panel is reopened with a refreshed label.
        if (selectedTaggedImage.isSavedToDiskAsPublic()) {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Removing : " + selectedTaggedImage);
            selectedTaggedImage.removeFromDiskAsPublic();
        } else {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Saving : " + selectedTaggedImage);
            selectedTaggedImage.saveToDiskAsPublic(getActivity());
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.GONE);
    }

    public void returnSelectedItemToCaller() {
        // Hides the panel but keeps selectedTaggedImage, then hands the image to the listener.
        log("returnSelectedItemToCaller : " + selectedTaggedImage);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
        parentListener.onTaggedImageSelected(selectedTaggedImage);
    }

    @Override
    public boolean handleBackPressed() {
        // Consumes the back press only while an image is selected, by closing the panel and
        // clearing the selection.
        boolean returnValue = false;
        if (selectedTaggedImage != null) {
            hideOnItemSelectedWindow();
            returnValue = true;
        }
        return returnValue;
    }


    private void initializeConfirmImageDialog() {
        // Looks up and wires the overlay panel's views.
        btnConfirm = llConfirmTaggedImageContainer.findViewById(R.id.llConfirmImageButton);
        llSaveTaggedImageToDeviceButton = llConfirmTaggedImageContainer.findViewById(R.id.llSaveTaggedImageToDeviceButton);

        tvPersonDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvPersonDisplayName);
        ((View) tvPersonDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getPerson());
            }
        });
        tvCategoryDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View) tvCategoryDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getCategory());
            }
        });
        tvKeywords = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvKeywords);
        flButtonPanelLoadingOverlay = llConfirmTaggedImageContainer.findViewById(R.id.flLoadingOverlay);


        //Local Preview
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);


        //Events

        llConfirmTaggedImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOnItemSelectedWindow();
            }
        });

        llSaveTaggedImageToDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrRemoveSelectedTaggedImageToOrFromDisk();
            }
        });


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clears the selection as well as hiding the panel, so later back presses are no longer
        // consumed.
        selectedTaggedImage = null;
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView() {
        // Shows the cached thumbnail at once when there is one, and otherwise clears the image. An
        // IOException while reading it leaves the previous bitmap in place. The attacher is
        // created once and refreshed with update() after each drawable change.
        if (NetworkImageLoader.hasImageUrlInCache(selectedTaggedImage.getThumbnailUrl())) {
            try {
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(NetworkImageLoader.getBitmapSync(selectedTaggedImage.getThumbnailUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        }
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        // The overlay stays up until the full-size load finishes or fails.
        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);


        FileIconLoader.OnFileIconLoaderListener fileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Both callbacks hide the overlay. They change the image only if a selection still
                // exists and the activity is not finishing, so a load that finishes after the
                // panel was closed leaves the view alone.
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if (selectedTaggedImage != null && isActivityFinished() == false) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if (selectedTaggedImage != null && isActivityFinished() == false) {
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        };

        // Requests the full-size image; its bitmap replaces the thumbnail shown above.
        selectedTaggedImage.getOriginalImageAsync(getActivity(), fileIconLoaderListener);
    }
}
