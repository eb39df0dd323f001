/*
 * Shows a full-screen dialog without a title where the user edits a list of hashtags, a caption
 * and the caption's language, then reports the result to a listener given at creation. newInstance
 * stores the starting values in fields, and initialize builds the views from them in a fixed
 * order: the hashtag manager comes first because the hashtag adapter reads from it, and the
 * caption field comes before the language spinner because choosing a language reconfigures that
 * field. Choosing Hindi attaches the shared LocaleTransliterator to the caption field, and
 * choosing English detaches it. The OK button passes the tokens, caption and language to the
 * listener only when at least one hashtag is present.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.HashtagManager;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.LocaleTransliterator;
import com.alvolor.image_editor.widgets.HashtagCompletionView;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Inputs live in plain fields set by newInstance rather than in fragment arguments.
 * selectedCustomFontLanguage is rewritten on every language change, so at OK time it holds the
 * latest choice.
 */
public class AddOrEditTrendingInfoFragment extends FbbDialogFragment {

    String caption;
    CustomFontLanguage selectedCustomFontLanguage;
    /**
     * A private copy of the hashtags given to newInstance, turned into tokens when the completion
     * view is built.
     */
    ArrayList<Hashtag> selectedHashtags;

    LinearLayout llTransliterationSuggestions;
    HashtagCompletionView hashtagCompletionView;
    EditText etTextContent;
    Spinner spLanguage;
    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;
    /**
     * Receives callbacks from LocaleTransliterator while Hindi is selected; each callback here
     * only logs.
     */
    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;


    View llOkButton, llCancelButton;


    AddOrEditTrendingInfoFragmentListener parentListener;
    HashtagFilterAdapter hashtagFilterAdapter;
    HashtagManager hashtagManager;


    /**
     * The hashtag list is copied into a new list, so later changes to the caller's list do not
     * reach the dialog, and a null list throws NullPointerException at addAll. userText may be
     * null, because initialize shows a null caption as empty text.
     */
    public static AddOrEditTrendingInfoFragment newInstance(ArrayList<Hashtag> selectedHashtags, String userText, CustomFontLanguage customFontLanguage, AddOrEditTrendingInfoFragmentListener parentListener) {
        AddOrEditTrendingInfoFragment fragment = new AddOrEditTrendingInfoFragment();
        fragment.parentListener = parentListener;
        fragment.caption = userText;
        fragment.selectedCustomFontLanguage = customFontLanguage;
        fragment.selectedHashtags = new ArrayList<>();
        fragment.selectedHashtags.addAll(selectedHashtags);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested on the superclass's dialog before any content is set
        // on it, since Android accepts window features only before that point.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater and no parent rather than the given inflater and
        // container; the window's size is set separately in onStart.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the window is
        // stretched to fill the screen only when a dialog exists.
        if (dialog != null) {
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup viewGroup) {
        rootView = inflater.inflate(R.layout.fragment_add_or_edit_trending_info, viewGroup, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters here: variables first because the hashtag adapter needs hashtagManager,
        // and the text area before the language area because setSelectedLanguage touches
        // etTextContent and llTransliterationSuggestions.
        initializeVariables();
        initializeButtons();
        initializeHashtagCompletionView();
        initializeTextContentArea();
        initializeLanguageArea();
        setSelectedLanguage(selectedCustomFontLanguage);
        // Moves the spinner to the adapter position of the current language, looked up with
        // ArrayAdapter.getPosition.
        spLanguage.setSelection(customFontLanguageArrayAdapter.getPosition(selectedCustomFontLanguage));

        // A missing caption is shown as empty text
        String initialUserCaption = caption;
        if (caption == null) {
            initialUserCaption = "";
        }
        etTextContent.setText(initialUserCaption);
    }

    @Override
    protected void initializeVariables() {
        // The shared manager whose getAllHashtags feeds the suggestion adapter.
        hashtagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initializeLanguageArea() {
        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);
        // Every value from CustomFontLanguage.getValuesAsList is shown through its toString in the
        // platform's one-line list item.
        customFontLanguageArrayAdapter = new ArrayAdapter<CustomFontLanguage>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, CustomFontLanguage.getValuesAsList());
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each user pick goes through setSelectedLanguage, which also reconfigures the
                // caption field.
                CustomFontLanguage customFontLanguage = (CustomFontLanguage) spLanguage.getAdapter().getItem(position);
                setSelectedLanguage(customFontLanguage);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Setting the adapter can fire onItemSelected later for the selected position, so
        // initialize moves the selection to the language it chooses.
        spLanguage.setAdapter(customFontLanguageArrayAdapter);
        setDefaultLanguage();
    }

    private void setDefaultLanguage() {
        setSelectedLanguage(CustomFontLanguage.HINDI);
    }

    /**
     * Single path for a language change: it stores the language, then updates the caption field's
     * hint, input type and transliteration to match.
     */
    private void setSelectedLanguage(CustomFontLanguage customFontLanguage) {
        log("setSelectedLanguage : " + customFontLanguage);
        selectedCustomFontLanguage = customFontLanguage;
        setEtTextContentType();
    }


    protected void initializeTextContentArea() {
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);
        llTransliterationSuggestions = (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(String queryText) {
                log("onStartTransliterate : " + queryText);
            }

            @Override
            public void onTransliterateError(String queryText, String errorMessage) {
                log("onTransliterateError : " + queryText + " , " + errorMessage);
            }

            @Override
            public void onTransliterateSuccessful(String queryText, String newWord, ArrayList<String> suggestedWords) {
                log("onTransliterateSuccessful : " + queryText + "," + newWord);
            }
        };
    }

