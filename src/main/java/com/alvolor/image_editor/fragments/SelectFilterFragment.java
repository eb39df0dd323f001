/*
 * Shows a full-screen dialog where the user edits trending-works filters: hashtags, a date range,
 * a sort order and a verified-posts flag. newInstance stores the starting values and the listener,
 * and onCreateView builds the widgets through initialize and selects those values. The two radio
 * groups write the user's choice back into the selected* fields as it changes. Hashtags live as
 * tokens in the completion view, and the checkbox is read only when OK is pressed. OK passes
 * everything to the listener in one call; Cancel only tells the listener. Suggestions come from a
 * filterable adapter over every hashtag HashtagManager knows.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.image_editor.controllers.HashtagManager;
import com.alvolor.image_editor.controllers.TrendingWorksManager;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.image_editor.widgets.HashtagCompletionView;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.tokenautocomplete.TokenCompleteTextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectFilterFragment extends FbbDialogFragment {

    SelectFiltersFragmentListener parentListener;

    View llOkButton;
    View llCancelButton;

    HashtagCompletionView hashtagCompletionView;
    HashtagManager hashtagManager;
    HashtagFilterAdapter hashtagFilterAdapter;
    SegmentedGroup sgDateRange;
    ArrayList<Hashtag> selectedHashtags;
    TrendingWorksManager.FilterDateRange selectedFilterDateRange;

    SegmentedGroup sgOrderBy;
    TrendingWorksManager.OrderByType  selectedOrderByType;

    CheckBox chkShowOnlyVerifiedPosts;
    boolean selectedShowOnlyVerifiedPosts;

    /**
     * The hashtags are copied into a fresh list, so later changes to the caller's list do not
     * reach the dialog; a null list throws NullPointerException from addAll. filterDateRange and
     * orderByType must not be null, because the init methods call toString on them.
     */
    public static SelectFilterFragment newInstance(ArrayList<Hashtag> selectedHashtags, TrendingWorksManager.FilterDateRange filterDateRange, TrendingWorksManager.OrderByType orderByType, boolean showOnlyVerifiedPosts, SelectFiltersFragmentListener listener) {
        SelectFilterFragment selectFilterFragment = new SelectFilterFragment();
        selectFilterFragment.parentListener = listener;
        selectFilterFragment.selectedFilterDateRange = filterDateRange;
        selectFilterFragment.selectedOrderByType = orderByType;
        selectFilterFragment.selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;
        selectFilterFragment.selectedHashtags = new ArrayList<Hashtag>();
        selectFilterFragment.selectedHashtags.addAll(selectedHashtags);
        return selectFilterFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The given inflater and container are not used: the layout is inflated from the activity
        // with no parent.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_filter, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Order matters: initializeVariables must run first, because initializeHashtagCompletionView
     * reads hashtagManager to build the suggestion adapter.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeSortByArea();
        initializeAdvancedFiltersArea();
        initializeFilterDateRangeArea();
        initializeHashtagCompletionView();
    }

    @Override
    protected void initializeVariables() {
        hashtagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initializeHashtagCompletionView() {
        hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
        // No hashtag can be added twice, suggestions appear after one typed character, and tapping
        // a token removes it.
        hashtagCompletionView.allowDuplicates(false);
        hashtagCompletionView.setThreshold(1);
        hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
        hashtagCompletionView.setAdapter(hashtagFilterAdapter);

        hashtagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search key only hides the keyboard; returning true consumes the action,
                    // and no filtering happens here.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hashtagCompletionView.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Shows each hashtag passed to newInstance as a token, so the dialog opens with the
        // current selection.
        if (selectedHashtags.size() > 0) {
            for (Hashtag hashtag: selectedHashtags) {
                hashtagCompletionView.addObject(hashtag);
            }
        }

    }

    protected void initializeFilterDateRangeArea() {

        sgDateRange = (SegmentedGroup)rootView.findViewById(R.id.sgDateRange);
        sgDateRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // The guard skips id -1, which clearCheck reports, so selectedFilterDateRange
                // keeps its value until a real button is checked.
                if (id > -1) {

                    RadioButton rb = (RadioButton)radioGroup.findViewById(id);
                    if (null != rb) {
                        // Each radio button's tag holds the string that FilterDateRange.from turns
                        // back into the enum value.
                        String dateRangeStr = rb.getTag().toString();
                        selectedFilterDateRange = TrendingWorksManager.FilterDateRange.from(dateRangeStr);
                    }
                }
            }
        });
        // The listener is attached before these calls, so setChecked below runs it and sets
        // selectedFilterDateRange again from the button's tag.
        sgDateRange.clearCheck();

        // Finds the button by matching its tag to the enum's toString. If no button has that tag,
        // rb is null and setChecked throws.
        RadioButton rb = (RadioButton)sgDateRange.findViewWithTag(selectedFilterDateRange.toString());
        rb.setChecked(true);

    }

    /**
     * Works like the date-range area: the tag of the checked button is turned back into an
     * OrderByType and stored in selectedOrderByType.
     */
    protected void initializeSortByArea() {

        sgOrderBy = (SegmentedGroup)rootView.findViewById(R.id.sgOrderBy);
        sgOrderBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id > -1) {

                    RadioButton rb = (RadioButton)radioGroup.findViewById(id);
                    if (null != rb) {
                        String orderByTypeStr = rb.getTag().toString();
                        selectedOrderByType = TrendingWorksManager.OrderByType.from(orderByTypeStr);
                    }
                }
            }
        });
        sgOrderBy.clearCheck();

        // The button whose tag equals selectedOrderByType.toString() must exist in sgOrderBy, or
        // this throws.
        RadioButton rb = (RadioButton)sgOrderBy.findViewWithTag(selectedOrderByType.toString());
        rb.setChecked(true);

    }

    protected void initializeAdvancedFiltersArea() {

        chkShowOnlyVerifiedPosts = (CheckBox)rootView.findViewById(R.id.chkShowOnlyVerifiedPosts);
        // Only the initial state is set here; the checkbox's live state is read in
        // returnValueToParent, and selectedShowOnlyVerifiedPosts is not updated.
        chkShowOnlyVerifiedPosts.setChecked(selectedShowOnlyVerifiedPosts);
    }

    @Override
    protected void initializeButtons() {
        llOkButton = rootView.findViewById(R.id.llOkButton);
        llCancelButton = rootView.findViewById(R.id.llCancelButton);

        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes only if returnValueToParent returns true, which it currently
                // always does.
                boolean result = returnValueToParent();
                if (result) {
                    dismiss();
                }
            }
        });

        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onFilterDialogCancelClicked();
                dismiss();
            }
        });
    }

    protected boolean returnValueToParent() {
        // Sends the current tokens in the completion view, not the selectedHashtags list given to
        // newInstance.
        List<Hashtag> hashtags = hashtagCompletionView.getObjects();

        parentListener.onFilterDialogOkClicked((ArrayList<Hashtag>)hashtags, selectedFilterDateRange, selectedOrderByType, chkShowOnlyVerifiedPosts.isChecked());
        return true;
    }


    /**
     * items holds the suggestions now shown, and allItemsWithoutFilter keeps the full list every
     * query searches. Both are copies of the list passed in.
     */
    class HashtagFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Hashtag> items;
        ArrayList<Hashtag> allItemsWithoutFilter;
        HashtagFilter filter;
        LayoutInflater inflater;
        /**
         * Row views are cached by key, class simple name + "_" + toString(), and are never
         * evicted.
         */
        HashMap<String, View> viewsCache;

        public HashtagFilterAdapter(ArrayList<Hashtag> hashtags) {

            items = new ArrayList<Hashtag>();
            items.addAll(hashtags);

            allItemsWithoutFilter = new ArrayList<Hashtag>();
            allItemsWithoutFilter.addAll(hashtags);

            filter = new HashtagFilter();

            inflater = getActivity().getLayoutInflater();
            viewsCache = new HashMap<String, View>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View viewToReturn = null;

            Object object = getItem(i);

            // The recycled view argument is ignored. A row is inflated once per distinct key and
            // then reused from viewsCache. For example, a Hashtag whose toString is "cat" is
            // stored under "Hashtag_cat".
            if (viewsCache.containsKey(object.getClass().getSimpleName() + "_" + object.toString())) {
                viewToReturn = viewsCache.get(object.getClass().getSimpleName() + "_" + object.toString());
            } else {
                View rowView = inflater.inflate(R.layout.item_hashtag_filter, viewGroup, false);

                TextView tvDisplayName = (TextView)rowView.findViewById(R.id.tvDisplayName);
                tvDisplayName.setText(object.toString());
                viewsCache.put(object.getClass().getSimpleName() + "_" + object.toString(), rowView);
                viewToReturn = rowView;
            }

            return viewToReturn;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();
                if (!TextUtils.isEmpty(charSequence)) {
                    // Only the query is lower-cased; getName() is compared as it stands.
                    String query = charSequence.toString().toLowerCase();

                    ArrayList<Hashtag> filteredList = new ArrayList<Hashtag>();
                    // The count is checked after each match is added, so the loop stops on the
                    // eleventh match. With 15 matching hashtags, the 11th makes numberOfResult 11
                    // > 10, so 11 suggestions are returned.
                    int maxNumberOfResult = 10;
                    int numberOfResult = 0;
                    for (Hashtag hashtag : allItemsWithoutFilter) {
                        if (hashtag.getName().contains(query)) {
                            filteredList.add(hashtag);

                            numberOfResult += 1;

                            if(numberOfResult > maxNumberOfResult) {
                                break;
                            }

                        }
                    }

                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                } else {

                    filterResults.values = items;
                    filterResults.count = items.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                log("publishResults : " + charSequence + " , " + filterResults);


                // items is cleared first, so a result with count 0 leaves the adapter empty.
                items.clear();
                if (filterResults.count != 0) {

                    items.addAll((List<Hashtag>)filterResults.values);

                }

                // Tells the dropdown to redraw with the new items.
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Lets the host receive the chosen filters when OK is pressed, or learn that the dialog was
     * cancelled.
     */
    public interface SelectFiltersFragmentListener {
        public void onFilterDialogOkClicked(ArrayList<Hashtag> selectedHashtags, TrendingWorksManager.FilterDateRange selectedFilterDateRange, TrendingWorksManager.OrderByType selectedOrderByType, boolean selectedShowOnlyVerifiedPosts);
        public void onFilterDialogCancelClicked();
    }

}
