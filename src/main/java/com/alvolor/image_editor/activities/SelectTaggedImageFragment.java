/*
 * A full-screen dialog fragment that lets the user build a tag filter of persons, categories and
 * free keywords, fetch matching tagged images from the server one page at a time, preview one, and
 * hand it back to the listener passed to newInstance. Suggestions for the token view come from
 * TaggedImageFilterAdapter, which is built from TaggedImagesManager's lists and rebuilt when the
 * tag fetch succeeds. The search button or the IME search action runs
 * getLatestTaggedImagesFromServer, which splits the tokens into three lists and asks the manager
 * for one page. Results go through updateGridViewData into the grid, the page-number strip and the
 * related-category strip, and clicks on the strips run the same search again. selectedTaggedImage
 * holds the image in the confirm panel and also records whether that panel is open, so back
 * presses close the panel while it is set and cancel the dialog only when it is null.
 */
package com.alvolor.image_editor.activities;

import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.TaggedImagesManager;
import com.alvolor.image_editor.fragments.SendFeedbackFragment;
import com.alvolor.image_editor.fragments.ViewSavedPlainMemesFragment;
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

public class SelectTaggedImageFragment extends FbbDialogFragment{

    public static final String SELECTED_TAGGED_IMAGE_ID = "SELECTED_TAGGED_IMAGE_CATEGORY_ID";
    FrameLayout flCategoryItemsContainer, flNavigationDrawer;
    GridView gvTaggedImages;
    TextView tvHeaderDisplayName;
    private View imgBackButton;

    /**
     * The image shown in the confirm panel. Null means the panel is closed. handleBackPressed,
     * hideOnItemSelectedWindow and the load callbacks in setUpLocalZoomableImageView all test it.
     */
    TaggedImage selectedTaggedImage;
    View llConfirmTaggedImageContainer, btnConfirm, flButtonPanelLoadingOverlay;
    View llSaveTaggedImageToDeviceButton;
    TextView tvPersonDisplayName, tvCategoryDisplayName, tvKeywords;
    TaggedImagesAdapter taggedImagesAdapter;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    TaggedImageFilterCompletionView taggedImageFilterCompletionView;
    TaggedImageFilterAdapter taggedImageFilterAdapter;

    /**
     * The backing list that taggedImagesAdapter keeps a reference to. updateGridViewData clears
     * and refills this list rather than replacing it, so the adapter sees the new rows without
     * being rebuilt.
     */
    ArrayList<TaggedImage> taggedImagesToShowInGridView;
    View flRelatedCategoriesContainer;
    LinearLayout llRelatedCategories;
    /**
     * A copy of the related categories from the last result. updateRelatedCategoriesView refills
     * it and builds one clickable TextView per entry.
     */
    ArrayList<TaggedImageCategory> relatedCategoriesToShowInListView;
    LinearLayout llAvailablePageNumbers;
    TextView tvPagerInfo;
    Spinner spPageSize;

    SelectTaggedImageFragmentListener parentListener;

    TextView tvRequestMemeButton, tvViewSavedMemesButton;
    ImageView imgSearchButton;
    /**
     * The 1-based page that is requested from the server and highlighted in the page strip. A
     * page-number click sets it, and any search not started from a page number resets it to 1.
     */
    int selectedPageNumber = 1;

    TaggedImagesManager taggedImagesManager;