    private void setEtTextContentType() {

        log("setEtTextContentType : " + selectedCustomFontLanguage);
        // The caret position is read before the hint and input type change and restored at the
        // end, so switching language leaves the caret where it was.
        int initialCursorPosition = etTextContent.getSelectionStart();

        etTextContent.setHint("Type " + selectedCustomFontLanguage.getPlusEnglishCallingName(getActivity()) + " Here");
        // Only ENGLISH and HINDI change input handling; any other language gets only the new hint.
        switch (selectedCustomFontLanguage) {
            case ENGLISH:
                // The transliterator is a shared instance, so English stops its listening before
                // plain multi-line text input is set.
                LocaleTransliterator.getSharedInstance(getActivity()).stopListening();
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case HINDI:
                etTextContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Hindi attaches the transliterator to the caption field, together with the
                // suggestions row and this dialog's listener and locale. It then calls
                // doTransliterateRequestIfRequired with the selected language.
                LocaleTransliterator.getSharedInstance(getActivity()).startListening(etTextContent, llTransliterationSuggestions, localeTransliteratorListener, CustomFontLanguage.getLocaleLanguage());
                LocaleTransliterator.getSharedInstance(getActivity()).doTransliterateRequestIfRequired(selectedCustomFontLanguage);
                break;
            default:
                break;
        }
        etTextContent.setSelection(initialCursorPosition);
    }

    private void setDefaultTextContent() {
        etTextContent.setText("");
    }

    protected void initializeHashtagCompletionView() {
        hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
        // Duplicate tokens are refused, suggestions appear after one typed character, and hashtags
        // outside the known list may be created.
        hashtagCompletionView.allowDuplicates(false);
        hashtagCompletionView.setThreshold(1);
        hashtagCompletionView.setAllowCreateHashtags(true);
        // Comma, semicolon and space end a token; performFiltering strips these same characters
        // when it builds a new hashtag from typed text.
        hashtagCompletionView.setSplitChar(new char[]{',', ';', ' '});
        hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // The adapter copies the manager's hashtags at this moment, so the suggestions do not
        // include hashtags the manager gains later while this view exists.
        hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
        hashtagCompletionView.setAdapter(hashtagFilterAdapter);
        hashtagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, and the action is consumed. Other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hashtagCompletionView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Restores the hashtags handed to newInstance as tokens, so editing starts from the
        // previous selection.
        if (selectedHashtags.size() > 0) {
            for (Hashtag selectedHashtag : selectedHashtags) {
                hashtagCompletionView.addObject(selectedHashtag);
            }
        }

    }

