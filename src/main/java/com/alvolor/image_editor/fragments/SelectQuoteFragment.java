/*
 * Shows a full-screen, title-less dialog where the user picks a quote: a spinner of quote
 * categories drives a grid of that category's quotes, and tapping a quote hands it to the parent
 * listener and closes the dialog. On creation it binds the category list from QuotesManager to the
 * spinner and selects the default category, or else the first one. It then asks the manager for
 * the latest categories; the refresh button repeats that request and bypasses the cache. The
 * spinner and grid adapters wrap the fields quoteCategories and quoteItems directly, so both lists
 * are changed in place and the matching adapter is then notified.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.image_editor.controllers.QuotesManager;
import com.alvolor.image_editor.models.QuoteCategory;
import com.alvolor.image_editor.models.QuoteItem;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

public class SelectQuoteFragment extends FbbDialogFragment {

    /**
     * COMPONENTS
     */
    GridView gvItems;
    Spinner spSelectedQuoteCategory;
    ProgressBar pbLoading;
    View imgRefreshButton;


    /**
     * DATA
     */
    QuotesManager quotesManager;
    ArrayList<QuoteCategory> quoteCategories;
    ArrayList<QuoteItem> quoteItems;
    QuoteItemAdapter quoteItemAdapter;
    ArrayAdapter<QuoteCategory> quoteCategoriesArrayAdapter;
    /**
     * Read by the drop-down row builder to highlight the current category, and assigned only in
     * setSelectedQuoteCategory.
     */
    QuoteCategory selectedQuoteCategory; // will be null initially
    /**
     * Matched against the category list with indexOf, which uses equals, when the dialog is first
     * built.
     */
    QuoteCategory defaultSelectedQuoteCategory; // can be null

    /**
     * LISTENER
     */
    SelectQuoteFragmentListener parentListener;


    /**
     * Host callbacks; onQuoteSelected receives the tapped grid item just before the dialog
     * dismisses itself.
     */
    public interface SelectQuoteFragmentListener {
        void onQuoteSelected(QuoteItem quoteItem);
        void onQuoteCancelled();
    }

    /**
     * CONSTRUCTORS
     */
    public static SelectQuoteFragment newInstance(QuoteCategory defaultQuoteCategory, SelectQuoteFragmentListener parentListener) {
        SelectQuoteFragment fragment = new SelectQuoteFragment();
        // A null default is accepted; initialize then finds no index for it and falls back to the
        // first category.
        fragment.defaultSelectedQuoteCategory = defaultQuoteCategory;
        fragment.parentListener = parentListener;
        return fragment;
    }



    /**
     * Create Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested here, before any content is attached to the
        // dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    /**
     * Start Dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window is stretched to fill the screen once the dialog has started and its
            // window exists.
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Create View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initialize looks up views in rootView, so the layout must be inflated first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_quote, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The grid must be built before any category is selected, because setSelectedQuoteCategory
        // writes into quoteItems and quoteItemAdapter, which initializeMemeGridView creates.
        initializeVariables();  // first initialize variables

        // Initialize the spinner
        initializeQuoteCategoriesSpinner();

        // Initialize grid view
        initializeMemeGridView();

        // Example: if the default equals the third category, index 2 is selected; if it is absent
        // (-1) and the list is non-empty, index 0 is selected; with an empty list nothing is
        // selected.
        int indexOfSelectedQuoteCategory = quoteCategories.indexOf(defaultSelectedQuoteCategory);
        if (indexOfSelectedQuoteCategory != -1) {
            spSelectedQuoteCategory.setSelection(indexOfSelectedQuoteCategory);
        }
        else if (quoteCategories.size() > 0) {
            spSelectedQuoteCategory.setSelection(0);
        }

        // false lets the manager use cached data; only the refresh button passes true.
        loadQuoteDataFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        this.quotesManager = QuotesManager.getInstance(getActivity());

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // Starting state: spinner hidden, refresh button shown. Every load swaps the two while its
        // request is running.
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setVisibility(View.VISIBLE);

        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadQuoteDataFromServerAndShow(true);
            }
        });

    }



    protected void loadQuoteDataFromServerAndShow(boolean ignoreCachedData) {
        // The refresh button stays hidden until the request reports success or error, so it cannot
        // be tapped during a load.
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);

        // On success the adapter is always notified and the grid is reloaded from the currently
        // selected category.
        this.quotesManager.getLatestQuoteCategoriesFromServerIfRequired(ignoreCachedData, new QuotesManager.GetAllQuoteCategoriesListener() {
            @Override
            public void onGetAllQuoteCategoriesSuccessful(final ArrayList<QuoteCategory> quoteCategoriesCache) {
                // View work is posted to the UI thread with runOnUiThread, and it is skipped
                // completely once the activity has finished.
                if (!isActivityFinished()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbLoading.setVisibility(View.GONE);
                            imgRefreshButton.setVisibility(View.VISIBLE);

                            log("loadQuoteDataFromServerAndShow Successful (" + quoteCategoriesCache + ") : " + quoteCategoriesCache + " : " + quoteCategoriesCache.size());
                            // The list passed to this callback is only logged; the spinner adapter
                            // is notified and the grid is rebuilt from the quoteCategories field.
                            quoteCategoriesArrayAdapter.notifyDataSetChanged();
                            // The position is checked against the current list size. A spinner
                            // with no selection reports -1, and a position of 4 with only 3
                            // categories is out of range; both cases skip the grid refresh.
                            int selectedPosition = spSelectedQuoteCategory.getSelectedItemPosition();
                            if (selectedPosition >= 0 && selectedPosition < quoteCategories.size()) {
                                setSelectedQuoteCategory(quoteCategories.get(selectedPosition));
                            }
                        }
                    });
                }
            }

            @Override
            public void onGetAllQuoteCategoriesError(String error) {
                log("loadQuoteDataFromServerAndShow Error : " + error);
                // On error only the loading indicators are restored; the spinner and the grid keep
                // their current content.
                if (!isActivityFinished()) {

                    pbLoading.setVisibility(View.GONE);
                    imgRefreshButton.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * Initialize Spinner
     */
    protected void initializeQuoteCategoriesSpinner() {
        spSelectedQuoteCategory = (Spinner) rootView.findViewById(R.id.spSelectedQuoteCategory);
        // The spinner adapter wraps this same list object, so later changes to it appear after
        // notifyDataSetChanged.
        quoteCategories =  quotesManager.getQuoteCategories();

        // Resource id 0 is passed because both view methods are overridden and inflate
        // item_quote_category themselves.
        quoteCategoriesArrayAdapter = new ArrayAdapter<QuoteCategory>(getActivity(), 0, quoteCategories) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Inflate the selected layout
                QuoteCategory quoteCategory = quoteCategories.get(position);
                View view =  getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);
                TextView tvDisplayName = ((TextView)view.findViewById(R.id.textView));
                // Drop-down rows add the item count. For example, a category named X with 12 items
                // shows "X ( 12 )".
                tvDisplayName.setText(quoteCategory.getDisplayName() + " ( " + quoteCategory.getNumberOfItems()  + " )");

                // Only the row equal to the currently selected category gets the overlay color;
                // every other row keeps the layout's background.
                if (selectedQuoteCategory != null && selectedQuoteCategory.equals(quoteCategory)) {
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }
                return view;
            }

            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                QuoteCategory quoteCategory = quoteCategories.get(position);
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_quote_category, parent, false);
                TextView tvDisplayName = ((TextView)view.findViewById(R.id.textView));
                // The closed spinner shows only the name, without the count.
                tvDisplayName.setText(quoteCategory.getDisplayName());
                return view;
            }
        };

        spSelectedQuoteCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Runs for user picks and for programmatic setSelection calls, and each run
                // refills the grid.
                setSelectedQuoteCategory(quoteCategories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spSelectedQuoteCategory.setAdapter(quoteCategoriesArrayAdapter);
    }


    /**
     * Requires initializeMemeGridView to have run, because it uses quoteItems and
     * quoteItemAdapter.
     */
    public void setSelectedQuoteCategory(QuoteCategory quoteCategory) {
        this.selectedQuoteCategory = quoteCategory;
        // The list is cleared and refilled rather than replaced, because the grid adapter holds
        // this exact list object.
        quoteItems.clear();
        quoteItems.addAll(quoteCategory.getQuoteItems());
        quoteItemAdapter.notifyDataSetChanged();
    }


    /**
     * Initialize Grid View
     */
    private void initializeMemeGridView() {
        gvItems= (GridView) rootView.findViewById(R.id.gvItems);
        // This list is shared with the adapter and is only changed in place by
        // setSelectedQuoteCategory.
        quoteItems = new ArrayList<>();
        quoteItemAdapter = new QuoteItemAdapter(getActivity(), quoteItems);
        gvItems.setAdapter(quoteItemAdapter);

        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called before dismiss, so the host receives the quote while the
                // dialog is still attached.
                parentListener.onQuoteSelected((QuoteItem) quoteItemAdapter.getItem(position));
                dismiss();
            }
        });

    }


    /**
     * Shows each quote's Unicode text in a grid cell, using the default custom font for Hindi. It
     * reads the shared list on each call, so the count follows its current size.
     */
    static class QuoteItemAdapter extends BaseAdapter {
        Context context;
        ArrayList<QuoteItem> items;

        /** Layout Inflater and Custom Font */
        LayoutInflater layoutInflater;
        CustomFont customFont;

        public QuoteItemAdapter(Context context, ArrayList<QuoteItem> items) {
            this.context = context;
            this.items = items;

            layoutInflater = LayoutInflater.from(context);
            // The font is looked up once per adapter and reused for every cell.
            customFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.HINDI).getDefaultCustomFont();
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
            // Every item reports id 0; the click handler identifies a quote by its position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            QuoteItem quoteItem = (QuoteItem) getItem(position);
            // Each call inflates a new cell; the recycled view argument is not reused.
            View viewToReturn = layoutInflater.inflate(R.layout.item_tv_select_quote, viewGroup, false);
            ((TextView)viewToReturn.findViewById(R.id.textView)).setTypeface(customFont.getTypeface(context));
            ((TextView)viewToReturn.findViewById(R.id.textView)).setText(quoteItem.getTextContentInUnicode());

            return viewToReturn;
        }
    }




}