    /**
     * parentListener is assigned only here, and initialize, handleBackPressed and
     * returnSelectedItemToCaller all call it. The fragment should therefore be created through
     * this factory.
     */
    public static SelectTaggedImageFragment newInstance(SelectTaggedImageFragmentListener parentListener){
        SelectTaggedImageFragment fragment = new SelectTaggedImageFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    /**
     * Host callbacks: the image that was chosen, a cancel from back or the back button, and text
     * to pre-fill into the filter 200 ms after the view is built.
     */
    public interface SelectTaggedImageFragmentListener{
        void onTaggedImageSelected(TaggedImage taggedImage);
        void onTaggedImageCancelled();
        String getDefaultSearchKeyword();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The system back key is routed to handleBackPressed. While a preview is open, back closes
        // the confirm panel instead of dismissing the whole dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Window features must be requested before the dialog's content is set. Doing it here,
        // before the dialog is returned, removes the title bar, and the transparent background
        // lets the fragment's own layout draw the frame.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is used embedded rather than shown as a dialog.
        // The window is resized to fill the screen only when a dialog exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView stores the inflated view in rootView, and initialize and every
        // initialize* method look up their views from that field, so it must run first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize(){
        // Order matters here. initializeVariables sets taggedImagesManager, which
        // initializeFilterView needs to build the suggestion adapter. The grid, pager and
        // related-category views must exist before any search result can reach updateGridViewData.
        initializeVariables();

        initializeViews();
        initializeButtons();
        initializeRelatedCategoriesView();
        initializeTaggedImagesGridView();
        initializeFilterView();

        // The work is delayed 200 ms so the filter view is attached before the default keyword is
        // set and the keyboard is requested. The isActivityFinished guard skips both if the screen
        // has gone away by then. The flag 1 is InputMethodManager.SHOW_IMPLICIT.
        taggedImageFilterCompletionView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isActivityFinished()) {
                    // The keyword goes in as plain text, not as a token. A later search turns it
                    // into a token only if it exactly matches a person or category name of at
                    // least 4 characters.
                    if (!TextUtils.isEmpty(parentListener.getDefaultSearchKeyword())){
                        taggedImageFilterCompletionView.setText(parentListener.getDefaultSearchKeyword());
                    }
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(taggedImageFilterCompletionView, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }, 200);

        // Asks the manager for the full tag lists. On success the suggestion adapter is rebuilt so
        // newly fetched persons, categories and keywords appear. On error the existing suggestions
        // are kept and the error is only logged.
        TaggedImagesManager.getInstance(getActivity()).getAllTaggedImageTagsFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImageTagsListener() {
            @Override
            public void onGetAllTaggedImageTagsSuccessful() {
                log("onGetAllTaggedImageTagsSuccessful from SelectTaggedImage Fragment");
                reloadFilterAdapter();
            }

            @Override
            public void onGetAllTaggedImageTagsError(String errorMessage) {
                log("onGetAllTaggedImageTagsError from SelectTaggedImage Fragment : "+ errorMessage);
            }
        });
    }

    protected void initializeFilterView() {
        spPageSize = (Spinner) rootView.findViewById(R.id.spPageSize);
        taggedImageFilterCompletionView = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        // With duplicates disabled, the same person, category or keyword cannot be added twice as
        // a token. The Delete click style removes a token when it is tapped.
        taggedImageFilterCompletionView.allowDuplicates(false);

        taggedImageFilterCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        // Combined list of persons/ categories and keywords
        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);

        imgSearchButton = (ImageView) rootView.findViewById(R.id.imgSearchButton);
        // The keyboard is hidden first, then a new search runs with false, which restarts at page
        // 1.
        imgSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInputKeyboard();
                getLatestTaggedImagesFromServer(false);
            }
        });

        // Only the IME search action starts a search. Any other action returns false, so the text
        // view's default handling still runs.
        taggedImageFilterCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getLatestTaggedImagesFromServer(false);
                    hideSoftInputKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Uses the filter view's window token to close the keyboard. Any exception is swallowed,
     * including the one thrown when getActivity() returns null after the fragment detaches.
     */
    private void hideSoftInputKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(taggedImageFilterCompletionView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e) { }
    }

    /**
     * A fresh adapter is built because the constructor copies the manager's lists into its own
     * arrays, so an existing adapter would not see new tags. Nothing happens before
     * initializeVariables has set the manager, or once the activity is finishing.
     */
    public void reloadFilterAdapter(){

        if (taggedImagesManager != null && !isActivityFinished()) {

            taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
            taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);
        }
    }

    protected void doVerifyWithUserAndSearch(final Object objectToSet){
        String titleToSearch = "Search for @title@";
        if(objectToSet instanceof TaggedImagePerson){
            titleToSearch = titleToSearch.replace("@title@", ((TaggedImagePerson)objectToSet).getName());
        }
        else if(objectToSet instanceof TaggedImageCategory){
            titleToSearch = titleToSearch.replace("@title@", ((TaggedImageCategory)objectToSet).getName());
        }
        // The Search button replaces the tokens and runs the search. Cancel only logs and leaves
        // the current filter and the preview as they are.
        AlertDialog.Builder simpleAlertDialog = FbbUtils.createSimpleAlertDialog(getActivity(), titleToSearch, "This will clear current search criteria", true, "Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("doVerifyWithUserAndSearch Ok : "+ objectToSet);
                setCurrentValueAutocompleteValueAndSearch(objectToSet);
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                log("doVerifyWithUserAndSearch Cancel : "+ objectToSet);
            }
        });
        simpleAlertDialog.show();
    }

    /**
     * Removes every current token, adds the chosen one and closes the preview so the new results
     * are visible. The search is posted 10 ms later, so it runs after this dialog click handler
     * has returned. A null argument does nothing at all.
     */
    protected void setCurrentValueAutocompleteValueAndSearch(Object objectToSet){
        if(objectToSet != null) {
            List<Object> objects = taggedImageFilterCompletionView.getObjects();
            for(Object objectToRemove : objects){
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

    /**
     * This is the single search path used by the search button, the IME action, page clicks,
     * related-category clicks and the confirm dialog. isFromPageNumber true keeps
     * selectedPageNumber, and false restarts at page 1. Tokens are read fresh from the view on
     * every call, so a page click uses the filter as it is now.
     */
    private void getLatestTaggedImagesFromServer(final boolean isFromPageNumber){
        final FbbAppCompatActivity parentActivity = (FbbAppCompatActivity)getActivity();
        List<Object> objects = taggedImageFilterCompletionView.getObjects();

        // With no tokens, the raw text is trimmed and, if it has at least 4 characters, matched
        // case-insensitively against person names first and then category names. Keywords are
        // never matched this way. For example, " sports " with a category named Sports becomes a
        // Sports token.
        if(objects.size() == 0){
            log("No items. Text : "+ taggedImageFilterCompletionView.getText());
            String enteredText = "" + taggedImageFilterCompletionView.getText();
            enteredText = enteredText.trim();
            Object objectToAdd = null;
            if(enteredText.length() >= 4) {
                TaggedImagePerson taggedImagePerson = null;
                for (TaggedImagePerson person : taggedImagesManager.getTaggedImagePersons()) {
                    if (person.getName().equalsIgnoreCase(enteredText)) {
                        taggedImagePerson = person;
                        break;
                    }
                }
                log("customPerson : "+ taggedImagePerson);
                if (taggedImagePerson != null) {
                    objectToAdd = taggedImagePerson;
                }
                else {
                    TaggedImageCategory taggedImageCategory = null;
                    for (TaggedImageCategory category : taggedImagesManager.getTaggedImageCategories()) {
                        if (category.getName().equalsIgnoreCase(enteredText)) {
                            taggedImageCategory = category;
                            break;
                        }
                    }
                    log("customCategory : "+ taggedImageCategory);

                    if (taggedImageCategory != null) {
                        objectToAdd = taggedImageCategory;
                    }
                }

            }
            log("customObjectToAdd : "+ objectToAdd);
            if(objectToAdd != null){
                taggedImageFilterCompletionView.addObject(objectToAdd);
                taggedImageFilterCompletionView.setText("");
                // The search is re-run on a later message with the same page flag, and the return
                // ends this pass, because objects was read before the token was added and is still
                // empty.
                taggedImageFilterCompletionView.post(new Runnable() {
                    @Override
                    public void run() {
                        getLatestTaggedImagesFromServer(isFromPageNumber);
                    }
                });
                return;
            }
        }

        // A new filter starts from the first page. Only page clicks pass true and keep the chosen
        // page.
        if(!isFromPageNumber)
            selectedPageNumber = 1;
        ArrayList<TaggedImagePerson> persons = new ArrayList<>();
        ArrayList<TaggedImageCategory> categories = new ArrayList<>();
        ArrayList<String> keywords = new ArrayList<>();
        // Tokens are split by runtime type into the three lists the manager expects. Any other
        // type is dropped from the request but still counts in objects.size().
        for(Object object : objects){
            if(object instanceof TaggedImagePerson){
                persons.add((TaggedImagePerson)object);
            }
            else if(object instanceof TaggedImageCategory){
                categories.add((TaggedImageCategory)object);
            }
            else if(object instanceof String){
                keywords.add((String)object);
            }
        }

        // Reached when there are no tokens and the text was shorter than 4 characters or matched
        // no name. The keyboard is brought back, and the suggestion dropdown opens only if at
        // least 2 characters are typed.
        if(objects.size() == 0){
            FbbUtils.showShortToast(getActivity(), "Please select at least one tag from the list");
            taggedImageFilterCompletionView.post(new Runnable() {
                @Override
                public void run() {

                    if (!isActivityFinished()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(taggedImageFilterCompletionView, 1);
                            if (taggedImageFilterCompletionView.getText() != null && taggedImageFilterCompletionView.getText().length() >= 2)
                                taggedImageFilterCompletionView.showDropDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
        else {
            // The host activity must be a FbbAppCompatActivity for this cast and the progress
            // dialog. Both server callbacks dismiss the dialog before checking isActivityFinished,
            // so it never stays on screen.
            parentActivity.showProgressDialog("Getting Images", "Please Wait...");
            // Defaults to 50 when the spinner has no selection or its text is not a number.
            // updatePageNumbers repeats the same parse, so the page count uses the spinner value
            // at the time the response arrives.
            int pageSize = 50;
            try{
                pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
            }catch (Exception e){
                e.printStackTrace();
            }
            log("Filter : "+ TextUtils.join(", ", objects) + " | pageSize : "+ pageSize);
            // The manager receives the three token lists, the page size and the 1-based page
            // number. The pager JSON it returns drives the result count and the page strip.
            taggedImagesManager.getTaggedImagesFromServer(persons, categories, keywords, pageSize, selectedPageNumber, new TaggedImagesManager.GetTaggedImagesListener() {
                @Override
                public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> newTaggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pager) {
                    parentActivity.dismissProgressDialog();
                    if(!isActivityFinished()) {
                        updateGridViewData(newTaggedImages, relatedCategories, pager);
                    }
                }

                @Override
                public void onGetTaggedImagesError(String errorMessage) {
                    parentActivity.dismissProgressDialog();
                    if(!isActivityFinished()) {
                        // On error the grid, pager text, page strip and related-category strip are
                        // all emptied. The null pager clears the first two, and the empty lists
                        // clear the other two.
                        updateGridViewData(new ArrayList<TaggedImage>(), new ArrayList<TaggedImageCategory>(), null);
                        FbbUtils.showShortToast(getActivity(), "Failed to get images. "+ errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Refills the shared backing list in place. viewsCache is cleared so each cell is rebuilt, and
     * an image that shows up again loads its thumbnail again. With a null pager the count text is
     * blanked. If numberOfRows is missing, getString throws and the previous count text stays.
     */
    private void updateGridViewData(ArrayList<TaggedImage> newTaggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject pager) {
        log("updateGridViewData : "+ newTaggedImages + " , "+ newTaggedImages.size());
        taggedImagesToShowInGridView.clear();
        taggedImagesToShowInGridView.addAll(newTaggedImages);
        taggedImagesAdapter.viewsCache.clear();
        taggedImagesAdapter.notifyDataSetChanged();
        if(pager == null)
            tvPagerInfo.setText("");
        else{
            try {
                tvPagerInfo.setText(pager.getString("numberOfRows")+" results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updatePageNumbers(pager);
        updateRelatedCategoriesView(relatedCategories);
    }

    /**
     * The strip stays hidden until a result arrives that has at least one related category.
     */
    private void initializeRelatedCategoriesView() {
        relatedCategoriesToShowInListView = new ArrayList<>();
        flRelatedCategoriesContainer = rootView.findViewById(R.id.flRelatedCategoriesContainer);
        flRelatedCategoriesContainer.setVisibility(View.GONE);
        llRelatedCategories = (LinearLayout) flRelatedCategoriesContainer.findViewById(R.id.llRelatedCategories);
    }

    /**
     * When the list is empty only the container is hidden, and its old children stay until the
     * next non-empty result calls removeAllViews. Each category becomes a TextView with 5 dp
     * padding and left margin, tagged with its id.
     */
    private void updateRelatedCategoriesView(ArrayList<TaggedImageCategory> relatedCategories) {
        relatedCategoriesToShowInListView.clear();
        relatedCategoriesToShowInListView.addAll(relatedCategories);
        if(relatedCategoriesToShowInListView.size() == 0){
            flRelatedCategoriesContainer.setVisibility(View.GONE);
        }
        else{
            flRelatedCategoriesContainer.setVisibility(View.VISIBLE);

            llRelatedCategories.removeAllViews();
            log("updateRelatedCategoriesView : "+ relatedCategoriesToShowInListView.size());
            int paddingToSet = FbbUtils.convertDpToPixels(getActivity(), 5);
            // One listener is shared by every chip. It reads the category id from the view tag,
            // looks the category up in the manager and appends it to the existing tokens, unlike
            // doVerifyWithUserAndSearch, which replaces them. It then posts a search from page 1.
            // An unknown id does nothing.
            View.OnClickListener onClickListenerToSet = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("tvClicked : "+ v.getTag());
                    TaggedImageCategory toAdd = taggedImagesManager.getTaggedImageCategoryFromId((Long) v.getTag());
                    if(toAdd != null) {
                        taggedImageFilterCompletionView.addObject(toAdd);
                        taggedImageFilterCompletionView.post(new Runnable() {
                            @Override
                            public void run() {
                                getLatestTaggedImagesFromServer(false);
                            }
                        });
                    }
                }
            };
            for(TaggedImageCategory taggedImageCategory : relatedCategoriesToShowInListView){
                TextView textView = new TextView(getActivity());
                textView.setText(taggedImageCategory.getName());
                // The id is boxed as Long because the shared click listener casts the tag straight
                // back to Long.
                textView.setTag(Long.valueOf(taggedImageCategory.getId()));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = paddingToSet;
                textView.setLayoutParams(layoutParams);
                textView.setPadding(paddingToSet, paddingToSet, paddingToSet, paddingToSet);
                textView.setOnClickListener(onClickListenerToSet);
                llRelatedCategories.addView(textView);
            }
        }
    }

    /**
     * Rebuilds the page strip. Pages are the ceiling of rows divided by page size: 120 rows at 50
     * per page gives 2, plus 1 for the 20-row remainder, so 3 pages. 100 rows gives exactly 2. A
     * null pager or zero rows leaves the strip empty.
     */
    private void updatePageNumbers(final JSONObject pager) {
        llAvailablePageNumbers.removeAllViews();
        // Page numbers are only shown when pager info is available
        if(pager != null){
            int numberOfRows = pager.optInt("numberOfRows", 0);
            if(numberOfRows != 0){
                int pageSize = 50;
                try{
                    pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
                int numberOfPages = numberOfRows / pageSize;
                if((numberOfRows % pageSize) > 0)
                    numberOfPages++;

                TextView textView;
                int paddingSide = FbbUtils.convertDpToPixels(getActivity(), 10);
                int paddingTopBottom = FbbUtils.convertDpToPixels(getActivity(), 6);
                int margin = FbbUtils.convertDpToPixels(getActivity(), 5);
                for(int i=1;i<=numberOfPages;i++){
                    textView = new TextView(getActivity());
                    textView.setText(""+ i);
                    // The tag is the page number as an Integer. The click listener unboxes it into
                    // selectedPageNumber.
                    textView.setTag(i);
                    textView.setPadding(paddingSide, paddingTopBottom, paddingSide, paddingTopBottom);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    // Only the page matching selectedPageNumber gets the theme's primary_dark
                    // background and light text, which marks the current page.
                    if(i == selectedPageNumber){
                        textView.setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_dark));
                        textView.setTextColor(getResources().getColor(R.color.primary_text_light));
                    }
                    llAvailablePageNumbers.addView(textView);

                    // addView gives the child default LinearLayout.LayoutParams, so the margin can
                    // only be set after the view is added. Before that getLayoutParams would be
                    // null.
                    if(textView.getLayoutParams() != null){
                        ((LinearLayout.LayoutParams)textView.getLayoutParams()).leftMargin = margin;
                    }

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            log("Clicked : "+ v.getTag());
                            // The search runs with true, so this page is kept instead of being
                            // reset to 1 by getLatestTaggedImagesFromServer.
                            selectedPageNumber = ((int)v.getTag());
                            getLatestTaggedImagesFromServer(true);
                        }
                    });
                }
            }
        }
    }

    private void initializeTaggedImagesGridView() {
        // The list is created before the adapter so that both share the same instance, which
        // updateGridViewData relies on.
        taggedImagesToShowInGridView = new ArrayList<>();

        llAvailablePageNumbers = (LinearLayout) rootView.findViewById(R.id.llAvailablePageNumbers);
        tvPagerInfo = (TextView) rootView.findViewById(R.id.tvPagerInfo);
        gvTaggedImages = (GridView) rootView.findViewById(R.id.gvTaggedImages);

        gvTaggedImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a cell opens the confirm panel for that image. Nothing is returned to
                // the caller until the confirm button is pressed.
                setSelectedTaggedImage(taggedImagesAdapter.getItem(position));
            }
        });
        taggedImagesAdapter = new TaggedImagesAdapter(getActivity(), taggedImagesToShowInGridView);
        gvTaggedImages.setAdapter(taggedImagesAdapter);
    }

    @Override
    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        // The manager is fetched as a per-activity singleton and must be set before
        // initializeFilterView builds the suggestion adapter.
        taggedImagesManager = TaggedImagesManager.getInstance(getActivity());

        flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
        llConfirmTaggedImageContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        // The confirm panel starts hidden. Its inner views are not looked up until the first
        // selection, through initializeConfirmImageDialog.
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    protected void initializeViews() {

    }

    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        // The on-screen back button behaves exactly like the system back key routed in
        // onCreateDialog.
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        tvRequestMemeButton = (TextView) rootView.findViewById(R.id.tvRequestMemeButton);
        tvRequestMemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendFeedbackDialog();
            }
        });

        tvViewSavedMemesButton = (TextView) rootView.findViewById(R.id.tvViewSavedMemesButton);
        tvViewSavedMemesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedMemesDialog();
            }
        });
    }

    public void showSendFeedbackDialog(){
        // Opens the feedback dialog with the title "Request Meme". Its done callback does nothing,
        // so this fragment stays as it was.
        SendFeedbackFragment sendFeedbackFragment = SendFeedbackFragment.newInstance("Request Meme", new SendFeedbackFragment.SendFeedbackFragmentListener() {
            @Override
            public void onSendFeedbackDone() {

            }
        });

        sendFeedbackFragment.show(getFragmentManager(), "fragment_send_feedback");
    }

    public void showSavedMemesDialog(){
        // A saved meme picked here skips the confirm panel and goes straight to the caller, and
        // this dialog is dismissed. A null pick is ignored.
        ViewSavedPlainMemesFragment viewSavedPlainMemesFragment = ViewSavedPlainMemesFragment.newInstance(new ViewSavedPlainMemesFragment.ViewSavedPlainMemesFragmentListener() {
            @Override
            public void onViewSavedPlainMemesFragmentDone(TaggedImage taggedImage) {
                log("onViewSavedPlainMemesFragmentDone : "+ taggedImage);
                if(taggedImage != null){
                    SelectTaggedImageFragment.this.selectedTaggedImage = taggedImage;
                    returnSelectedItemToCaller();
                }
            }
        });

        viewSavedPlainMemesFragment.show(getFragmentManager(), "fragment_list_saved_plain_memes");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The attacher is cleaned up and nulled, so a later setUpLocalZoomableImageView call would
        // build a new one instead of updating the released instance.
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null){
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedTaggedImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedTaggedImage);
    }

    private void setSelectedTaggedImage(TaggedImage selectedTaggedImage) {
        this.selectedTaggedImage = selectedTaggedImage;
        showOnItemSelectedWindow();
    }

    /**
     * The confirm panel's views and listeners are set up once, on the first selection, and reused
     * after that.
     */
    boolean isConfirmImageDialogInitialized = false;
    public void showOnItemSelectedWindow(){
        if(!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        // The selected image must have a category and a person, because their names are read
        // without a null check. Keywords are shown with a leading '#'.
        tvCategoryDisplayName.setText(selectedTaggedImage.getCategory().getName());
        tvPersonDisplayName.setText(selectedTaggedImage.getPerson().getName());
        tvKeywords.setText("#"+selectedTaggedImage.getKeywords());

        setUpLocalZoomableImageView();
        llConfirmTaggedImageContainer.setVisibility(View.VISIBLE);

        // The button label shows what a tap will do. When the image is already saved publicly but
        // its JSON is not in the cache, the JSON is written now.
        if(selectedTaggedImage.isSavedToDiskAsPublic()){
            TextView textView = (TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            textView.setText("Remove From Device");

            // It may be that the json may have not been saved to cache. update it if not
            if(!selectedTaggedImage.isJsonSavedInCache(getActivity())){
                selectedTaggedImage.saveJsonToCache(getActivity());
            }
        }
        else{
            TextView textView = (TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            textView.setText("Save To Device");
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the public copy on disk, then hides the button. showOnItemSelectedWindow shows it
     * again with the matching label the next time an image is opened.
     */
    public void saveOrRemoveSelectedTaggedImageToOrFromDisk(){
        if(selectedTaggedImage.isSavedToDiskAsPublic()){
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Removing : "+ selectedTaggedImage);
            selectedTaggedImage.removeFromDiskAsPublic();
        }
        else{
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Saving : "+ selectedTaggedImage);
            selectedTaggedImage.saveToDiskAsPublic(getActivity());
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.GONE);
    }

    public void returnSelectedItemToCaller(){
        log("returnSelectedItemToCaller : "+ selectedTaggedImage);
        // The listener receives the image before dismiss, so selectedTaggedImage is still set at
        // that point. This method is reached from the confirm button and from the saved-memes
        // dialog.
        parentListener.onTaggedImageSelected(selectedTaggedImage);
        dismiss();
    }

    public void handleBackPressed(){
        // A set selection means the preview is open, so back only closes it. Otherwise the caller
        // is told of the cancel and the dialog closes.
        if(selectedTaggedImage != null){
            hideOnItemSelectedWindow();
        }
        else {
            parentListener.onTaggedImageCancelled();
            dismiss();
        }
    }

    /**
     * Looks up the confirm panel's views and wires its buttons. The click targets are the parent
     * rows of the person and category texts, and each asks whether to search by that person or
     * category. The preview image lives under rootView's localPreviewPanel rather than inside the
     * confirm container.
     */
    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmTaggedImageContainer.findViewById(R.id.llConfirmImageButton);
        llSaveTaggedImageToDeviceButton = llConfirmTaggedImageContainer.findViewById(R.id.llSaveTaggedImageToDeviceButton);
        tvPersonDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvPersonDisplayName);
        ((View)tvPersonDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getPerson());
            }
        });

        tvCategoryDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View)tvCategoryDisplayName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getCategory());
            }
        });
        tvKeywords = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvKeywords);

        flButtonPanelLoadingOverlay = llConfirmTaggedImageContainer.findViewById(R.id.flLoadingOverlay);

        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // Tapping the panel outside its buttons closes the preview.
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

    /**
     * Clearing the selection also makes any pending original-image load drop its result, because
     * its callbacks compare against this field.
     */
    public void hideOnItemSelectedWindow(){
        selectedTaggedImage = null;
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the cached thumbnail right away. The image is cleared when no thumbnail is cached, so
     * an earlier preview does not show. The attacher is created once and only updated after that.
     * The loading overlay stays visible until the original image load reports success or failure.
     */
    private void setUpLocalZoomableImageView() {

        // Show the cached thumbnail while the original image loads
        if(NetworkImageLoader.hasImageUrlInCache(selectedTaggedImage.getThumbnailUrl())){
            try {
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(NetworkImageLoader.getBitmapSync(selectedTaggedImage.getThumbnailUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        }

        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        // The image is captured so that each callback can check whether it still belongs to the
        // preview on screen.
        final TaggedImage imageBeingLoaded = selectedTaggedImage;

        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap iconImageBitmap) {
                // When another image has been opened since this load started, the result and the
                // overlay are left alone, because they now belong to the newer load.
                if(selectedTaggedImage != imageBeingLoaded) return;
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                // The user may have closed the preview, opened another image or closed the activity
                // before the load finished; in that case the result is ignored.
                if(selectedTaggedImage != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(iconImageBitmap);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                if(selectedTaggedImage != imageBeingLoaded) return;
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if(selectedTaggedImage != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        };

        // Starts the async load of the full image. Its result replaces the thumbnail and refreshes
        // the zoom attacher.
        this.selectedTaggedImage.getOriginalImageAsync(getActivity(), onFileIconLoaderListener);
    }

    /**
     * A grid adapter that reads the shared items list instead of ArrayAdapter's own storage. It
     * ignores convertView and keeps one View per image id, so each image's layout is inflated and
     * its thumbnail requested once until viewsCache is cleared.
     */
    static class TaggedImagesAdapter extends ArrayAdapter<TaggedImage> {

        Context context;
        LayoutInflater layoutInflater;
        ArrayList<TaggedImage> items;
        HashMap<Long, View> viewsCache;

        public TaggedImagesAdapter(Context context, ArrayList<TaggedImage> items) {
            // Resource 0 is passed because getView inflates its own layout and never uses the
            // ArrayAdapter default.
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
            final TaggedImage taggedImage = getItem(position);

            View llTaggedImageItem;

            // Views are cached per image id so the thumbnail is loaded only once
            if (!viewsCache.containsKey(taggedImage.getId())) {
                llTaggedImageItem = layoutInflater.inflate(R.layout.item_ll_tagged_image, parent, false);

                final View view = llTaggedImageItem;
                FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap iconImageBitmap) {
                        // If viewsCache was cleared by a new search before the thumbnail arrived,
                        // the bitmap is dropped and only logged.
                        if (viewsCache.containsKey(taggedImage.getId())) {
                            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                            imageView.setImageBitmap(iconImageBitmap);
                        } else {
                            FbbUtils.log("onFileIconLoadingComplete  taggedImage view not in cache : " + taggedImage);
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                };
                taggedImage.getThumbnailAsync(context, onFileIconLoaderListener);
                viewsCache.put(taggedImage.getId(), llTaggedImageItem);
            }
            else{
                llTaggedImageItem = viewsCache.get(taggedImage.getId());
            }

            return llTaggedImageItem;
        }

    }

    /**
     * An inner class, because it needs the fragment's getActivity and log. allItemsWithoutFilter
     * keeps the full list in the order persons, categories, keywords. items is what the dropdown
     * shows and starts as the same full list.
     */
    class TaggedImageFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Object> items = new ArrayList<>();
        ArrayList<Object> allItemsWithoutFilter;
        TaggedImageFilter filter;
        LayoutInflater inflater;
        HashMap<String, View> viewsCache;

        public TaggedImageFilterAdapter(ArrayList<TaggedImagePerson> persons, ArrayList<TaggedImageCategory> categories, ArrayList<String> keywords) {
            items.addAll(persons);
            items.addAll(categories);
            items.addAll(keywords);
            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(persons);
            allItemsWithoutFilter.addAll(categories);
            allItemsWithoutFilter.addAll(keywords);
            this.filter = new TaggedImageFilter();
            // getActivity must be non-null here, so the adapter can only be built while the
            // fragment is attached.
            this.inflater = getActivity().getLayoutInflater();
            this.viewsCache = new HashMap<>();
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

        /**
         * Rows are cached by class name plus toString. A keyword "cat" is stored under String_cat,
         * and a category whose toString is cat is stored under TaggedImageCategory_cat, so the two
         * never share a view. The constructor accepts only these three types, which is why each
         * item matches one of the branches.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            View llTaggedImageFilterItem = null;
            if (viewsCache.containsKey(item.getClass().getSimpleName() + "_" + item.toString())) {
                llTaggedImageFilterItem = viewsCache.get(item.getClass().getSimpleName() + "_" + item.toString());
            } else {
                if (item instanceof TaggedImagePerson) {
                    llTaggedImageFilterItem = inflater.inflate(R.layout.item_ll_tagged_filter_person, parent, false);
                } else if (item instanceof TaggedImageCategory) {
                    TaggedImageCategory category = (TaggedImageCategory) item;
                    llTaggedImageFilterItem = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
                } else if (item instanceof String) {
                    llTaggedImageFilterItem = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
                }
                ((TextView) llTaggedImageFilterItem.findViewById(R.id.tvDisplayName)).setText(item.toString());

                viewsCache.put(item.getClass().getSimpleName() + "_" + item.toString(), llTaggedImageFilterItem);
            }
            return llTaggedImageFilterItem;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * performFiltering runs on the Filter's worker thread and reads only
         * allItemsWithoutFilter. publishResults runs on the UI thread and replaces items. Matching
         * is a case-insensitive substring test on toString, so "ban" matches both Banana and
         * Urban.
         */
        public class TaggedImageFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                log("performFiltering : " + charSequence + " , ");

                FilterResults results = new FilterResults();

                if (TextUtils.isEmpty(charSequence)) {
                    // Empty query shows every item
                    results.values = new ArrayList<>(allItemsWithoutFilter);
                    // The empty-query result is a new list, so publishResults clearing items never
                    // empties allItemsWithoutFilter.
                    results.count = allItemsWithoutFilter.size();
                } else {
                    String text = charSequence.toString().toLowerCase();
                    ArrayList<Object> objects = new ArrayList<>();
                    for (Object baseModalClass : allItemsWithoutFilter) {
                        if (baseModalClass.toString().toLowerCase().contains(text)) {
                            objects.add(baseModalClass);
                        }
                    }

                    results.values = objects;
                    results.count = objects.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                log("publishResults : " + charSequence + " , " + filterResults);
                items.clear();
                // With no matches items stays empty, and the dropdown is still notified so it
                // shows nothing.
                if (filterResults.count != 0) {
                    items.addAll((List<Object>) filterResults.values);
                }
                notifyDataSetChanged();
            }
        }
    }

}
