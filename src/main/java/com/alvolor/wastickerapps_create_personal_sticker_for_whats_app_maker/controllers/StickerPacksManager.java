/*
 * Holds a lazily loaded list of sticker packs as a singleton and rewrites single pack entries in
 * the content JSON through StickerContentProvider. Name and publisher edits copy one field from
 * the given pack into its stored JSON. The sticker list rebuild scans the pack folder and keeps
 * webp files whose numeric name matches an exported editor image. It then writes the new list and
 * reloads the cached packs. The label for the add button is kept in shared preferences.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers;

import android.app.Activity;
import android.content.Context;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerContentProvider;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPackLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPacksManager {

    public static final String ADD_TO_WHATSAPP_STICKER_MESSAGE = "ADD_TO_WHATSAPP_STICKER_MESSAGE";
    /**
     * Cache filled by getStickerPackList; it is emptied and refilled after a successful sticker
     * list rewrite.
     */
    ArrayList<StickerPack> stickerPacks;
    public static StickerPacksManager sharedInstance;
    public Context applicationContext;

    public Context getApplicationContext() {
        return applicationContext;
    }

    private StickerPacksManager(Context context) {
        // Converts an Activity to its application context so the singleton does not keep a screen
        // alive.
        applicationContext = (context instanceof Activity ? context.getApplicationContext() : context);
    }

    /**
     * The first caller's context is kept; later arguments are ignored.
     */
    public static StickerPacksManager getInstance(Context context) {
        if (sharedInstance != null) {
            return sharedInstance;
        }

        sharedInstance = new StickerPacksManager(context);
        return sharedInstance;
    }

    public int getNumberOfStickerPacks() {
        // Triggers the load if the cache is empty.
        ArrayList<StickerPack> stickerPackArrayList = getStickerPackList();
        return stickerPackArrayList.size();
    }

    public ArrayList<StickerPack> getStickerPackList() {
        // An empty list counts as not loaded, so a result with no packs is fetched again on every
        // call.
        if(stickerPacks == null || stickerPacks.size() == 0)
        {
            stickerPacks = StickerPackLoader.fetchStickerPacks(applicationContext);
        }

        return stickerPacks;

    }

    public StickerPack getStickerPack(int stickerPackId) {
        // Linear scan that returns the first pack with the id, or null when none matches.
        for (StickerPack stickerPack : getStickerPackList()) {
            if (stickerPack.getId() == stickerPackId) {
                return stickerPack;
            }
        }
        return null;
    }

    /**
     * Reads the stored JSON for the pack, overwrites "publisher" with the in-memory value and
     * writes it back. The cached list is not reloaded here.
     */
    public void updateContentsJsonFileWithNewPublisherNameOfStickerPack(StickerPack selectedStickerPack) throws JSONException {
        JSONObject existingStickerPackJsonObject = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(), selectedStickerPack.getId());
        existingStickerPackJsonObject.put("publisher", selectedStickerPack.getPublisher());
        boolean status = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), selectedStickerPack.getId(), existingStickerPackJsonObject, true);
        log("updateContentsJsonFileBasedOnCurrentData : " + status);
    }

    public void updateContentsJsonFileWithNewDisplayNameOfStickerPack(StickerPack selectedStickerPack) throws JSONException {
        JSONObject existingStickerPackJsonObject = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(), selectedStickerPack.getId());
        // Same flow as the publisher update, for the "name" field.
        existingStickerPackJsonObject.put("name", selectedStickerPack.getName());
        boolean status = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), selectedStickerPack.getId(), existingStickerPackJsonObject, true);
        log("updateContentsJsonFileBasedOnCurrentData : " + status);
    }

    public void updateContentsJsonFileBasedOnCurrentData(StickerPack selectedStickerPack) throws JSONException {

        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(applicationContext);
        JSONObject existingStickerPackJsonObject = StickerContentProvider.getSharedInstance().getStickerPackJsonObjectFromContentFile(getApplicationContext(), selectedStickerPack.getId());
        final File stickerPackFolder = selectedStickerPack.getStickerPackFolder();
        File webmFilesInTheFolder[] = stickerPackFolder.listFiles();

        // A missing or empty folder returns without writing, so the stored sticker list stays as
        // it was.
        if (webmFilesInTheFolder == null || webmFilesInTheFolder.length == 0) {
            return;
        }
        // File ordering compares path names as text, so numeric names sort by characters, not by
        // value.
        Arrays.sort(webmFilesInTheFolder);

        // Walk the sorted files from last to first, keeping only webp files that match an exported image
        JSONArray editedStickersJsonArray = new JSONArray();
        // Example: "12.webp" and "3.webp" sort as 12 then 3, so this loop adds 3.webp first and
        // then 12.webp.
        for (int i = webmFilesInTheFolder.length - 1; i >= 0; i--) {
            File currentFile = webmFilesInTheFolder[i];
            if (FbbUtils.getFileExtension(currentFile).equalsIgnoreCase("webp")) {
                try {
                    // A non-numeric name throws NumberFormatException, which is caught, so that
                    // file is skipped.
                    int id = Integer.parseInt(FbbUtils.getFileNameWithoutExtension(currentFile.getName()));
                    ExportedEditorImage exportedEditorImage = exportedEditorImagesManager.getExportedEditorImageFromId(id);
                    if (exportedEditorImage != null) {
                        JSONObject stickerJsonObject = new JSONObject();
                        stickerJsonObject.put("image_file", currentFile.getName());
                        editedStickersJsonArray.put(stickerJsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        existingStickerPackJsonObject.remove("stickers");
        // The rebuilt array replaces the old one completely; files without a matching exported
        // image drop out of the pack.
        existingStickerPackJsonObject.put("stickers", editedStickersJsonArray);
        boolean status = StickerContentProvider.getSharedInstance().updateStickerPackJsonObjectToContentFile(getApplicationContext(), selectedStickerPack.getId(), existingStickerPackJsonObject, false);
        log("updateContentsJsonFileBasedOnCurrentData : " + status);
        if (status)
        {
            // Clearing makes the size zero, so the following getStickerPackList call fetches again
            // from the loader.
            stickerPacks.clear();
            getStickerPackList();
        }
    }

    public static String getAddToWhatsAppButtonText(Context context)
    {
        // Returns the built-in label until setAddToWhatsAppButtonText stores another one.
        return FbbUtils.getStringFromSharedPreferences(context, StickerPacksManager.ADD_TO_WHATSAPP_STICKER_MESSAGE, "Add To WhatsApp");
    }

    public static void setAddToWhatsAppButtonText(Context context, String newText)
    {
        FbbUtils.saveToSharedPreferences(context, StickerPacksManager.ADD_TO_WHATSAPP_STICKER_MESSAGE, newText);
    }

    public void log(String text)  {
        FbbUtils.log(getClass().getSimpleName(), text);
    }
}
