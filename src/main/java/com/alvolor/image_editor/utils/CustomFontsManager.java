/*
 * Keeps one manager per language, each holding three font lists: inbuilt fonts parsed from a JSON
 * configuration in the assets, downloaded fonts parsed from a JSON file on disk, and local fonts
 * listed from .ttf files in the language's unicode and legacy directories. getSharedInstance
 * caches managers in a static map, and the private constructor creates the font directories and
 * loads all three lists once. Lookups by id search inbuilt, then downloaded, then local fonts.
 * Changes to downloaded fonts update both downloadedCustomFonts and downloadedFontsJsonArr, then
 * rewrite the download configuration file from that array. Recently used fonts are saved as a JSON
 * array of ids in shared preferences, and the server's font catalogue is cached statically across
 * all languages.
 */
package com.alvolor.image_editor.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFontsManager {

    Context context;
    CustomFontLanguage language;

    /**
     * Created lazily on the first call; each language maps to the manager built on its first
     * request.
     */
    static HashMap<CustomFontLanguage,CustomFontsManager> customFontManagersCache;

    public static CustomFontsManager getSharedInstance(Context context,CustomFontLanguage language) {
        // The application context is stored so that a cached manager does not hold on to a
        // caller's shorter-lived context.
        context=context.getApplicationContext();
        if (customFontManagersCache==null){
            customFontManagersCache=new HashMap<CustomFontLanguage,CustomFontsManager>();
        }
        // Only the first request for a language builds and loads a manager; later calls return
        // that same object and ignore the context they pass.
        if (!customFontManagersCache.containsKey(language)){
            customFontManagersCache.put(language, new CustomFontsManager(context, language));
        }
        return customFontManagersCache.get(language);
    }

    private CustomFontsManager(Context context,CustomFontLanguage language) {
        super();
        this.context = context;
        this.language=language;
        initialize();
    }

    private void initialize() {
        initializeVariables();
    }



    private void initializeVariables() {

        // The shared font directories must exist before the language's own directories are created
        // and before any configuration is read or any font file is listed.
        if (!FbbFileSystem.getCustomFontsDirectory().exists()){
            FbbFileSystem.getCustomFontsDirectory().mkdirs();
        }
        if (!FbbFileSystem.getLocalFontsDirectory().exists()){
            FbbFileSystem.getLocalFontsDirectory().mkdirs();
        }
        language.createRequiredLocalFontsDirectories();

        // A failure at any step below is caught and printed, and the steps after it in this block
        // are then skipped.
        try {

            //get static font data from assets
            FbbUtils.log("Getting font configuration : "+language.getConfigurationFilePath());
            JSONArray jsonArr=new JSONArray(FbbUtils.getJsonFromAssets(context,language.getConfigurationFilePath()));

            // The two flags passed to CustomFont.from are false,false here, true,false for
            // downloaded fonts and false,true for local fonts, which is what tells the three
            // sources apart.
            inbuiltCustomFonts = new ArrayList<CustomFont>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject fontInfo=	jsonArr.getJSONObject(i);
                inbuiltCustomFonts.add(CustomFont.from(fontInfo,language,false,false));

            }


            //get downloaded font data from disk

            FbbUtils.log("Getting downloaded font configuration : "+language.getDownloadConfigurationFile());

            // Starts empty so that a missing download configuration file gives zero downloaded
            // fonts; this array is what later gets rewritten to disk when fonts are added or
            // removed.
            downloadedFontsJsonArr=new JSONArray();
            if (this.language.getDownloadConfigurationFile().exists())
                downloadedFontsJsonArr=new JSONArray(FbbUtils.getJsonFromFile(this.language.getDownloadConfigurationFile()));
            if (downloadedCustomFonts==null){
                downloadedCustomFonts = new ArrayList<CustomFont>();
            }
            for (int i = 0; i < downloadedFontsJsonArr.length(); i++) {
                JSONObject fontInfo=	downloadedFontsJsonArr.getJSONObject(i);
                downloadedCustomFonts.add(CustomFont.from(fontInfo,language,true,false));
            }



            //get local font data from disk
            reloadLocalFontsFromDisk(false);




        }  catch (Exception e) {
            e.printStackTrace();
        }





    }




    /**
     * The first font whose id matches without regard to case wins, searched in the order inbuilt,
     * downloaded, local; for example "roboto" finds a font with id "Roboto". Returns null when
     * nothing matches.
     */
    public CustomFont getCustomFontFromId(String id){
        for (CustomFont customFont : inbuiltCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(id))
                return customFont;
        }
        for (CustomFont customFont : downloadedCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(id))
                return customFont;
        }
        for (CustomFont customFont : localCustomFonts) {
            if (customFont.getId().equalsIgnoreCase(id))
                return customFont;
        }
        return null;
    }




    /**
     * Filled during construction; the getters hand out these same list objects, so changes a
     * caller makes to them show up inside the manager.
     */
    ArrayList<CustomFont> inbuiltCustomFonts;
    ArrayList<CustomFont> downloadedCustomFonts;
    ArrayList<CustomFont> localCustomFonts;

    /**
     * Callbacks for fetching the catalogue of fonts that can be downloaded.
     */
    public interface GetAllAvailableCustomFontsToDownloadDataListener{
        public void onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(JSONObject availableCustomFonts);
        public void onGetAllAvailableCustomFontsToDownloadDataListenerError(String message);
    }

    /**
     * this is static so its available for all other custom fonts managers of different languages so not a requirement to make new call when switching languages at runtime
     */
    public static JSONObject availableCustomFonts;

    /**
     * When the catalogue is already cached, success is posted through a Handler on the calling
     * thread's looper after 1500 ms and null is returned because no request is made. Otherwise an
     * API request is started and its task is returned.
     */
    public static FbbApi.ExecuteApiRequestAsyncTask getAllAvailableCustomFontsToDownloadDataFromServer(final Context context,final GetAllAvailableCustomFontsToDownloadDataListener listener){

        if (availableCustomFonts!=null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(availableCustomFonts);
                }
            }, 1500);
            return  null;
        }

        return FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestError(String message) {
                listener.onGetAllAvailableCustomFontsToDownloadDataListenerError(message);
            }

            @Override
            public void onApiRequestDone(JSONObject respJson) {
                //done successfully now read data from json returned


                try {
                    // The "customFonts" object is cached statically, so later calls for any
                    // language skip the network. If that key is missing, the JSONException is
                    // printed and the listener receives neither callback.
                    availableCustomFonts = respJson.getJSONObject("customFonts");
                    listener.onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(availableCustomFonts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiRequestAlways(String responseJson) {
                FbbUtils.log("onApiRequestAlways :"+responseJson);
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {

                return FbbApi.ApiEndpoints.GET_ALL_CUSTOM_FONTS_DATA;
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                JSONObject payloadConfig=new JSONObject();
                payloadConfig.put("deviceUniqueId", UserRegistrationManager.getInstance(context).getDeviceUniqueId());
                return payloadConfig;
            }
        });

    }


    public ArrayList<CustomFont> getInbuiltCustomFonts() {
        return inbuiltCustomFonts;
    }

    public ArrayList<CustomFont> getDownloadedCustomFonts() {
        return downloadedCustomFonts;
    }

    JSONArray downloadedFontsJsonArr;
    /**
     * Only a non-null font that reports itself as downloaded is removed; otherwise the method
     * returns false and nothing changes. The JSON array is rebuilt without entries whose "id"
     * exactly equals the font's id, so with ids [a, b, c], removing b leaves [a, c], and the file
     * is then rewritten.
     */
    public boolean removeDownloadedCustomFont(CustomFont customFont) {
        boolean isRemoveSuccessful=false;
        if (customFont!=null&&customFont.isDownloaded()){
            JSONArray newArr=new JSONArray();
            int newArrIncrementer=0;
            //rebuild downloaded fonts json array
            for (int i=0;i<downloadedFontsJsonArr.length();i++){
                try {
                    JSONObject obj=	downloadedFontsJsonArr.getJSONObject(i);
                    // An entry that cannot be read or has no "id" throws here, is caught, and is
                    // left out of the rebuilt array.
                    if (!obj.getString("id").equals(customFont.getId())){
                        //this json object is part of font we dnt removing it
                        newArr.put(newArrIncrementer, obj);
                        newArrIncrementer++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


            downloadedFontsJsonArr=newArr;
            // Removes the first element equal to the given font, so the caller should pass the
            // instance held in this list.
            downloadedCustomFonts.remove(customFont);
            FbbUtils.createAndSaveFile(language.getDownloadConfigurationFilePath(), downloadedFontsJsonArr.toString());
            isRemoveSuccessful =true;
        }
        return isRemoveSuccessful;
    }





    JSONArray localFontsJsonArr;
    public ArrayList<CustomFont> getLocalCustomFonts() {
        return localCustomFonts;
    }




    /**
     * Writes one config entry per .ttf file, with id and fontFamily taken from the cleaned file
     * name, filename kept unchanged, and isUnicodeSupported set to true for files in the unicode
     * directory and false for files in the legacy directory. The result overwrites the local
     * configuration file.
     */
    private void makeListOfLocalFontsFromDisk() {

        JSONArray arr=new JSONArray();
        //go through all unicode files and add
        File[] files= this.language.getLocalFontsUnicodeDirectory().listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // The match is case-sensitive, so a file named "A.TTF" is skipped.
                return name!=null&&name.endsWith(".ttf");
            }
        });

        // listFiles returns null when the unicode directory cannot be listed; in that case no
        // config is written and any existing file stays as it was.
        if (files!=null){

            for (File file : files) {

                try {
                    JSONObject obj=new JSONObject();
                    obj.put("id", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                    obj.put("fontFamily", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                    obj.put("filename", file.getName());
                    obj.put("fontSubFamily", "Normal");
                    obj.put("defaultFontSize", 30);
                    obj.put("isUnicodeSupported", true);
                    arr.put(obj);

                } catch (Exception e) {
                    e.printStackTrace();
                }





            }



            //go through all legacy files and add
            files= this.language.getLocalFontsLegacyDirectory().listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return name!=null&&name.endsWith(".ttf");
                }
            });
            for (File file : files) {

                try {
                    JSONObject obj=new JSONObject();
                    obj.put("id", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                    obj.put("fontFamily", FbbUtils.replaceIllegalCharsInFileName(file.getName()));
                    obj.put("filename", file.getName());
                    obj.put("fontSubFamily", "Normal");
                    obj.put("defaultFontSize", 30);
                    obj.put("isUnicodeSupported", false);
                    arr.put(obj);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            //write down json to file
            FbbUtils.createAndSaveFile(this.language.getLocalConfigurationFile().getAbsolutePath(), arr.toString());





        }
    }

    /**
     * Pass true to rebuild the config from the files on disk, for example after fonts were added
     * or deleted. A JSONException from parsing the config is thrown to the caller.
     */
    public void reloadLocalFontsFromDisk(boolean forceLoadFontsFromDISKAndNotFromConfig) throws JSONException {

        FbbUtils.log("Getting local font configuration : "+this.language.getLocalConfigurationFile());
        localFontsJsonArr=new JSONArray();
        if (forceLoadFontsFromDISKAndNotFromConfig||!this.language.getLocalConfigurationFile().exists()){
            //rebuild the config from the font files on disk when forced
            //or when the config file does not exist yet;
            //an existing config file is otherwise not overwritten
            makeListOfLocalFontsFromDisk();
        }

        if (this.language.getLocalConfigurationFile().exists())
            localFontsJsonArr=new JSONArray(FbbUtils.getJsonFromFile(this.language.getLocalConfigurationFile()));
        if (localCustomFonts==null){
            localCustomFonts = new ArrayList<CustomFont>();
        }
        // Clearing first means each reload replaces the list instead of adding duplicates to it.
        localCustomFonts.clear();
        for (int i = 0; i < localFontsJsonArr.length(); i++) {
            JSONObject fontInfo=	localFontsJsonArr.getJSONObject(i);
            localCustomFonts.add(CustomFont.from(fontInfo, this.language,false,true));
        }
    }
    private static final String RECENTLY_USED_CUSTOM_FONTS = "RECENTLY_USED_CUSTOM_FONTS_@language@";


    /**
     *
     * @return recently used fonts, or only the default font if none were saved yet
     */
    public ArrayList<CustomFont> getRecentlyUsedCustomFonts() {
        // Fonts come back in saved order, with the most recent first. Ids that no longer resolve
        // are skipped. With nothing saved, the list holds only the default font. If the JSON is
        // malformed, only the fonts parsed before the error are returned.
        ArrayList<CustomFont> allUsedCustomFonts=new ArrayList<CustomFont>();
        //get from sharedpreferences json array of font ids
        String jsonStr=FbbUtils.getStringFromSharedPreferences(context, RECENTLY_USED_CUSTOM_FONTS.toString().replace("@language@", language.toString()), null);

        //check if anything was saved
        if (TextUtils.isEmpty(jsonStr)) {
            //no recetly used fonts add default
            allUsedCustomFonts.add(getDefaultCustomFont());
        }else {

            try {
                //list of font ids
                JSONArray fontIdsArray=new JSONArray(jsonStr);
                //go through each font id and add the font if it is known

                for (int i = 0; i < fontIdsArray.length(); i++) {
                    String fontId=	fontIdsArray.getString(i);
                    CustomFont customFont=getCustomFontFromId(fontId);
                    if (customFont!=null){
                        allUsedCustomFonts.add(customFont);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return allUsedCustomFonts;
    }

    /**
     * Moves the font to the front of the saved list. For example, saved [a, b, c] becomes [b, a,
     * c] when b is saved, and [d, a, b, c] when d is saved. On the first save of x the list
     * becomes [x, default], because an empty history yields the default font.
     */
    public void saveToRecentlyUsedCustomFonts(CustomFont newCustomFontToAdd) {
        //get recentl used custom fonts
        ArrayList<CustomFont> allUsedCustomFont= getRecentlyUsedCustomFonts();

        //check if new font to add already added before
        if (allUsedCustomFont.indexOf(newCustomFontToAdd)!=-1){
            //already exists before
            allUsedCustomFont.remove(newCustomFontToAdd);
        }

        allUsedCustomFont.add(0, newCustomFontToAdd);
        JSONArray allUsedCustomFontsJsonArr=new JSONArray();
        int count=0;
        for (CustomFont customFont : allUsedCustomFont) {
            try {
                allUsedCustomFontsJsonArr.put(count,customFont.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            count++;
        }

        FbbUtils.saveToSharedPreferences(context, RECENTLY_USED_CUSTOM_FONTS.toString().replace("@language@", language.toString()), allUsedCustomFontsJsonArr.toString());

    }

    /**
     * The JSON object and the CustomFont must describe the same font, because
     * removeDownloadedCustomFont later finds the JSON entry by its "id". The whole array is
     * rewritten to the download configuration file on each call.
     */
    public void saveAndAddNewDownloadedCustomFont(JSONObject customFontInfoObj,CustomFont newCustomFont) throws JSONException {
        CustomFontsManager.log("saveAndAddNewDownloadedCustomFont : "+newCustomFont);
        downloadedFontsJsonArr.put(downloadedFontsJsonArr.length(), customFontInfoObj);
        downloadedCustomFonts.add(newCustomFont);
        //save data to disk
        FbbUtils.createAndSaveFile(this.language.getDownloadConfigurationFilePath(), downloadedFontsJsonArr.toString());
        CustomFontsManager.log("saveAndAddNewDownloadedCustomFont json written to : "+this.language.getDownloadConfigurationFilePath());

    }

    public static void log(String s) {
        FbbUtils.log("CustomFontsManager",s);
    }

    /**
     * Returns the first inbuilt font when any exist, otherwise the first downloaded font; local
     * fonts are never considered.
     */
    public  CustomFont getDefaultCustomFont() {


        if (inbuiltCustomFonts.size()>0){
            return inbuiltCustomFonts.get(0);
        }else {
            return downloadedCustomFonts.get(0);
        }
    }
}
