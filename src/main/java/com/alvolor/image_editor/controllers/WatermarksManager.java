/*
 * Keeps the watermark catalogue as a process-wide singleton. The catalogue is stored as a JSON
 * array string in shared preferences and copied into an in-memory list that every read uses. A
 * server refresh runs at most once a day unless forced. On success it rewrites the stored JSON,
 * reloads the list, and records the check time and the catalogue version, which the next request
 * sends back. A default watermark bitmap is decoded from a fixed file in the watermarks directory;
 * when that file is absent, a download to the same path starts, and no further downloads start
 * once one has succeeded in the process.
 */
package com.alvolor.image_editor.controllers;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.models.WatermarkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatermarksManager implements FbbLogger {

	/**
	 * Created lazily by getInstance without locking; once it is set, later calls reuse it and
	 * ignore their context argument.
	 */
	public static WatermarksManager sharedInstance;

	public Context applicationContext;
	/**
	 * Static, so it lasts for the whole process; it becomes true only when the default watermark
	 * download succeeds, and after that downloadDefaultWatermark returns at once.
	 */
	public static boolean isWatermarkDownloadInThisSession = false;
	/**
	 * The same list object is cleared and refilled on every reload, so references handed out by
	 * getWatermarkItems(false) or the listener see later refreshes.
	 */
	ArrayList<WatermarkItem> allWatermarksCache = new ArrayList<>();

	/**
	 * Decoded default watermark, kept until it is found recycled.
	 */
	private Bitmap defaultWatermark = null;

	private static class Constants {
		public static final String CURRENT_VERSION_CODE_SHARED_PREFS = "WATERMARK_CURRENT_VERSION_CODE_SHARED_PREFS";
		public static final String LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT = "LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT";
		/**
		 * One day in milliseconds (86,400,000); a successful server check is reused for this long.
		 */
		public static final long VERSION_CHECK_DURATION = AlarmManager.INTERVAL_DAY;

		/**
		 * Holds the last non-empty watermarks array from the server as a JSON string.
		 */
		public static final String WATERMARK_DATA_JSON_SHARED_PREFS = "WATERMARK_DATA_JSON_SHARED_PREFS";
	}


	private WatermarksManager(Context context) {
		// Only an Activity is swapped for its application context, so the long-lived singleton
		// does not hold an Activity; any other context is stored as given.
		this.applicationContext = (context instanceof Activity) ? context.getApplicationContext() : context;
		// Loads the stored catalogue so reads work before any server call.
		initWatermarkItemsFromSharedPrefs();
	}


	public static WatermarksManager getInstance(Context context) {
		if (sharedInstance != null) {
			return sharedInstance;
		}
		sharedInstance = new WatermarksManager(context);
		return sharedInstance;
	}

	public void initWatermarkItemsFromSharedPrefs() {
		if (allWatermarksCache == null) {
			allWatermarksCache = new ArrayList<>();
		}
		// Clearing first means a reload replaces the catalogue instead of appending duplicates.
		allWatermarksCache.clear();


		String jsonAssetsTemplates = FbbUtils.getStringFromSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, null);
		// With no stored string the cache stays empty; an unparseable string is logged and also
		// leaves it empty, because the clear has already happened.
		if (!TextUtils.isEmpty(jsonAssetsTemplates)) {
			try {
				allWatermarksCache.addAll(convertJsonArrayOfWatermarkItemsToArrayList(new JSONArray(jsonAssetsTemplates)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private ArrayList<WatermarkItem> convertJsonArrayOfWatermarkItemsToArrayList(JSONArray jsonArray) {

		ArrayList<WatermarkItem> newWatermarkItems = new ArrayList<>();
		for (int counter = 0; counter < jsonArray.length(); counter++) {
			try {
				// An entry that fails to parse is logged and skipped, so one bad entry does not
				// drop the rest.
				WatermarkItem watermarkItem = WatermarkItem.from(jsonArray.getJSONObject(counter));
				newWatermarkItems.add(watermarkItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newWatermarkItems;
	}


	public ArrayList<WatermarkItem> getWatermarkItems(boolean getDefaultItemsOnly) {
		ArrayList<WatermarkItem> newList;
		if (getDefaultItemsOnly == true) {
			// create a new list, iterate and get validItems only.
			newList = new ArrayList<>();
			for (WatermarkItem watermarkItem : allWatermarksCache) {
				if (watermarkItem.isShownInDefaultWatermarkList()) {
					newList.add(watermarkItem);
				}
			}
		} else {
			// Returns the live cache itself, not a copy, so changes made by the caller alter the
			// cache.
			newList = allWatermarksCache;
		}
		return newList;
	}

	public WatermarkItem getWatermarkFromCache(long id) {
		WatermarkItem toReturn = null;
		for (WatermarkItem watermark : allWatermarksCache) {
			// The first item with a matching id wins; null is returned when none matches.
			if (watermark.getId() == id) {
				toReturn = watermark;
				break;
			}
		}
		return toReturn;
	}

	public void getLatestWatermarkItemsFromServerIfRequired(boolean forceLoad, GetAllWatermarkItemsListener listener) {
		// An unforced request within a day of the last success answers synchronously from the
		// cache, with no network call.
		if (!forceLoad && isLatestAppVersionDetailsCheckedAlready()) {
			log("getLatestTemplateDataFromServer: Checked already true");
			listener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);
		} else {
			getAllWatermarkItemsFromServer(listener);
		}
	}

	public void resetSyncDataTimeout() {
		// With the timestamp gone, the check reads the default 0 and reports not checked, so the
		// next unforced request goes to the server.
		FbbUtils.removeFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT);
	}


	/**
	 * Returns whether or not the latest watermarks from server have been checked before or not.
	 * this is based on last time stamp and {@link Constants#VERSION_CHECK_DURATION}
	 *
	 * @see Constants#VERSION_CHECK_DURATION
	 */
	public boolean isLatestAppVersionDetailsCheckedAlready() {
		long dateLong = FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, 0);
		// 0 means never checked, or reset by resetSyncDataTimeout.
		if (dateLong == 0) {
			return false;
		}

		long currentDate = new Date().getTime();
		long durationInMillis = currentDate - dateLong;

		// Example: last check at 10:00, now 09:00 the next day gives 82,800,000 ms, which is not
		// over the limit, so the check counts as done; at 11:00 it is 90,000,000 ms and a new
		// check is due. A clock set back gives a negative difference, which also counts as
		// checked.
		if (durationInMillis > Constants.VERSION_CHECK_DURATION) {
			return false;
		}
		return true;
	}

	/**
	 * Download latest watermarks from server and update itself accordingly.
	 *
	 * @param listener
	 */
	public FbbApi.ExecuteApiRequestAsyncTask getAllWatermarkItemsFromServer(final GetAllWatermarkItemsListener listener) {


		FbbApi.SimpleApiRequestExpectingObjectListener apiRequestListener = new FbbApi.SimpleApiRequestExpectingObjectListener() {
			@Override
			public FbbApi.ApiEndpoints getApiRequestEndPoint() {
				return FbbApi.ApiEndpoints.GET_WATERMARKS;
			}

			@Override
			public JSONObject getApiRequestPayloadConfig() throws JSONException {
				JSONObject toReturn = new JSONObject();
				toReturn.put("deviceUniqueId", UserRegistrationManager.getInstance(applicationContext).getDeviceUniqueId());
				// Sends the version saved from the last successful response, or 1 before there is
				// one.
				toReturn.put("currentVersion", FbbUtils.getLongFromSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, 1));
				return toReturn;
			}

			@Override
			public void onApiRequestAlways(String responsePayload) {
				WatermarksManager.this.log("onApiRequestAlways :" + responsePayload);
			}

			@Override
			public void onApiRequestError(String responsePayload) {
				// The error path leaves the cache, the timestamp and the stored version unchanged.
				listener.onGetAllWatermarkItemsError(responsePayload);
			}

			@Override
			public void onApiRequestDone(JSONObject jsonObject) {

				try {

					// A response without a "watermarks" array throws here. The listener then hears
					// an error and the timestamp is not updated.
					final JSONArray allWatermarksJsonArray = jsonObject.getJSONArray("watermarks");

					// An empty array keeps the previous catalogue, but the timestamp and version
					// below are still updated.
					if (allWatermarksJsonArray.length() > 0) {
						// save json to shared prefs and refresh local cache from shared prefs
						FbbUtils.saveToSharedPreferences(applicationContext, Constants.WATERMARK_DATA_JSON_SHARED_PREFS, allWatermarksJsonArray.toString());

						// Reloads from the string just saved, so the cache and the stored JSON
						// match.
						initWatermarkItemsFromSharedPrefs();
					}

					// update last checked timestamp and update this in shared prefs
					FbbUtils.saveToSharedPreferences(applicationContext, Constants.LATEST_WATERMARKS_VERSION_LAST_CHECKED_AT, new Date().getTime());

					// save the latest version code to shared prefs
					FbbUtils.saveToSharedPreferences(applicationContext, Constants.CURRENT_VERSION_CODE_SHARED_PREFS, jsonObject.optLong("version", 1));

					// A missing "version" field was stored as 1 above; the listener receives the
					// live cache list.
					listener.onGetAllWatermarkItemsSuccessful(allWatermarksCache);

				} catch (JSONException e) {
					e.printStackTrace();
					listener.onGetAllWatermarkItemsError(e.getMessage());
				}
			}
		};
		return FbbApi.executeApiRequest(apiRequestListener);
	}


	public Bitmap getDefaultWatermark() {
		try {
			if (defaultWatermark != null) {
				// A recycled bitmap can no longer be drawn, so it is dropped and reloaded from
				// disk.
				if (!defaultWatermark.isRecycled()) {
					return defaultWatermark;
				} else {
					defaultWatermark = null;
				}
			}

			File watermarkDir = FbbFileSystem.getWatermarksDirectory();
			if (!watermarkDir.exists()) {
				watermarkDir.mkdirs();
			}
			// Same file name that the download saves to, so a later call picks up a finished
			// download.
			File defaultWatermarkFile = new File(watermarkDir, "mtm.mtmi");
			if (defaultWatermarkFile.exists()) {
				defaultWatermark = FileIconLoader.getBitmapIcon(applicationContext, defaultWatermarkFile, true, FileIconLoader.THUMBNAIL_SIZE.PX_400);
			} else {
				// This call then returns null, because the field is still unset.
				downloadDefaultWatermark();
			}

		} catch (Exception e) {
			// Any failure is logged, and the current field value, possibly null, is returned.
			e.printStackTrace();
		}
		return defaultWatermark;
	}


	public void downloadDefaultWatermark() {
		// Stops repeat downloads once one has succeeded in this process; a failure leaves the flag
		// false, so a later call tries again.
		if (isWatermarkDownloadInThisSession) {
			return;
		}
		// A device with the watermark hidden never downloads it.
		if (UserRegistrationManager.getInstance(applicationContext).isWatermarkHiddenForDevice()) {
			return;
		}
		FbbApi.DownloadFileListener listener = new FbbApi.DownloadFileListener() {

			@Override
			public void onBeforeStart() {

			}

			@Override
			public String getDownloadUrl() {
				return FbbApi.ERP_TRIMMED_ROOT + "/mtm_default_watermark_4800_plus.png";
			}

			@Override
			public String getFilePathToSave() {
				File watermarkDir = FbbFileSystem.getWatermarksDirectory();
				if (!watermarkDir.exists()) {
					watermarkDir.mkdirs();
				}
				File defaultWatermarkFile = new File(watermarkDir, "mtm.mtmi");
				return defaultWatermarkFile.getAbsolutePath();
			}

			@Override
			public void onDownloadSuccessful() {

				// Only success sets the flag; the failure, progress and always callbacks do
				// nothing.
				isWatermarkDownloadInThisSession = true;
			}

			@Override
			public void onDownloadFailed(String errorMessage) {

			}

			@Override
			public void onDownloadProgress(int progressPercent) {

			}

			@Override
			public int getFileLengthInBytes() {
				return 0;
			}

			@Override
			public void onDownloadAlways(String filePath) {

			}
		};
		FbbApi.downloadFileFromNetwork(listener);
	}


	@Override
	public void log(String data) {
		// Tags each log line with the runtime class's simple name.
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


	/**
	 * Success receives the live cache list; error receives either the server's payload or the JSON
	 * exception message.
	 */
	public interface GetAllWatermarkItemsListener {
		void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> allWatermarkItems);

		void onGetAllWatermarkItemsError(String errorMessage);
	}
}
