/*
 * Builds and caches the list of share targets, keeping only the listed messaging apps that are
 * installed plus a final in-app "Other Apps" entry, and turns a chosen entry into a send intent.
 * populateMenuObject adds each cached entry to an Android Menu, and getShareMenuEntry maps a menu
 * item id back to its entry. Each entry shares an image or text by calling the static intent
 * helpers with its own package name, while the "Other Apps" entry opens the system share menu
 * instead. A share message to append is kept in shared preferences, with a string resource as the
 * default.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Menu;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;

public class SimpleShareMenuFactory {

    /**
     * Cached once per process by getShareMenuEntryList and null until its first call. Later calls
     * return the same list without checking again which apps are installed.
     */
    private static ArrayList<ShareMenuEntry> shareMenuEntryList;

    public static String getShareMessageToAppend(Context context){
        String textToAppend = FbbUtils.getStringFromSharedPreferences(context, "SHARE_MESSAGE_TO_APPEND", null);
        // Both a missing preference and a saved empty string fall back to the default resource
        // text.
        if(TextUtils.isEmpty(textToAppend)){
            textToAppend = context.getString(R.string.defaultShareMessageToAppend);
        }

        return textToAppend;
    }

    public static void setShareMessageToAppend(Context context, String strMessage){
        FbbUtils.saveToSharedPreferences(context, "SHARE_MESSAGE_TO_APPEND", strMessage);
    }


    public static void populateMenuObject(Context context, Menu menu){
        ArrayList<ShareMenuEntry> list = getShareMenuEntryList(context);
        for(ShareMenuEntry entry : list){
            // Entries handled inside the app go into group 1 and external apps into group 0. The
            // entry's unique id becomes the item id, so a clicked item can be looked up again.
            if(entry.isHandledWithinWhatsTools){
                menu.add(1, entry.uniqueId, 0, entry.displayName).setIcon(entry.drawableResId);
            }
            else {
                menu.add(0, entry.uniqueId, 0, entry.displayName).setIcon(entry.drawableResId);
            }
        }
    }


    /**
     * Reads the cached list directly, so getShareMenuEntryList or populateMenuObject must have run
     * first. Returns the first entry with a matching id, or null if none matches.
     */
    public static ShareMenuEntry getShareMenuEntry(int uniqueId){
        ShareMenuEntry found = null;

        for(ShareMenuEntry entry : shareMenuEntryList){
            if(entry.uniqueId == uniqueId){
                found = entry;
                break;
            }
        }

        return found;
    }

    public static ArrayList<ShareMenuEntry> getShareMenuEntryList(Context context){
        if(shareMenuEntryList != null){
            return shareMenuEntryList;
        }

        ArrayList<ShareMenuEntry> sourceList = new ArrayList<>();
        sourceList.add(new ShareMenuEntry(1001, "WhatsApp", "com.whatsapp", R.drawable.ic_share_whatsapp, 0));
        sourceList.add(new ShareMenuEntry(1002, "Messenger", "com.facebook.orca", R.drawable.ic_share_facebook, 3));
        sourceList.add(new ShareMenuEntry(1003, "Hike", "com.bsb.hike", R.drawable.ic_share_hike, 1));
        sourceList.add(new ShareMenuEntry(1004, "Gmail", "com.google.android.gm", R.drawable.ic_share_gmail, 1));
        sourceList.add(new ShareMenuEntry(1005, "Hangouts", "com.google.android.talk", R.drawable.ic_share_hangouts, 1));
        sourceList.add(new ShareMenuEntry(1006, "WeChat", "com.tencent.mm", R.drawable.ic_share_wechat, 1));
        sourceList.add(new ShareMenuEntry(1007, "Skype", "com.skype.raider", R.drawable.ic_share_skype, 1));
        sourceList.add(new ShareMenuEntry(1009, "Imo", "com.imo.android.imoim", R.drawable.ic_share_imo, 1));
        sourceList.add(new ShareMenuEntry(10010, "Kik", "kik.android", R.drawable.ic_share_kik, 1));
        sourceList.add(new ShareMenuEntry(10011, "Soma", "com.instanza.baba", R.drawable.ic_share_soma, 1));
        sourceList.add(new ShareMenuEntry(10012, "Line", "jp.naver.line.android", R.drawable.ic_share_line, 1));
        sourceList.add(new ShareMenuEntry(10013, "BBM", "com.bbm", R.drawable.ic_share_bbm, 1));
        sourceList.add(new ShareMenuEntry(10014, "Viber", "com.viber.voip", R.drawable.ic_share_viber, 1));
        sourceList.add(new ShareMenuEntry(10015, "Facebook", "com.facebook.katana", R.drawable.ic_share_facebook, 3));
        sourceList.add(new ShareMenuEntry(10016, "Facebook Lite", "com.facebook.lite", R.drawable.ic_share_facebook, 3));
        sourceList.add(new ShareMenuEntry(10017, "Twitter", "com.twitter.android", R.drawable.ic_twitter, 1));

        shareMenuEntryList = new ArrayList<>();
        // Keeps the source order, so WhatsApp comes first when it is installed; apps that are not
        // installed are dropped.
        for(ShareMenuEntry possibleCandidate : sourceList){
            if(FbbUtils.isAppInstalled(context, possibleCandidate.packageName)){
                shareMenuEntryList.add(possibleCandidate);
            }
        }

        // Added after the filter and without an install check, so the list always ends with this
        // entry, even when none of the listed apps is installed.
        shareMenuEntryList.add(new ShareMenuEntry(4005, "Other Apps", "com.whatstools.showOtherApps", R.drawable.ic_google_play, 2, true));

        return shareMenuEntryList;
    }


    public static void openExternalAppForSharingImage(Context context, String packageName, String fileAbsolutePath, String textToAppendToShare, boolean openAsNewTask) {
        try {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            // The authority string must match the FileProvider declared in the app manifest.
            // getUriForFile throws if the file lies outside the provider's configured paths, and
            // that exception lands in the outer catch.
            Uri uri = FileProvider.getUriForFile(context, "com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.provider", new File(fileAbsolutePath));
            log("New uri : " + uri);

            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The same text is sent as both body and subject; a null or empty text adds neither.
            if(!TextUtils.isEmpty(textToAppendToShare)){
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToAppendToShare);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, textToAppendToShare);
            }
            // Only GIFs get image/gif; every other file, PNG included, is labelled image/jpeg.
            if (FileIconLoader.isGifFile(fileAbsolutePath)) {
                sendIntent.setType("image/gif");
            } else {
                sendIntent.setType("image/jpeg");
            }
            // Limiting the intent to one package skips the chooser. If that app is missing,
            // startActivity throws and the error goes to ExceptionManager.
            sendIntent.setPackage(packageName);

            if(openAsNewTask) {
                // Needed when the context is not an Activity, since Android refuses to start an
                // activity from such a context without this flag.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            try {
                // Lets the target app read the content URI without holding storage permission of
                // its own.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }

            context.startActivity(sendIntent);
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in openExternalAppForSharingImage :- " + openAsNewTask + " - " + packageName);
        }
    }

    public static void openExternalAppForSharingText(Context context, String packageName, String strMessage, boolean openAsNewTask) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(packageName);

            if(openAsNewTask) {
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(sendIntent);
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in openExternalAppForSharingText :- " + openAsNewTask);
        }
    }



    public static void log(String data){
        FbbUtils.log("SimpleShareMenuFactory", data);
    }


    public interface OnShareMenuItemSelectedListener {
        void onShareMenuItemSelected(ShareMenuEntry menuEntry);
    }




    public static class ShareMenuEntry {

        public final int uniqueId;
        public final int drawableResId;
        public final int domainTypeToUse;

        public String packageName;
        public String displayName;
        /**
         * True only when the six-argument constructor is passed true, as for Other Apps. It
         * decides both the menu group and whether a click is handled inside the app.
         */
        public boolean isHandledWithinWhatsTools;


        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableId, int domainTypeToUse, boolean isHandledWithinWhatsTools) {
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableId;
            this.isHandledWithinWhatsTools = isHandledWithinWhatsTools;
            this.domainTypeToUse = domainTypeToUse;
        }

        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableId, int domainTypeToUse) {
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableId;
            this.isHandledWithinWhatsTools = false;
            this.domainTypeToUse = domainTypeToUse;
        }


        public void handleShareClickForImage(Context context, String fileAbsolutePath, String textToAppendToShare, boolean openAsNewTask){
            // Only the Other Apps package name is handled here; it opens the system share menu and
            // drops textToAppendToShare. Any other in-app package name does nothing.
            if(isHandledWithinWhatsTools) {
                switch (packageName) {
                    case "com.whatstools.showOtherApps":
                        FbbUtils.showNativeShareMenuForSharingImage(context, fileAbsolutePath, "Share Image", openAsNewTask, false);
                        break;
                }
            }
            else {
                shareImage(context, fileAbsolutePath, textToAppendToShare, openAsNewTask);
            }
        }

        public void shareImage(Context context, String fileAbsolutePath, String textToAppendToShare, boolean openAsNewTask){
            SimpleShareMenuFactory.openExternalAppForSharingImage(context, packageName, fileAbsolutePath, textToAppendToShare, openAsNewTask);
        }

        public void shareText(Context context, String strMessage, boolean openAsNewTask){
            SimpleShareMenuFactory.openExternalAppForSharingText(context, packageName, strMessage, openAsNewTask);
        }

        @Override
        public String toString() {
            return uniqueId + " => " + displayName + " ,, " + packageName;
        }
    }



}