    @Override
    protected void initializeButtons() {
        llOkButton = rootView.findViewById(R.id.llOkButton);
        llCancelButton = rootView.findViewById(R.id.llCancelButton);

        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes only when returnValueToParent accepted the data; otherwise it
                // stays open with the toast shown.
                boolean isDataValid = returnValueToParent();
                if (isDataValid) {
                    dismiss();
                }
            }
        });

        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told about the cancel before the dialog is dismissed.
                parentListener.onTrendingInfoCancelClicked();
                dismiss();
            }
        });
    }


    /**
     * Returns false and shows a toast when there are no tokens. Otherwise it hands the tokens, the
     * caption text and the current language to the listener and returns true.
     */
    protected boolean returnValueToParent() {
        List<Hashtag> tempUserHashTags = hashtagCompletionView.getObjects();
        String tempEnglishCaption = etTextContent.getText().toString();
        boolean isDataValid;
        if (tempUserHashTags.size() == 0) {
            isDataValid = false;
            FbbUtils.showShortToast(getActivity(), "At least 1 tag is required");
        } else {
            // The caption goes out exactly as typed, including empty text; the language is
            // whichever was set last.
            parentListener.onTrendingInfoOkClicked((ArrayList<Hashtag>) tempUserHashTags, tempEnglishCaption, selectedCustomFontLanguage);
            isDataValid = true;
        }
        return isDataValid;
    }


    /**
     * items is the list currently shown, and allItemsWithoutFilter is the full list captured at
     * construction; filtering always searches the full list and rewrites only items.
     */
    class HashtagFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Hashtag> items;
        ArrayList<Hashtag> allItemsWithoutFilter;
        HashtagFilter filter;
        LayoutInflater inflater;
        /**
         * Row views keyed by item class name and text, kept for the adapter's lifetime.
         */
        HashMap<String, View> viewsCache;

        public HashtagFilterAdapter(ArrayList<Hashtag> items) {
            this.items = new ArrayList<>();
            this.items.addAll(items);
            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(items);
            this.filter = new HashtagFilter();
            inflater = getActivity().getLayoutInflater();
            viewsCache = new HashMap<>();

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        /**
         * Ignores convertView and keeps one row view per key built from the item's class simple
         * name, an underscore and its toString, such as Hashtag_ followed by the text. On a cache
         * hit the same view instance comes back with its text already set.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            View vi = null;
            Object object = getItem(index);
            if (viewsCache.containsKey(object.getClass().getSimpleName() + "_" + object.toString())) {
                vi = viewsCache.get(object.getClass().getSimpleName() + "_" + object.toString());
            } else {
                vi = inflater.inflate(R.layout.item_hashtag_filter, viewGroup, false);
                TextView tvDisplayName = (TextView) vi.findViewById(R.id.tvDisplayName);
                tvDisplayName.setText(object.toString());
                viewsCache.put(object.getClass().getSimpleName() + "_" + object.toString(), vi);
            }
            return vi;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                log("performFiltering : " + constraint + " , ");
                FilterResults results = new FilterResults();
                ArrayList<Hashtag> filterResultsData;
                if (TextUtils.isEmpty(constraint)) {
                    // A copy, since publishResults clears items before adding the results
                    filterResultsData = new ArrayList<>(items);
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                } else {
                    // The query is lowercased and matched as a substring of each name in the full
                    // list, so typing "ar" keeps every name containing "ar".
                    constraint = constraint.toString().toLowerCase();
                    filterResultsData = new ArrayList<>();
                    for (Hashtag hashtag : allItemsWithoutFilter) {
                        if (hashtag.getName().contains(constraint)) {
                            filterResultsData.add(hashtag);
                        }
                    }

                    // Only queries of two or more characters add a typed entry. For example, "Love
                    // Art" is lowercased to "love art" and stripped to "loveart"; if no match
                    // equals that name ignoring case, a new hashtag "loveart" is appended. A
                    // one-letter query shows matches only.
                    if (constraint.length() >= 2) {
                        // Show the default/constraint value also if it's different from any of the filtered values
                        String text = constraint.toString();
                        text = text.replace(",", "");
                        text = text.replace(";", "");
                        text = text.replace(" ", "");


                        boolean defaultObjectNotEqualsAnyFilteredValues = true;
                        if (filterResultsData.size() != 0) {
                            for (Hashtag filteredHashtag : filterResultsData) {
                                if (filteredHashtag.getName().equalsIgnoreCase(text)) {
                                    defaultObjectNotEqualsAnyFilteredValues = false;
                                    break;
                                }
                            }
                        }
                        if (defaultObjectNotEqualsAnyFilteredValues) {
                            log(" defaultObject : " + text);
                            // The extra entry is a new Hashtag built from the stripped text with
                            // true as its second argument, placed after all matches.
                            Hashtag defaultObject = new Hashtag(text, true);
                            filterResultsData.add(defaultObject);
                        }
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();

                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);
                // Empties the shown list and refills it from the results; when the count is zero
                // the list stays empty before the redraw.
                items.clear();
                if (results.count != 0) {
                    items.addAll((ArrayList<Hashtag>) results.values);
                }

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Implemented by the host. OK delivers the tokens, caption and language, and Cancel delivers
     * nothing.
     */
    public interface AddOrEditTrendingInfoFragmentListener {
        void onTrendingInfoOkClicked(ArrayList<Hashtag> userHashTags, String caption, CustomFontLanguage englishCaptionCustomTypeFace);

        void onTrendingInfoCancelClicked();
    }


}
