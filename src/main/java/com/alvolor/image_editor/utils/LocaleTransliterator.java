/*
 * Transliterates ASCII words typed into an EditText into the script of a chosen
 * CustomFontLanguage, replacing each finished word in place and showing up to three alternatives
 * plus the typed word as tappable chips. A single shared instance holds a cache keyed
 * "LANGUAGE_word", seeded from a bundled asset and from SharedPreferences. A cache hit is applied
 * at once; a miss starts a background HTTP POST whose parsed result is cached and then applied.
 * startListening attaches one reusable TextWatcher that rescans the text before the cursor on
 * every edit, and stopListening detaches it. Newly learned words collect in a separate map until
 * doSaveCurrentCachedWordsToSharedPrefs merges them into the stored JSON in the background.
 */
package com.alvolor.image_editor.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocaleTransliterator implements FbbLogger {

    /**
     * SharedPreferences key for one JSON object that maps cache tags to comma-joined suggestion
     * lists.
     */
    public static String TRANSLITERATOR_WORDS_CACHE_JSON = "TRANSLITERATOR_WORDS_CACHE_JSON";

    /**
     * Created on the first getSharedInstance call and reused after that, so it keeps the Context
     * from that first call.
     */
    private static LocaleTransliterator sharedInstance = null;
    /**
     * SharedPreferences key for a stored request URL that replaces the default endpoint.
     */
    private static String TRANSLITERATION_URL = "TRANSLITERATION_URL";

    /**
     * Set by startListening and cleared by stopListening; the network result path checks it for
     * null before touching the views.
     */
    LocaleTransliteratorListener localeTransliteratorListener;

    Context context;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static LocaleTransliterator getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new LocaleTransliterator(context);
        }
        return sharedInstance;
    }

    private LocaleTransliterator(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Maps a tag such as "HINDI_namaste" to comma-joined suggestions; the first entry is the one
     * written into the text.
     */
    HashMap<String, String> transliterationCache;
    /**
     * Only the entries learned from the network that have not yet been persisted, in the same key
     * and value format as the cache.
     */
    HashMap<String, String> wordsToSaveToSharedPrefs;
    /**
     * Words with a request in flight, keyed by the bare word, so typing more text does not start a
     * second request for the same word.
     */
    LinkedHashMap<String, TransliterateTask> currentTransliterationTasks;

    private void initialize() {
        initializeVariables();
        initializeTextWatcher();
    }

    private void initializeVariables() {
        currentTransliterationTasks = new LinkedHashMap<>();
        transliterationCache = new HashMap<>();
        wordsToSaveToSharedPrefs = new HashMap<>();

        try {
            // The asset is always read from the HINDI path, whatever language is selected later;
            // stored entries are loaded afterwards and overwrite asset entries that share a key.
            JSONObject words = new JSONObject(FbbUtils.getJsonFromAssets(context, CustomFontLanguage.HINDI.getWordsCacheFilePath()));
            Iterator<String> keys = words.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                transliterationCache.put(currentKey, words.getString(currentKey));
            }


            // A null default together with TextUtils.isEmpty means an empty or absent stored value
            // is skipped.
            String jsonOfRemainingWords = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
            if (!TextUtils.isEmpty(jsonOfRemainingWords)) {
                words = new JSONObject(jsonOfRemainingWords);
                keys = words.keys();
                while (keys.hasNext()) {
                    String currentKey = keys.next();
                    transliterationCache.put(currentKey, words.getString(currentKey));
                }
            }

        } catch (JSONException e) {
            // Malformed JSON stops loading at that point, and entries already put into the cache
            // stay there.
            e.printStackTrace();
        }


    }

    /**
     * Does nothing unless attached; otherwise it empties the chip row and drops the view and
     * listener references held by this shared instance.
     */
    public void stopListening() {
        if (editTextToListen != null) {
            editTextToListen.removeTextChangedListener(textWatcher);
            editTextToListen = null;
            llTransliterationSuggestions.removeAllViews();
            llTransliterationSuggestions = null;
            localeTransliteratorListener = null;
        }

    }


    /**
     * The pending map is passed by reference, and the task clears it once the merged JSON is
     * saved; an empty map starts no task.
     */
    public void doSaveCurrentCachedWordsToSharedPrefs() {
        log("doSaveCurrentCachedWordsToSharedPrefs called : " + wordsToSaveToSharedPrefs);

        if (wordsToSaveToSharedPrefs != null && !wordsToSaveToSharedPrefs.isEmpty()) {
            AsyncTaskV2<String, String, String> profileDataTask = new SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2(context, wordsToSaveToSharedPrefs);
            profileDataTask.executeOnPreferredExecutor();
        }
    }


    EditText editTextToListen;
    LinearLayout llTransliterationSuggestions;
    TextWatcher textWatcher;

    CustomFontLanguage selectedCustomFontLanguage;

    /**
     * Calls stopListening first so the previous EditText loses the shared watcher before the same
     * watcher is added to the new one.
     */
    public void startListening(EditText editText, LinearLayout llTransliterationSuggestions, LocaleTransliteratorListener localeTransliteratorListener, CustomFontLanguage customFontLanguage) {
        stopListening();

        log("startListening : " + editText);
        editTextToListen = editText;
        this.llTransliterationSuggestions = llTransliterationSuggestions;
        selectedCustomFontLanguage = customFontLanguage;
        this.localeTransliteratorListener = localeTransliteratorListener;

        editTextToListen.addTextChangedListener(textWatcher);
    }


    private void initializeTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the remembered language, so every edit keeps the language chosen in
                // startListening.
                doTransliterateRequestIfRequired(selectedCustomFontLanguage);
            }
        };
    }

    /**
     * currentText is matched case-insensitively, but the replacement is case-sensitive. Text that
     * differs only in case is therefore left as it is, while the suggestions still update. Every
     * whole-word occurrence of queryText is replaced, not only one.
     */
    private void updateTransliterationControlValue(String queryText, String firstMatch, ArrayList<String> newSuggestions) {
        // Example of the cursor step: in "namaste ho" the cursor sits at 8, after the space;
        // replacing "namaste" (7 chars) with a 5-char match gives 8 - 7 + 5 = 6, which is again
        // just after the space.
        String currentText = editTextToListen.getText().toString();

        if (currentText.toLowerCase().contains(queryText.toLowerCase())) {
            // The lookarounds make the match whole-word: "cat" inside "concat" is left alone.
            // quote and quoteReplacement keep regex symbols and "$" or "\" literal.
            currentText = currentText.replaceAll("(?<!\\w)" + Pattern.quote(queryText) + "(?!\\w)", Matcher.quoteReplacement(firstMatch));

            int selectionStart = editTextToListen.getSelectionStart();
            // setText fires the watcher again, so doTransliterateRequestIfRequired rescans the new
            // text; words made of non-ASCII characters are not found by its \w+ pattern.
            editTextToListen.setText(currentText);

            try {
                // The offset assumes one replaced occurrence before the cursor; any exception from
                // setSelection is caught, and the cursor stays where setText left it.
                if (currentText.length() >= selectionStart) {
                    editTextToListen.setSelection(selectionStart - queryText.length() + firstMatch.length());
                } else {
                    editTextToListen.setSelection(currentText.length());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when the containment check passed, so the chips change only if the text
            // held the word.
            updateSuggestionsControl(queryText, newSuggestions);
        }


    }

    /**
     * The row's tag holds the value now in the text. Example: the tag is "A" and the user taps
     * "B"; every exact occurrence of "A" becomes "B" (a literal replace, not whole-word), and the
     * tag becomes "B" so a second tap swaps from "B".
     */
    protected void suggestionItemClicked(View view) {
        log("suggestionItemClicked : " + view.getTag() + " ,, " + llTransliterationSuggestions.getTag());
        String newValue = "" + view.getTag();
        String currentSelected = "" + llTransliterationSuggestions.getTag();

        String currentText = editTextToListen.getText().toString();

        if (currentText.toLowerCase().contains(currentSelected.toLowerCase())) {
            currentText = currentText.replace(currentSelected, newValue);
            editTextToListen.setText(currentText);
            llTransliterationSuggestions.setTag(newValue);
            try {
                // Puts the cursor one character past the last occurrence of the new value,
                // normally after the space that follows it; if that is past the end, the exception
                // is caught.
                editTextToListen.setSelection(currentText.lastIndexOf(newValue) + newValue.length() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Always clears the row first; a null or empty list leaves it empty with the tag unchanged.
     * Example: 5 suggestions give 3 chips plus the typed word, 4 views in total, with the first
     * suggestion as the tag.
     */
    private void updateSuggestionsControl(String queryText, ArrayList<String> newSuggestions) {
        llTransliterationSuggestions.removeAllViews();
        if (newSuggestions == null) return;

        int total = newSuggestions.size();

        if (total != 0) {
            int maxToBeAdded = 3;
            if (total > maxToBeAdded) {
                total = maxToBeAdded;
            }
            for (int index = 0; index < total; index++) {
                llTransliterationSuggestions.addView(createSuggestionView(newSuggestions.get(index)));
            }
            // The original typed word is offered as the last choice
            llTransliterationSuggestions.addView(createSuggestionView(queryText));
            llTransliterationSuggestions.setTag(newSuggestions.get(0));
        }


    }

    private View createSuggestionView(String suggestion) {
        // Inflated without a parent; the tag carries the suggestion text that
        // suggestionItemClicked reads back.
        View view = LayoutInflater.from(context).inflate(R.layout.partial_ll_tranliteration_suggestion, null, false);
        view.setTag(suggestion);
        ((TextView) view.findViewById(R.id.textView)).setText(suggestion);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestionItemClicked(view);
            }
        });

        return view;
    }


    /**
     * A non-null argument replaces the remembered language, and null keeps it. Only text before
     * the cursor is scanned, and nothing happens until that text holds a space or a newline.
     */
    public void doTransliterateRequestIfRequired(CustomFontLanguage customFontLanguage) {
        if (customFontLanguage != null) {
            selectedCustomFontLanguage = customFontLanguage;
        }
        if (editTextToListen == null) {
            log("doTransliterateRequestIfRequired : editText is null");
            return;
        }

        String sentence = editTextToListen.getText().toString();
        // Cutting at the cursor means that words after the cursor are never requested during
        // mid-text edits.
        sentence = sentence.substring(0, editTextToListen.getSelectionStart());

        log("doTransliterateRequestIfRequired : " + sentence);


        if (!TextUtils.isEmpty(sentence) && (sentence.contains(" ") || sentence.contains("\n"))) {

            // Without the UNICODE_CHARACTER_CLASS flag, \w matches only [a-zA-Z_0-9], so only
            // ASCII runs are found. Example: for "hello wor", "wor" ends the sentence and is
            // skipped, and "hello" is requested.
            Pattern pattern = Pattern.compile("\\w+");
            Matcher matcher = pattern.matcher(sentence);

            while (matcher.find()) {
                String matchedWord = matcher.group();
                log("matchedWord : " + matchedWord);

                // The word still being typed is not transliterated yet
                if (sentence.endsWith(matchedWord)) continue;

                // Every earlier ASCII word is checked again on each edit; words already cached go
                // through the cache path, which replaces only text that still contains them.
                if (!currentTransliterationTasks.containsKey(matchedWord)) {
                    doTransliterateRequestForWord(matchedWord, selectedCustomFontLanguage);
                }

            }
        }
    }

    /**
     * Returns the started task, or null for a cache hit or a word that isWordAscii rejects. A
     * cache hit updates the text and the listener at once; a miss registers the task before it
     * runs.
     */
    private TransliterateTask doTransliterateRequestForWord(String matchedWord, CustomFontLanguage customFontLanguage) {
        TransliterateTask transliterateTask = null;
        if (isWordAscii(matchedWord)) {
            log("doTransliterateRequestForWord (" + matchedWord + ") : ");

            if (!currentTransliterationTasks.containsKey(matchedWord)) {
                String cacheTag = customFontLanguage.name() + "_" + matchedWord;
                if (transliterationCache.containsKey(cacheTag)) {
                    // The stored string is split on commas: entry 0 is written into the text and
                    // every entry becomes a suggestion.
                    String[] suggestionsArr = transliterationCache.get(cacheTag).split(",");
                    ArrayList<String> newSuggestions = new ArrayList<>();
                    String firstMatch = suggestionsArr[0];
                    for (int i = 0; i < suggestionsArr.length; i++) {
                        newSuggestions.add("" + suggestionsArr[i]);
                    }
                    updateTransliterationControlValue(matchedWord, firstMatch, newSuggestions);
                    localeTransliteratorListener.onTransliterateSuccessful(matchedWord, firstMatch, newSuggestions);

                } else {
                    transliterateTask = new TransliterateTask(matchedWord);
                    currentTransliterationTasks.put(matchedWord, transliterateTask);
                    transliterateTask.executeOnPreferredExecutor();
                }
            }
        }
        return transliterateTask;
    }


    /**
     * Returns false at the first character at or above 128, or at the first ASCII digit, 48 to 57
     * ('0' to '9'). Example: "abc" gives true and "abc1" gives false; an empty string gives true.
     */
    public boolean isWordAscii(String s) {
        boolean ret = true;
        for (int i = 0; i < s.length(); i++) {
            char charAt = s.charAt(i);
            if (charAt >= 128) {
                ret = false;
                break;
            } else if (charAt >= 48 && charAt <= 57) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * One request for one word fixed at construction; the language is read from the outer instance
     * when the request is built and again when the result is cached, so it follows any change made
     * in between.
     */
    private class TransliterateTask extends AsyncTaskV2<String, String, String> {
        String queryText;

        public TransliterateTask(String queryText) {
            this.queryText = queryText;
        }

        @Override
        protected void onPreExecute() {
            if (localeTransliteratorListener != null) {
                localeTransliteratorListener.onStartTransliterate(queryText);
            }
        }

        /**
         * Held in a field so cancelAsyncTask can see whether a connection exists; it is reset to
         * null before doInBackground returns.
         */
        HttpURLConnection httpURLConnection = null;
        URL requestUrl;
        static final String charsetName = "UTF-8";
        static final String requestContentType = "application/x-www-form-urlencoded;charset=" + charsetName;

        @Override
        protected String doInBackground(String... params) {
            // Failures are returned as a JSON object with an "error" key, so onPostExecute tells
            // them apart by that key.
            String response = "";
            int responseCode = -1;

            try {
                requestUrl = new URL(getTransliterationRequestUrl(context));
                httpURLConnection = (HttpURLConnection) requestUrl.openConnection();

                httpURLConnection.setRequestProperty("Accept-Charset", charsetName);
                httpURLConnection.setRequestProperty("Content-Type", requestContentType);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, charsetName));
                // Each value is URL-encoded; text carries the query word and itc the language's
                // input-tools code.
                String formData = String.format("itc=%s&num=%s&cp=%s&cs=%s&ie=%s&oe=%s&app=%s&text=%s",
                        URLEncoder.encode(selectedCustomFontLanguage.getLanguageGoogleInputToolsCode(), charsetName),
                        URLEncoder.encode("3", charsetName),
                        URLEncoder.encode("0", charsetName),
                        URLEncoder.encode("0", charsetName),
                        URLEncoder.encode("utf-8", charsetName),
                        URLEncoder.encode("utf-8", charsetName),
                        URLEncoder.encode("demopage", charsetName),
                        URLEncoder.encode(queryText, charsetName));

                FbbUtils.log("Transliterate Request : " + requestUrl + " ,, " + formData);
                writer.write(formData);
                writer.flush();
                writer.close();

                os.close();

                responseCode = httpURLConnection.getResponseCode();
                // A non-200 status becomes error JSON whose message JSONObject.quote escapes into
                // a valid JSON string.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which is fine for JSON.
                        response += line;
                    }
                } else {
                    response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }
            } catch (Exception exp) {
                FbbUtils.log("Error in ExecuteApiRequest (" + requestUrl + " - " + responseCode + ") " + exp.toString());
                response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";
            }

            httpURLConnection = null;
            return response;
        }

        @Override
        protected void onPostExecute(String responseJson) {
            FbbUtils.log("onPostExecute " + responseJson);
            // Removed before the cancellation check, so a later edit can request the word again
            // even after a failure or cancellation.
            currentTransliterationTasks.remove(queryText);

            if (!isCancelled()) {
                // Failure is detected by a substring test for the quoted key, not by parsing.
                if (responseJson != null && responseJson.contains("\"error\"")) {
                    String errorMessage = null;
                    try {
                        JSONObject object = new JSONObject(responseJson);
                        if (object.has("errorMessage")) {
                            errorMessage = object.getString("errorMessage");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (localeTransliteratorListener != null) {
                        localeTransliteratorListener.onTransliterateError(queryText, errorMessage);
                    }
                } else {
                    String firstMatch = null;
                    ArrayList<String> newSuggestions = new ArrayList<>();
                    try {
                        // Expects a shape like [x, [[word, [s1, s2, s3]]]], which gives [s1, s2,
                        // s3] with s1 as firstMatch; any other shape throws, leaving firstMatch
                        // null.
                        JSONArray suggestions = new JSONArray(responseJson).getJSONArray(1).getJSONArray(0).getJSONArray(1);
                        firstMatch = suggestions.getString(0);

                        for (int i = 0; i < suggestions.length(); i++) {
                            newSuggestions.add("" + suggestions.get(i));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only a successful parse is cached, and it goes to both the lookup cache and
                    // the pending map for persistence.
                    if (firstMatch != null) {
                        String cacheTag = selectedCustomFontLanguage.name() + "_" + queryText;
                        transliterationCache.put(cacheTag, TextUtils.join(",", newSuggestions));
                        wordsToSaveToSharedPrefs.put(cacheTag, TextUtils.join(",", newSuggestions));
                    }
                    // After stopListening the listener is null, so the result stays cached but no
                    // text or chips change.
                    if (localeTransliteratorListener != null) {
                        if (firstMatch != null) {
                            updateTransliterationControlValue(queryText, firstMatch, newSuggestions);
                            localeTransliteratorListener.onTransliterateSuccessful(queryText, firstMatch, newSuggestions);
                        } else {
                            localeTransliteratorListener.onTransliterateError(queryText, "Error parsing value : " + queryText);
                        }
                    }
                }
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            // Already-cancelled tasks are left alone.
            if (isCancelled()) return;

            if (httpURLConnection != null) return;

            cancel(true);
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                    FbbUtils.log("============= Done cancel Getting Transliterate =============");

                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();
        }
    }


    /**
     * A static class, so it holds only the context and map it is given. It reads the stored JSON,
     * overwrites matching keys with the pending entries, writes the result back and then clears
     * the map; if anything throws before the save, the map keeps its entries for a later call.
     */
    private static class SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 extends AsyncTaskV2<String, String, String> {
        Context context;
        HashMap<String, String> wordsToSaveToSharedPrefs;

        public SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2(Context context, HashMap<String, String> wordsToSaveToSharedPrefs) {
            this.context = context;
            this.wordsToSaveToSharedPrefs = wordsToSaveToSharedPrefs;
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        /**
         * A no-op, so a save always runs to completion once started.
         */
        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String jsonOfWords = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, null);
                JSONObject words;
                if (!TextUtils.isEmpty(jsonOfWords)) {
                    words = new JSONObject(jsonOfWords);
                } else {
                    words = new JSONObject();
                }

                Set<String> keys = wordsToSaveToSharedPrefs.keySet();
                for (String key : keys) {
                    words.put(key, wordsToSaveToSharedPrefs.get(key));
                }


                //Save To Shared Prefs
                FbbUtils.saveToSharedPreferences(context, TRANSLITERATOR_WORDS_CACHE_JSON, words.toString());
                wordsToSaveToSharedPrefs.clear();

                FbbUtils.log("Saving SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 Finished");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Implemented by the caller of startListening; success carries the applied match and the full
     * suggestion list.
     */
    public interface LocaleTransliteratorListener {
        void onStartTransliterate(String queryText);

        void onTransliterateSuccessful(String queryText, String firstMatched, ArrayList<String> suggestions);

        void onTransliterateError(String queryText, String errorMessage);
    }

    /**
     * In-memory copy of the request URL; setTransliterationRequestUrl resets it to null so the
     * next read reloads it from SharedPreferences.
     */
    private static String tempCacheRequestUrl = null;

    public static void setTransliterationRequestUrl(Context context, String newUrl) {
        FbbUtils.saveToSharedPreferences(context, TRANSLITERATION_URL, newUrl);
        tempCacheRequestUrl = null;
    }

    public static String getTransliterationRequestUrl(Context context) {
        if (tempCacheRequestUrl != null) {
            return tempCacheRequestUrl;
        } else {
            // When nothing is stored, the public inputtools endpoint is both returned and
            // remembered.
            tempCacheRequestUrl = FbbUtils.getStringFromSharedPreferences(context, TRANSLITERATION_URL, "https://inputtools.google.com/request");
            return tempCacheRequestUrl;
        }
    }


    @Override
    public void log(String data) {
        // Tags each entry with the runtime class's simple name.
        FbbUtils.log(this.getClass().getSimpleName(), data);
    }

    @Override
    public void logError(String data) {
        FbbUtils.logError(this.getClass().getSimpleName(), data);
    }

    @Override
    public void logWarning(String data) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), data);
    }
}
