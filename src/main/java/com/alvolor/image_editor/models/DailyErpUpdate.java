/*
 * Gives the daily ERP update a type in this package: the constructor forwards all eighteen
 * arguments unchanged to ErpUpdate, and this class adds no fields or behaviour of its own.
 */
package com.alvolor.image_editor.models;

import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;

import org.json.JSONObject;

public class DailyErpUpdate extends ErpUpdate
{

    /**
     * The arguments keep the same order as ErpUpdate's constructor, so any change to that
     * signature has to be mirrored here.
     */
    public DailyErpUpdate(long id, Type type, String title, String description, String primaryActionText,
                          long templateCategoryToDownloadId, String appPackageNameToOpen, String websiteLinkToOpen,
                          long clipArtCategoryToDownload, long quoteCategoryToShow,
                          long facebookPageToShow, int minimumAppVersionCode,
                          int maximumAppVersionCode, long maxDateInUtcMilliseconds,
                          boolean isNotificationShown, JSONObject thumbnailImageObj,
                          TimingMethod timingMethod, boolean doActionDirectly)
    {
        super(id, type, title, description, primaryActionText, templateCategoryToDownloadId, appPackageNameToOpen,
                websiteLinkToOpen, clipArtCategoryToDownload, quoteCategoryToShow, facebookPageToShow,
                minimumAppVersionCode, maximumAppVersionCode, maxDateInUtcMilliseconds, isNotificationShown,
                thumbnailImageObj, timingMethod, doActionDirectly);
    }
}
