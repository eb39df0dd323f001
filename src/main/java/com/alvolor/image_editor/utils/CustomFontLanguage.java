/*
 * Lists the script languages and the symbol categories that fonts are grouped by. For each one it
 * gives display names, a transliteration input code, and the locations of its fonts and
 * configuration files. Local files live in a folder named after the upper-case constant under
 * FbbFileSystem's local fonts directory, with UNICODE and LEGACY subfolders. Downloaded
 * configurations are lower-case JSON files in the custom fonts directory. Asset paths use the
 * lower-case name. from() turns a name string back into a constant.
 */
package com.alvolor.image_editor.utils;

import android.content.Context;

import com.alvolor.boilerplate.utils.FbbFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum CustomFontLanguage {
    /**
     * The category constants from ANIMAL onward have no case of their own in the switches below,
     * so they take each switch's default branch.
     */
    ENGLISH, HINDI, MALAYALAM, TAMIL, TELUGU, KANNADA, BENGALI, ARABIC, RUSSIAN, ANIMAL, ARROW, BUBBLE, EMOTICON, GENERAL, HUMAN, MEME, SIGN, VALENTINE;

    /**
     * Each getter builds a new File, and mkdirs also creates missing parents, so the base folder
     * check mostly guards the case where both subfolders already exist. The mkdirs results are
     * ignored.
     */
    public void createRequiredLocalFontsDirectories() {
        if (!getLocalFontsDirectory().exists()) {
            getLocalFontsDirectory().mkdirs();
        }

        if (!getLocalFontsUnicodeDirectory().exists()) {
            getLocalFontsUnicodeDirectory().mkdirs();
        }

        if (!getLocalFontsLegacyDirectory().exists()) {
            getLocalFontsLegacyDirectory().mkdirs();
        }
    }

    /**
     * Only the eight non-English languages have a native-script name. ENGLISH and every category
     * fall through to the literal "English".
     */
    public String getPlusEnglishCallingName(Context context) {
        String callingName;
        switch (this) {
            case HINDI:
                callingName = "\u0939\u093f\u0902\u0926\u0940";
                break;

            case MALAYALAM:
                callingName = "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02";
                break;

            case TAMIL:
                callingName = "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd";
                break;

            case TELUGU:
                callingName = "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41";
                break;

            case KANNADA:
                callingName = "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1";
                break;

            case BENGALI:
                callingName = "\u09ac\u09be\u0999\u09be\u09b2\u09bf";
                break;

            case RUSSIAN:
                callingName = "\u0440\u0443\u0441\u0441\u043a\u0438\u0439";
                break;

            case ARABIC:
                callingName = "\u0639\u0631\u0628\u0649";
                break;

            case ENGLISH:
            default:
                callingName = "English";

        }

        return callingName;
    }

    /**
     * Returns a language code followed by the -t-i0-und suffix for each non-English script.
     * ENGLISH and all categories get the word "English" rather than a code of that form.
     */
    public String getLanguageGoogleInputToolsCode() {
        switch (this) {
            case HINDI:
                return "hi-t-i0-und";

            case MALAYALAM:
                return "ml-t-i0-und";

            case TAMIL:
                return "ta-t-i0-und";

            case TELUGU:
                return "te-t-i0-und";

            case KANNADA:
                return "kn-t-i0-und";

            case BENGALI:
                return "bn-t-i0-und";

            case RUSSIAN:
                return "ru-t-i0-und";

            case ARABIC:
                return "ar-t-i0-und";

            case ENGLISH:
            default:
                return "English";
        }
    }

    public File getLocalFontsLegacyDirectory() {
        // CustomFont.getLocalFontFile looks in this folder for fonts whose isUnicodeSupported flag
        // is false.
        return new File(getLocalFontsDirectory(), "LEGACY");
    }

    public File getLocalFontsUnicodeDirectory() {
        return new File(getLocalFontsDirectory(), "UNICODE");
    }

    public File getLocalFontsDirectory() {
        // toString gives the upper-case constant name, so HINDI resolves to a HINDI folder under
        // the shared local fonts directory.
        return new File(FbbFileSystem.getLocalFontsDirectory(), toString().toUpperCase());
    }

    public File getLocalConfigurationFile() {
        return new File(getLocalFontsDirectory(), "configuration.json");
    }

    public File getDownloadConfigurationFile() {
        // Uses the lower-case name, so HINDI maps to hindi.json in the custom fonts directory, the
        // same directory that holds downloaded font files.
        return new File(FbbFileSystem.getCustomFontsDirectory(), name().toLowerCase() + ".json");
    }

    public String getDownloadConfigurationFilePath() {
        return getDownloadConfigurationFile().getAbsolutePath();
    }

    public String getConfigurationFilePath() {
        // Relative asset path such as fonts/tamil/configuration.json, the same asset folder from
        // which CustomFont.getTypeface loads bundled fonts.
        return "fonts/" + toString().toLowerCase() + "/configuration.json";
    }

    public String getWordsCacheFilePath() {
        // Relative asset path such as transliteration/tamil/words.json.
        return "transliteration/" + toString().toLowerCase() + "/words.json";
    }

    public String getDefaultDisplayTextInAscii() {
        String ret;
        switch (this) {
            // HINDI has its own fixed ASCII text. Every other constant returns its enum name, for
            // example TAMIL.
            case HINDI:
                ret = "fganh";
                break;

            case MALAYALAM:
            case TAMIL:
            case TELUGU:
            case KANNADA:
            case BENGALI:
            case RUSSIAN:
            case ARABIC:
            case ENGLISH:
            default:
                ret = name();

        }

        return ret;
    }

    /**
     * Returns the same native-script strings as getPlusEnglishCallingName, except that ENGLISH and
     * the categories return name(), which is ENGLISH rather than English.
     */
    public String getDefaultDisplayText() {
        String ret;
        switch (this) {
            case HINDI:
                ret = "\u0939\u093f\u0902\u0926\u0940";
                break;

            case MALAYALAM:
                ret = "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02";
                break;

            case TAMIL:
                ret = "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd";
                break;

            case TELUGU:
                ret = "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41";
                break;

            case KANNADA:
                ret = "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1";
                break;

            case BENGALI:
                ret = "\u09ac\u09be\u0999\u09be\u09b2\u09bf";
                break;

            case RUSSIAN:
                ret = "\u0440\u0443\u0441\u0441\u043a\u0438\u0439";
                break;

            case ARABIC:
                ret = "\u0639\u0631\u0628\u0649";
                break;

            case ENGLISH:
            default:
                ret = name();

        }

        return ret;
    }


    /**
     * The constants are already upper case, so this returns the same text as name().
     */
    @Override
    public String toString() {
        return name().toUpperCase();
    }

    /**
     * Always ENGLISH, whatever the device locale is.
     */
    public static CustomFontLanguage getLocaleLanguage() {
        return CustomFontLanguage.ENGLISH;
    }

    /**
     * Holds only the nine script languages, English first and the rest in alphabetical order, and
     * leaves out the category constants.
     */
    public static List<CustomFontLanguage> getValuesAsList() {
        List<CustomFontLanguage> list = new ArrayList<>();
        list.add(ENGLISH);
        list.add(ARABIC);
        list.add(BENGALI);
        list.add(HINDI);
        list.add(KANNADA);
        list.add(MALAYALAM);
        list.add(RUSSIAN);
        list.add(TAMIL);
        list.add(TELUGU);
        return list;
    }

    /**
     * Matching ignores case, so "hindi" and "HINDI" both give HINDI, and toString output parses
     * back. An unknown name returns null, and a null argument throws NullPointerException at
     * toUpperCase.
     */
    public static CustomFontLanguage from(String language) {
        CustomFontLanguage customFontLanguage = null;
        switch (language.toUpperCase()) {
            case "ENGLISH":
                customFontLanguage = CustomFontLanguage.ENGLISH;
                break;

            case "HINDI":
                customFontLanguage = CustomFontLanguage.HINDI;
                break;

            case "MALAYALAM":
                customFontLanguage = CustomFontLanguage.MALAYALAM;
                break;

            case "TAMIL":
                customFontLanguage = CustomFontLanguage.TAMIL;
                break;

            case "TELUGU":
                customFontLanguage = CustomFontLanguage.TELUGU;
                break;

            case "KANNADA":
                customFontLanguage = CustomFontLanguage.KANNADA;
                break;

            case "BENGALI":
                customFontLanguage = CustomFontLanguage.BENGALI;
                break;

            case "ARABIC":
                customFontLanguage = CustomFontLanguage.ARABIC;
                break;

            case "RUSSIAN":
                customFontLanguage = CustomFontLanguage.RUSSIAN;
                break;

            case "ANIMAL":
                customFontLanguage = CustomFontLanguage.ANIMAL;
                break;

            case "ARROW":
                customFontLanguage = CustomFontLanguage.ARROW;
                break;

            case "BUBBLE":
                customFontLanguage = CustomFontLanguage.BUBBLE;
                break;

            case "EMOTICON":
                customFontLanguage = CustomFontLanguage.EMOTICON;
                break;

            case "GENERAL":
                customFontLanguage = CustomFontLanguage.GENERAL;
                break;

            case "HUMAN":
                customFontLanguage = CustomFontLanguage.HUMAN;
                break;

            case "MEME":
                customFontLanguage = CustomFontLanguage.MEME;
                break;

            case "SIGN":
                customFontLanguage = CustomFontLanguage.SIGN;
                break;

            case "VALENTINE":
                customFontLanguage = CustomFontLanguage.VALENTINE;
                break;
        }
        return customFontLanguage;
    }
}
