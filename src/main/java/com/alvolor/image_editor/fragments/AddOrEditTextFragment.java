/*
 * Provides a panel for typing a text layer's content and choosing its language and font, and
 * reports the outcome to a parent listener. A host calls setMode with INSERT or UPDATE, which
 * resets the panel's views; the header Done button, the insert/update/cancel buttons and the back
 * key then end the session through doInsert, doUpdate, doDelete or doCancel. Each of these calls a
 * specific listener method, then onAddOrEditTextFragmentAlways, and sets mode back to NONE.
 * Choosing a language switches the EditText's input type and attaches or detaches the shared
 * LocaleTransliterator, which shows suggestions in a separate strip. A font chosen in the font
 * dialog is held until the next insert or update applies it.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.QuotesManager;
import com.alvolor.image_editor.editor.TextLayer;
import com.alvolor.image_editor.models.QuoteItem;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.image_editor.utils.LocaleTransliterator;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

public class AddOrEditTextFragment extends FbbFragment {

    public static final String DEFAULT_TEXT_CONTENT = "";
    public static final int DEFAULT_TEXT_SIZE = 44;
    /**
     * Font picked in the font-family dialog and not yet applied; doInsert and doUpdate use it and
     * then reset it to null, so a pick never carries over to the next session.
     */
    CustomFont selectedCustomFontToUse;
    /**
     * Static, so one open font dialog is shared by every instance; it is non-null while a dialog
     * opened here is awaiting a choice, which stops a second one from opening.
     */
    static SelectFontFamilyFragment selectFontFamilyFragment;

    /**
     * INSERT and UPDATE mean an edit session is open; NONE means the panel is idle and leaves the
     * back key to other handlers.
     */
    public enum Mode {
        INSERT, UPDATE, NONE
    }

    Mode mode;

    private TextLayer selectedTextLayer;
    TextView tvHeaderDisplayName;
    private View imgBackButton, imgDoneButton;
    private View llInsertButton, llUpdateButton, llDeleteButton;
    private View llCancelButton;
    private View llChooseTextFromQuotes, llChooseFontFamily;
    public EditText etTextContent;
    Spinner spLanguage;
    CustomFontLanguage selectedCustomFontLanguage;

    View llTransliterationOptions, llMoveCursorToLeftButton, llMoveCursorToRightButton;
    CheckBox chkEnableTransliteration;
    /**
     * Starts true to match the checkbox, which is checked during setup.
     */
    protected boolean isTransliterationEnabled = true;
    LocaleTransliterator.LocaleTransliteratorListener localeTransliteratorListener;
    LinearLayout llTransliterationSuggestions;
    ArrayAdapter<CustomFontLanguage> customFontLanguageArrayAdapter;

    /**
     * Each ending of a session calls one of the first four methods and then
     * onAddOrEditTextFragmentAlways, in that order.
     */
    public interface AddOrEditTextFragmentListener {
        void onAddOrEditTextFragmentInserted(String textContent, CustomFontLanguage selectedCustomFontLanguage);

        void onAddOrEditTextFragmentUpdated(TextLayer textLayer);

        void onAddOrEditTextFragmentDeleted(TextLayer textLayer);

        void onAddOrEditTextFragmentCancelled();

        void onAddOrEditTextFragmentAlways();
    }

    /**
     * Supplied only through setMode; every button action calls it directly, so setMode must run
     * before any of them.
     */
    AddOrEditTextFragmentListener parentListener;


    public AddOrEditTextFragment() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_text, container, false);
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    /**
     * Order matters: buttons and the text area are set up before the language area because
     * choosing the default language runs setEtTextContentType, which uses the quotes button, the
     * transliteration options and the EditText.
     */
    @Override
    protected void initializeVariables() {
        mode = Mode.NONE;

        initializeTextViews();
        initializeButtons();

        initializeTextContentArea();
        initializeLanguageArea();
    }

    @Override
    protected void initializeTextViews() {
        tvHeaderDisplayName = rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    /**
     * Builds the language spinner from CustomFontLanguage.getValuesAsList; spinner selections pass
     * through setSelectedLanguage, and the device-locale language is applied straight away so the
     * EditText is configured before any selection event arrives.
     */
    protected void initializeLanguageArea() {
        spLanguage = rootView.findViewById(R.id.spLanguage);
        customFontLanguageArrayAdapter = new ArrayAdapter<CustomFontLanguage>(getActivity(),
                R.layout.item_custom_font_language, R.id.textView,
                CustomFontLanguage.getValuesAsList());
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the language at position i from the adapter rather than the list, so the
                // item is the one the spinner actually shows.
                final CustomFontLanguage selectedItem = ((CustomFontLanguage) spLanguage
                        .getAdapter().getItem(i));
                setSelectedLanguage(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spLanguage.setAdapter(customFontLanguageArrayAdapter);
        setDefaultLanguage();
    }

    private void setDefaultLanguage() {
        setSelectedLanguage(CustomFontLanguage.getLocaleLanguage());
    }

    /**
     * Any language change, from the spinner or from code, reconfigures the EditText through
     * setEtTextContentType.
     */
    private void setSelectedLanguage(CustomFontLanguage inputSelectedLanguage) {
        log("setSelectedLanguage : " + inputSelectedLanguage);
        this.selectedCustomFontLanguage = inputSelectedLanguage;
        setEtTextContentType();
    }

    /**
     * Opens the font dialog only when none is open. Its title text and ASCII preview text come
     * from the current language, so the fonts offered depend on the language selected when the
     * dialog opens. Selecting a font stores it as the pending font; both selecting and cancelling
     * clear the static field so the dialog can be opened again.
     */
    private void showChooseFontFamilyDialog() {
        if (selectFontFamilyFragment == null) {
            selectFontFamilyFragment = SelectFontFamilyFragment
                    .newInstance(this.selectedCustomFontLanguage,
                            this.selectedCustomFontLanguage.getDefaultDisplayText(),
                            this.selectedCustomFontLanguage.getDefaultDisplayTextInAscii(),
                            new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
                                @Override
                                public void onFontFamilySelected(CustomFont selectedCustomFont) {
                                    selectedCustomFontToUse = selectedCustomFont;
                                    selectFontFamilyFragment = null;
                                }

                                @Override
                                public void onGetMoreFontsClicked() {
                                    showDownloadedFontsManagerDialog();
                                }

                                @Override
                                public void onFontFamilyCancelled() {
                                    selectFontFamilyFragment = null;
                                }
                            });
            selectFontFamilyFragment
                    .show(getActivity().getSupportFragmentManager(),
                            "fragment_select_font_family_direct");
        }
    }

    /**
     * Opens a screen for getting more fonts that the user cannot dismiss by tapping outside or
     * pressing back, styled with the app's full theme. When that screen reports done, the font
     * dialog, if it is still visible, reloads its downloaded fonts so the new ones appear without
     * reopening it.
     */
    protected void showDownloadedFontsManagerDialog() {
        final BrowseNewFontsFragment browseNewFontsFragment = BrowseNewFontsFragment
                .newInstance(
                        new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
                            @Override
                            public void onBrowseNewFontsFragmentDone() {
                                if (selectFontFamilyFragment != null
                                        && selectFontFamilyFragment
                                        .isVisible()) {
                                    selectFontFamilyFragment
                                            .reloadDownloadedFonts();
                                }
                            }
                        });
        browseNewFontsFragment.setCancelable(false);
        browseNewFontsFragment.setStyle(BrowseNewFontsFragment.STYLE_NORMAL,
                R.style.Theme_FbbApp);
        browseNewFontsFragment.show(getFragmentManager(),
                "fragment_browse_new_fonts");
    }

    /**
     * Connects the EditText, the suggestion strip and the cursor buttons. The transliterator
     * listener only logs; it is handed to LocaleTransliterator in setEtTextContentType.
     */
    protected void initializeTextContentArea() {
        etTextContent = rootView.findViewById(R.id.etTextContent);
        llTransliterationSuggestions = rootView.findViewById(R.id.llTransliterationSuggestions);
        localeTransliteratorListener = new LocaleTransliterator.LocaleTransliteratorListener() {
            @Override
            public void onStartTransliterate(String inputSearchWord) {
                log("onStartTransliterate : " + inputSearchWord);
            }

            @Override
            public void onTransliterateError(String inputSearchWord, String inputErrorMessage) {
                log("onTransliterateError : " + inputSearchWord + " , " + inputErrorMessage);
            }

            @Override
            public void onTransliterateSuccessful(String inputSearchWord, String inputSearchResult,
                    ArrayList<String> allSearchResults) {
                log("onTransliterateSuccessful : " + inputSearchWord + "," + inputSearchResult);
            }
        };
        llTransliterationOptions = rootView.findViewById(R.id.llTransliterationOptions);
        llMoveCursorToLeftButton = rootView.findViewById(R.id.llMoveCursorToLeftButton);
        llMoveCursorToRightButton = rootView.findViewById(R.id.llMoveCursorToRightButton);

        chkEnableTransliteration = rootView.findViewById(R.id.chkEnableTransliteration);
        chkEnableTransliteration.setChecked(true);

        // Returning true consumes the whole gesture, so this view keeps receiving MOVE events; the
        // cursor moves one step on the press and one more on each MOVE event, so dragging a finger
        // keeps stepping it left.
        llMoveCursorToLeftButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToLeft();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToLeft();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Mirrors the left button: one step right on the press and one per MOVE event while the
        // finger stays down.
        llMoveCursorToRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moveEditTextCursorToRight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveEditTextCursorToRight();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Toggling the checkbox reapplies the content type at once, starting or stopping
        // transliteration for the current language.
        chkEnableTransliteration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isTransliterationEnabled = isChecked;
                setEtTextContentType();
            }
        });
    }

    /**
     * Moves the caret one character left and reports whether it could; at position 0 nothing
     * changes and false is returned.
     */
    protected boolean moveEditTextCursorToLeft() {
        final int oldPosition = etTextContent.getSelectionStart();
        final boolean canMoveLeft = (oldPosition > 0);
        if (canMoveLeft) {
            etTextContent.setSelection(oldPosition - 1);
        }
        return canMoveLeft;
    }

    /**
     * Moves the caret one character right while it is before the end; for "abc" a caret at 1 goes
     * to 2, while a caret at 3 equals the length and stays put, returning false.
     */
    protected boolean moveEditTextCursorToRight() {
        final int oldPosition = etTextContent.getSelectionStart();
        final boolean canMoveRight = (oldPosition < etTextContent.getText().length());
        if (canMoveRight) {
            etTextContent.setSelection(oldPosition + 1);
        }
        return canMoveRight;
    }

    /**
     * Applies the current language to the EditText. English gets plain multi-line text and no
     * transliteration; any other language turns keyboard suggestions off and either attaches the
     * transliterator or detaches it, depending on the checkbox. The caret position is saved first
     * because changing the input type can move it.
     */
    public void setEtTextContentType() {
        log("setEtTextContentType : " + selectedCustomFontLanguage);
        final int oldCursorPosition = etTextContent.getSelectionStart();
        // The hint reads "Type ", then the language's English-plus name, then " Here".
        etTextContent.setHint("Type " + selectedCustomFontLanguage.getPlusEnglishCallingName(
                getActivity()) + " Here");
        switch (selectedCustomFontLanguage) {
            case ENGLISH:
                LocaleTransliterator.getSharedInstance(getActivity())
                        .stopListening();
                etTextContent.setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                llChooseTextFromQuotes.setVisibility(View.GONE);
                llTransliterationOptions.setVisibility(View.GONE);
                break;
            default:
                etTextContent.setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                if (isTransliterationEnabled) {
                    // Starts transliterating the EditText into the suggestion strip for this
                    // language, then asks for any lookup the current text may need, so suggestions
                    // appear for text that was already there.
                    LocaleTransliterator.getSharedInstance(getActivity())
                            .startListening(etTextContent, llTransliterationSuggestions,
                                    localeTransliteratorListener,
                                    selectedCustomFontLanguage);
                    LocaleTransliterator.getSharedInstance(getActivity())
                            .doTransliterateRequestIfRequired(
                                    selectedCustomFontLanguage);
                } else {
                    LocaleTransliterator.getSharedInstance(getActivity())
                            .stopListening();
                }
                llChooseTextFromQuotes.setVisibility(View.GONE);
                llTransliterationOptions.setVisibility(View.VISIBLE);
                break;
        }
        // setSelection throws when the saved position is outside the current text; the exception
        // is caught and printed so the language change still finishes.
        try {
            etTextContent.setSelection(oldCursorPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Focus and the keyboard are requested only during an open session, so the call made
        // during setup, with mode NONE, does not raise the keyboard.
        if (this.mode != Mode.NONE) {
            requestFocusIfRequired();
        }
    }

    private void setDefaultTextContent() {
        etTextContent.setText(DEFAULT_TEXT_CONTENT);
    }

    /**
     * Connects every button. The header Done button dispatches on mode and does nothing when mode
     * is NONE, while the insert, update, cancel and delete buttons call their actions directly.
     */
    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });
        imgDoneButton = rootView.findViewById(R.id.imgDoneButton);
        imgDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == Mode.INSERT) {
                    doInsert();
                } else if (mode == Mode.UPDATE) {
                    doUpdate();
                }
            }
        });
        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects empty text here with a toast; doInsert repeats the check because the
                // Done button reaches it without this guard.
                if (TextUtils.isEmpty(etTextContent.getText())) {
                    FbbUtils.showShortToast(getActivity(), "Text can't be empty");
                } else {
                    doInsert();
                }
            }
        });
        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdate();
            }
        });
        llCancelButton = rootView.findViewById(R.id.llCancelButton);
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });
        llDeleteButton = rootView.findViewById(R.id.llDeleteButton);
        llDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDelete();
            }
        });
        llChooseTextFromQuotes = rootView.findViewById(R.id.llChooseTextFromQuotes);
        llChooseTextFromQuotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseTextFromQuotesDialog();
            }
        });
        llChooseFontFamily = rootView.findViewById(R.id.llChooseFontFamily);
        llChooseFontFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseFontFamilyDialog();
            }
        });
    }

    /**
     * Quotes need the shared QuotesManager. When it does not exist yet, a progress dialog is
     * shown, the manager is created asynchronously, and this method runs again after
     * initialization, then taking the second branch. A selected quote replaces the whole EditText
     * content with its Unicode text; cancelling leaves the text as it was.
     */
    private void showChooseTextFromQuotesDialog() {
        if (!QuotesManager.hasSharedInstance()) {
            log("Loading Quotes Manager instance");
            ((FbbAppCompatActivity) getActivity())
                    .showProgressDialog("Loading Quotes", "Just a moment");
            QuotesManager.initSharedInstanceAsync(getActivity().getApplicationContext(),
                    new QuotesManager.InitSingletonAsyncListener() {
                        @Override
                        public void onInitialized() {
                            log("onInitialized");
                            ((FbbAppCompatActivity) getActivity()).dismissProgressDialog();
                            showChooseTextFromQuotesDialog();
                        }
                    });
        } else {
            log("showChooseTextFromQuotesDialog already has quotes instance");
            final SelectQuoteFragment selectQuoteFragment = SelectQuoteFragment.newInstance(null,
                    new SelectQuoteFragment.SelectQuoteFragmentListener() {
                        @Override
                        public void onQuoteSelected(QuoteItem selectedQuote) {
                            try {
                                etTextContent.setText(selectedQuote.getTextContentInUnicode());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onQuoteCancelled() {

                        }
                    });
            selectQuoteFragment.show(getActivity().getSupportFragmentManager(),
                    "fragment_select_quote_in_add_or_edit_text_fragment");
        }
    }

    /**
     * Returns true and cancels only while a session is open; with mode NONE it returns false so
     * the back press goes to the next handler.
     */
    @Override
    public boolean handleBackPressed() {
        boolean isHandled = false;
        if (mode != Mode.NONE) {
            doCancel();
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Saves the transliterator's cached words before notifying, so words looked up during the
     * session are stored even when the edit is discarded.
     */
    private void doCancel() {
        log("doCancel");
        LocaleTransliterator.getSharedInstance(getActivity())
                .doSaveCurrentCachedWordsToSharedPrefs();
        parentListener.onAddOrEditTextFragmentCancelled();
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    /**
     * Sends the typed text and the current language to the parent. Surrounding whitespace is
     * trimmed unless the text is whitespace only: "  hi " becomes "hi", but "   " passes unchanged
     * because trimming would leave it empty. A pending font is recorded in the TextLayer static
     * for English or for the locale, chosen by the font's own language, not by the selected
     * language.
     */
    private void doInsert() {
        String newTextContent = etTextContent.getText().toString();
        log("doInsert  : " + newTextContent + " , " + selectedCustomFontLanguage);
        if (TextUtils.isEmpty(newTextContent)) {
            FbbUtils.showShortToast(getActivity(), "Text can't be empty");
        } else {
            if (newTextContent.trim().length() != 0) {
                newTextContent = newTextContent.trim();
                log("Trimming text Content on Insert");
            }
            if (selectedCustomFontToUse != null) {
                if (selectedCustomFontToUse.getLanguage() == CustomFontLanguage.ENGLISH) {
                    TextLayer.LATEST_CUSTOM_FONT_ENGLISH = selectedCustomFontToUse;
                } else {
                    TextLayer.LATEST_CUSTOM_FONT_LOCALE = selectedCustomFontToUse;
                }
            }
            selectedCustomFontToUse = null;
            LocaleTransliterator.getSharedInstance(getActivity())
                    .doSaveCurrentCachedWordsToSharedPrefs();
            parentListener
                    .onAddOrEditTextFragmentInserted(newTextContent, selectedCustomFontLanguage);
            parentListener.onAddOrEditTextFragmentAlways();
            mode = Mode.NONE;
        }
    }

    /**
     * Writes the edited text into the layer being edited, using the same trimming rule as
     * doInsert, and chooses the layer's font. The pending font is used only when its language
     * equals the selected language. Otherwise the layer keeps its font if that font's language
     * already matches, or gets the default font for the selected language; for example, switching
     * an English layer to another language without choosing a font gives it that language's
     * default font.
     */
    private void doUpdate() {
        log("doUpdate");
        if (TextUtils.isEmpty(etTextContent.getText())) {
            FbbUtils.showShortToast(getActivity(), "Text can't be empty");
        } else {
            String newTextContentInUnicode = etTextContent.getText().toString();
            if (newTextContentInUnicode.trim().length() != 0) {
                newTextContentInUnicode = newTextContentInUnicode.trim();
                log("Trimming text Content on Update");
            }
            if (this.selectedCustomFontLanguage != CustomFontLanguage.ENGLISH) {
                // The same trimmed string is passed for both arguments of setTextContent.
                selectedTextLayer
                        .setTextContent(newTextContentInUnicode, newTextContentInUnicode);
                if (selectedCustomFontToUse != null
                        && this.selectedCustomFontToUse.getLanguage() ==
                        this.selectedCustomFontLanguage) {
                    this.selectedTextLayer.setCustomFont(selectedCustomFontToUse);
                } else {
                    if (selectedTextLayer.getCustomFont().getLanguage() !=
                            this.selectedCustomFontLanguage) {
                        this.selectedTextLayer.setCustomFont(
                                CustomFontsManager.getSharedInstance(getActivity(),
                                        this.selectedCustomFontLanguage)
                                        .getDefaultCustomFont()
                        );
                    }
                }
                // This branch does not save the transliterator's cached words before notifying;
                // the English branch does.
                selectedCustomFontToUse = null;
                parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
                parentListener.onAddOrEditTextFragmentAlways();
                mode = Mode.NONE;
            } else {
                selectedTextLayer
                        .setTextContent(newTextContentInUnicode, newTextContentInUnicode);
                if (selectedCustomFontToUse != null
                        && this.selectedCustomFontToUse.getLanguage() ==
                        this.selectedCustomFontLanguage) {
                    this.selectedTextLayer.setCustomFont(selectedCustomFontToUse);
                } else {
                    if (selectedTextLayer.getCustomFont().getLanguage() !=
                            this.selectedCustomFontLanguage) {
                        this.selectedTextLayer.setCustomFont(
                                CustomFontsManager.getSharedInstance(getActivity(),
                                        this.selectedCustomFontLanguage)
                                        .getDefaultCustomFont()
                        );
                    }
                }
                selectedCustomFontToUse = null;
                // Saves the transliterator's cached words before the listener is told about the
                // update.
                LocaleTransliterator.getSharedInstance(getActivity())
                        .doSaveCurrentCachedWordsToSharedPrefs();
                parentListener.onAddOrEditTextFragmentUpdated(selectedTextLayer);
                parentListener.onAddOrEditTextFragmentAlways();
                mode = Mode.NONE;
            }
        }
    }

    /**
     * Hands the edited layer to the parent to delete; with no layer selected, as in an insert
     * session, null is passed.
     */
    private void doDelete() {
        log("doDelete");
        parentListener.onAddOrEditTextFragmentDeleted(selectedTextLayer);
        parentListener.onAddOrEditTextFragmentAlways();
        mode = Mode.NONE;
    }

    /**
     * Acts only when the EditText exists and has focus; it clears focus and hides the keyboard
     * using the field's window token.
     */
    public void clearFocusIfRequired() {
        if (etTextContent != null && etTextContent.hasFocus()) {
            etTextContent.clearFocus();
            final InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etTextContent.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the EditText now and shows the keyboard 100 ms later. The delayed task first checks
     * that the activity is not finished, because it calls getActivity and could otherwise run
     * after the screen has gone.
     */
    public void requestFocusIfRequired() {
        if (etTextContent != null) {
            etTextContent.requestFocus();
            etTextContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityFinished()) {
                        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etTextContent, 0);
                    }
                }
            }, 100);
        }
    }

    /**
     * Entry point for each session: stores the mode and listener and resets the views. It needs
     * the views from onCreateView. inputTextLayer is read only in UPDATE mode and may be null
     * otherwise.
     */
    public void setMode(Mode inputMode, TextLayer inputTextLayer,
            AddOrEditTextFragmentListener inputAddOrEditTextFragmentListener) {
        this.mode = inputMode;
        this.parentListener = inputAddOrEditTextFragmentListener;
        resetUi(inputTextLayer);
    }

    /**
     * Hides the insert, update, delete and quotes buttons, then shows only what the new mode
     * needs; NONE leaves all four hidden.
     */
    private void resetUi(TextLayer inputTextLayer) {
        llInsertButton.setVisibility(View.GONE);
        llUpdateButton.setVisibility(View.GONE);
        llDeleteButton.setVisibility(View.GONE);
        llChooseTextFromQuotes.setVisibility(View.GONE);
        switch (mode) {
            case INSERT:
                setToInsertMode();
                break;
            case UPDATE:
                setToUpdateMode(inputTextLayer);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new text: no layer is selected, the content is emptied, and the device-locale
     * language is applied both to the field and to the spinner's displayed position.
     */
    private void setToInsertMode() {
        selectedTextLayer = null;
        tvHeaderDisplayName.setText("Add New Text");
        llInsertButton.setVisibility(View.VISIBLE);
        setDefaultTextContent();
        setDefaultLanguage();
        spLanguage
                .setSelection(
                        CustomFontLanguage.getValuesAsList().indexOf(
                                CustomFontLanguage.getLocaleLanguage()));
    }

    /**
     * Loads the layer's Unicode text and shows its font's language in the spinner.
     * setSelectedLanguage is also called directly so the input type is correct straight away,
     * without waiting for the spinner's selection event. The delete button stays hidden here as
     * well.
     */
    private void setToUpdateMode(final TextLayer inputTextLayer) {
        selectedTextLayer = inputTextLayer;
        tvHeaderDisplayName.setText("Update Text");
        llUpdateButton.setVisibility(View.VISIBLE);
        llDeleteButton.setVisibility(View.GONE);
        etTextContent.setText(inputTextLayer.getTextContentInUnicode());
        spLanguage.setSelection(
                CustomFontLanguage.getValuesAsList().indexOf(
                        inputTextLayer.getCustomFont().getLanguage()));
        setSelectedLanguage(inputTextLayer.getCustomFont().getLanguage());
        // Logs the layer font's position in the built-in font list of the selected language;
        // List.indexOf gives -1 when it is not a built-in font.
        log("setToUpdateMode (" + inputTextLayer.getCustomFont() + ") : " +
                CustomFontsManager.getSharedInstance(getActivity(),
                        this.selectedCustomFontLanguage)
                        .getInbuiltCustomFonts()
                        .indexOf(inputTextLayer.getCustomFont()));
    }

    public static AddOrEditTextFragment newInstance() {
        AddOrEditTextFragment fragment = new AddOrEditTextFragment();
        return fragment;
    }


}
