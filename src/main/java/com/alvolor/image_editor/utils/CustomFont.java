/*
 * Describes one font, with metadata that from() builds out of a configuration JSON object and
 * toJsonObject writes back. getTypeface loads the font lazily from one of three sources, picked by
 * the isLocal and isDownloaded flags, and keeps the result in the typeface field. File paths come
 * from the font's CustomFontLanguage and its isUnicodeSupported flag.
 */
package com.alvolor.image_editor.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.alvolor.boilerplate.utils.FbbFileSystem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFont
{

    /**
     * No setters are shown, so these fields are set only by the constructor, except typeface,
     * which starts null and acts as a cache for getTypeface.
     */
    boolean isLocal;
    int defaultFontSize;
    Typeface typeface;
    String id;
    String filename;
    String fontFamily;
    String fontSubFamily;
    boolean isUnicodeSupported;
    boolean isUpperCaseOnly;
    boolean isDownloaded;
    char[] supportedCharacters;
    CustomFontLanguage language;

    public String getId() {
        return id;
    }

    public boolean isUnicodeSupported() {
        return isUnicodeSupported;
    }

    public boolean isUpperCaseOnly() {
        return isUpperCaseOnly;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Scales the configured size by 2.5 and truncates, so the default of 30 gives 75.
     */
    public int getDefaultFontSizeForTextLayer() {
        return (int) (defaultFontSize * 2.5);
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    public String getFilename() {
        return filename;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontSubFamily() {
        return fontSubFamily;
    }

    public CustomFontLanguage getLanguage() {
        return language;
    }

    public char[] getSupportedCharacters() {
        return supportedCharacters;
    }

    public CustomFont(String id, String filename, String fontFamily, String fontSubFamily, int defaultFontSize, boolean isUnicodeSupported, boolean isUpperCaseOnly, boolean isDownloaded, boolean isLocalFont, char[] supportedCharacters, CustomFontLanguage language) {
        this.id = id;
        this.filename = filename;
        this.fontFamily = fontFamily;
        this.fontSubFamily = fontSubFamily;
        this.defaultFontSize = defaultFontSize;
        this.isUnicodeSupported = isUnicodeSupported;
        this.isUpperCaseOnly = isUpperCaseOnly;
        this.isDownloaded = isDownloaded;
        this.isLocal = isLocalFont;
        this.supportedCharacters = supportedCharacters;
        this.language = language;
    }

    /**
     * Only some fields are written, and isUpperCaseOnly, supportedCharacters, isDownloaded and
     * isLocal are left out, so reading this object back through from() gives their defaults. The
     * language is stored in upper case, which CustomFontLanguage.from accepts because it ignores
     * case.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("filename", filename);
        jsonObject.put("fontFamily", fontFamily);
        jsonObject.put("fontSubFamily", fontSubFamily);
        jsonObject.put("defaultFontSize", defaultFontSize);
        jsonObject.put("isUnicodeSupported", isUnicodeSupported);
        jsonObject.put("language", language.toString());
        return jsonObject;
    }

    public File getDownloadFontFile() {
        // Every downloaded font sits in one shared custom fonts directory, whatever its language.
        return new File(FbbFileSystem.getCustomFontsDirectory() + "/" + filename);
    }

    public File getLocalFontFile() {
        // Chooses the language's UNICODE or LEGACY subfolder by isUnicodeSupported, so the same
        // filename can exist in both.
        return isUnicodeSupported() ?
                new File(language.getLocalFontsUnicodeDirectory() + "/" + filename) :
                new File(language.getLocalFontsLegacyDirectory() + "/" + filename);
    }

    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                // isLocal is checked first and wins even when isDownloaded is also true. Bundled
                // fonts come from assets at a path such as fonts/hindi/<filename>.
                if (isLocal) {
                    typeface = Typeface.createFromFile(getLocalFontFile());
                } else if (!isDownloaded) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + language.toString().toLowerCase() + "/" + filename);
                } else {
                    typeface = Typeface.createFromFile(getDownloadFontFile());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return typeface;
    }

    public static CustomFont from(JSONObject customFontJson, CustomFontLanguage language, boolean isDownloaded, boolean isLocalFont) throws JSONException {
        boolean isUnicodeSupported;
        // Only HINDI reads isUnicodeSupported from the JSON, and it defaults to false when the key
        // is absent. Every other language is treated as Unicode.
        if (language == CustomFontLanguage.HINDI) {
            isUnicodeSupported = customFontJson.has("isUnicodeSupported") ? customFontJson.getBoolean("isUnicodeSupported") : false;
        } else {
            isUnicodeSupported = true;
        }

        boolean isUppercaseOnly = false;
        // A missing key or an explicit JSON null both leave the flag false.
        if (customFontJson.has("isUpperCaseOnly") && !customFontJson.isNull("isUpperCaseOnly")) {
            isUppercaseOnly = customFontJson.getBoolean("isUpperCaseOnly");
        }

        int defaultFontSize = 30;
        // The default size is 30 when the key is missing.
        if (customFontJson.has("defaultFontSize"))
            defaultFontSize = customFontJson.getInt("defaultFontSize");

        // The default set is ASCII letters and digits, 62 characters.
        String supportedCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        if (customFontJson.has("supportedCharacters"))
            supportedCharacters = customFontJson.getString("supportedCharacters");

        // id, filename, fontFamily and fontSubFamily are required, because getString throws
        // JSONException when any of them is absent.
        return new CustomFont(
                customFontJson.getString("id"),
                customFontJson.getString("filename"),
                customFontJson.getString("fontFamily"),
                customFontJson.getString("fontSubFamily"),
                defaultFontSize,
                isUnicodeSupported,
                isUppercaseOnly,
                isDownloaded,
                isLocalFont,
                supportedCharacters.toCharArray(),
                language);
    }

    /**
     * Two fonts are equal when their ids are equal. The argument is cast without a type check, so
     * it must be a CustomFont.
     */
    @Override
    public boolean equals(Object o) {
        return id.equals(((CustomFont) o).getId());
    }

    @Override
    public String toString() {
        return " CustomFont :-> (" + filename + ") " + fontFamily + " _ " + language + " || downloaded : " + isDownloaded;
    }
}
