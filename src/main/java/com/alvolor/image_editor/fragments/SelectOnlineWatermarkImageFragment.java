/*
 * Shows a picker of downloadable watermark images as two grids: a one-row strip of recently used
 * items and a grid of every item the watermarks manager knows. Creating the view builds the recent
 * strip, then the full grid, then asks the manager for newer items and rebuilds the full grid only
 * when the item count changes. In the full grid, thumbnails load for the visible cells only, after
 * scrolling has paused for 300 ms; the recent strip loads thumbnails as its cells are built.
 * Tapping an item whose original file exists passes that file's absolute path to the parent
 * listener. Choosing from the full grid also puts the item's id first in a JSON id list in shared
 * preferences, which the recent strip reads the next time it is built.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.WatermarksManager;
import com.alvolor.image_editor.models.WatermarkItem;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectOnlineWatermarkImageFragment extends FbbFragment {
    private static final long MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES = 1024 * 100;
    /**
     * Shared-preferences key under which the recent list is saved as a JSON array of item ids,
     * newest first.
     */
    String RECENTLY_USED_ONLINE_WATERMARK_IMAGES = "RECENTLY_USED_ONLINE_WATERMARK_IMAGES";

    WatermarksManager watermarksManager;

    ProgressBar pbLoading;
    /**
     * This is the same list object the full grid's adapter holds, so clearing and refilling it and
     * then calling notifyDataSetChanged updates the grid in place.
     */
    ArrayList<WatermarkItem> defaultWatermarkItems;
    WatermarkItemsAdapter watermarkItemsAdapter;
    GridView gvWatermarkItems;

    View imgRefreshButton;

    GridView gvRecentlyUsedWatermarkItems;
    WatermarkItemsAdapter recentlyUsedWatermarkImagesAdapter;

    /**
     * This handler and runnable debounce thumbnail loading: each trigger removes the pending run
     * and posts a new one 300 ms later, so only the last trigger in a burst loads anything.
     */
    Handler loadThumbnailHandler;
    Runnable loadThumbnailRunnable;

    /**
     * Receives the absolute path of the chosen image; no tap handler checks it for null.
     */
    SelectOnlineWatermarkImageFragmentListener parentListener;

    /**
     * The listener goes straight into a field and not into arguments, so it exists only on the
     * instance made here.
     */
    public static SelectOnlineWatermarkImageFragment newInstance(SelectOnlineWatermarkImageFragmentListener parentListener1) {
        SelectOnlineWatermarkImageFragment selectDefaultWatermarkImageFragment = new SelectOnlineWatermarkImageFragment();
        selectDefaultWatermarkImageFragment.parentListener = parentListener1;
        return selectDefaultWatermarkImageFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view must be inflated before initialize runs, because every setup step looks up
        // views through rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_default_watermark_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeRecentlyUsedWatermarkImagesGridView();
        initializeAllWatermarkImagesGridView();
        // Passing false asks the manager to fetch only if it decides that a fetch is needed; the
        // refresh button passes true.
        loadWatermarkItemsFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        watermarksManager = WatermarksManager.getInstance(getActivity());
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWatermarkItemsFromServerAndShow(true);
            }
        });
        imgRefreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * While a request is pending, the progress bar replaces the refresh button, and both callbacks
     * swap them back, so the user cannot start a second request from the button.
     */
    protected void loadWatermarkItemsFromServerAndShow(boolean isRefresh) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        // The count is taken before the request so the success callback can tell whether the
        // manager's list grew or shrank.
        final int oldSize = watermarksManager.getWatermarkItems(true).size();
        watermarksManager.getLatestWatermarkItemsFromServerIfRequired(isRefresh, new WatermarksManager.GetAllWatermarkItemsListener() {
            @Override
            public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> arrWatermarkItems) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllWatermarkItemsSuccessful (" + oldSize + ") : " + arrWatermarkItems + " : " + arrWatermarkItems.size());
                // A change is detected by count alone. For example, 20 items before and 25 after
                // rebuilds the grid, but a result with the same 20 items, even if they differ,
                // leaves the grid as it is.
                if (watermarksManager.getWatermarkItems(true).size() != oldSize) {
                    defaultWatermarkItems.clear();
                    defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));
                    watermarkItemsAdapter.notifyDataSetChanged();
                    // New cells have no thumbnails yet, so the debounced loader is rescheduled to
                    // fill the cells now on screen.
                    loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                    loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
                }
            }

            @Override
            public void onGetAllWatermarkItemsError(String errorMessage) {
                log("onGetAllWatermarkItemsError : " + errorMessage);
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initializeRecentlyUsedWatermarkImagesGridView() {
        gvRecentlyUsedWatermarkItems = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkItems);
        ArrayList<WatermarkItem> watermarkItems = getRecentlyUsedWatermarkItems();
        // When there are no recent items, the whole recent section is hidden, but the grid is
        // still set up with an empty adapter.
        if (watermarkItems.size() == 0) {
            rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }

        log("recent watermarkItems Count : " + watermarkItems.size());
        recentlyUsedWatermarkImagesAdapter = new WatermarkItemsAdapter(getActivity(), watermarkItems, true);
        gvRecentlyUsedWatermarkItems.setAdapter(recentlyUsedWatermarkImagesAdapter);
        gvRecentlyUsedWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WatermarkItem watermarkItem = recentlyUsedWatermarkImagesAdapter.getItem(position);
                if (watermarkItem.getOriginalImageFile().exists()) {
                    parentListener.onOnlineWatermarkImageSelected(watermarkItem.getOriginalImageFile().getAbsolutePath());
                }
            }
        });
        // Width and column count both follow the item count, which forces a single row: 4 items
        // give a 360 dp wide grid with 4 columns of 90 dp each.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkItems.getLayoutParams();
        layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 90) * recentlyUsedWatermarkImagesAdapter.getCount();
        gvRecentlyUsedWatermarkItems.setLayoutParams(layoutParams);
        gvRecentlyUsedWatermarkItems.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90));
        gvRecentlyUsedWatermarkItems.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
    }

    /**
     * Reads the saved id array and maps each id through the manager's cache. An id missing from
     * the cache is skipped, and a missing, empty or malformed value yields an empty list.
     */
    public ArrayList<WatermarkItem> getRecentlyUsedWatermarkItems() {
        ArrayList<WatermarkItem> result = new ArrayList<>();
        String arrayJsonStr = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_ONLINE_WATERMARK_IMAGES, null);
        if (!TextUtils.isEmpty(arrayJsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(arrayJsonStr);
                int count = jsonArray.length();
                // Only the first 10 saved ids are read, although saving does not shorten the
                // array.
                if (count > 10)
                    count = 10;
                for (int i = 0; i < count; i++) {
                    long watermarkItemId = jsonArray.getLong(i);
                    WatermarkItem watermarkItem = watermarksManager.getWatermarkFromCache(watermarkItemId);
                    if (watermarkItem != null)
                        result.add(watermarkItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Moves the item to the front of the saved list. The adapter's current items come after it,
     * with any equal entry taken out, so it is saved only once.
     */
    public void addRecentlyUsedWatermarkImage(WatermarkItem watermarkItemToAdd) {
        // This is the adapter's own backing list, so the removal below also changes what the
        // recent adapter holds.
        ArrayList<WatermarkItem> watermarkItems = recentlyUsedWatermarkImagesAdapter.getAllItems();
        int sameIndex = -1;
        if (watermarkItems != null) {
            for (int i = 0; i < watermarkItems.size(); i++) {
                if (watermarkItems.get(i).equals(watermarkItemToAdd)) {
                    sameIndex = i;
                    break;
                }
            }
        }
        // Example: the strip holds ids 5, 3 and 9 and the user picks 3. Index 1 is removed and the
        // saved array becomes [3, 5, 9].
        if (sameIndex != -1)
            watermarkItems.remove(sameIndex);
        log("addRecentlyUsedWatermarkImage Online : already found at " + sameIndex);
        log("adding RecentlyUsedWatermarkImage To Shared Prefs : " + watermarkItemToAdd);

        JSONArray jsonArray = new JSONArray();
        try {
            int index = 0;
            jsonArray.put(index, watermarkItemToAdd.getId());
            index++;

            for (WatermarkItem watermarkItem : watermarkItems) {
                jsonArray.put(index, watermarkItem.getId());
                index++;
            }

            // Only shared preferences are updated here; the recent grid on screen is not redrawn.
            FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_ONLINE_WATERMARK_IMAGES, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeAllWatermarkImagesGridView() {
        gvWatermarkItems = (GridView) rootView.findViewById(R.id.gvWatermarkItems);
        defaultWatermarkItems = new ArrayList<>();
        // The full grid starts from the manager's list read with false, while the fetch callback
        // compares and refills using true.
        defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(false));
        watermarkItemsAdapter = new WatermarkItemsAdapter(getActivity(), defaultWatermarkItems, false);
        gvWatermarkItems.setAdapter(watermarkItemsAdapter);
        gvWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WatermarkItem watermarkItem = watermarkItemsAdapter.getItem(position);
                // A tap on an item whose original file does not exist does nothing: nothing is
                // recorded and the parent is not notified.
                if (watermarkItem.getOriginalImageFile().exists()) {
                    addRecentlyUsedWatermarkImage(watermarkItem);
                    parentListener.onOnlineWatermarkImageSelected(watermarkItem.getOriginalImageFile().getAbsolutePath());
                }
            }
        });

        loadThumbnailHandler = new Handler();
        loadThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                // If -1 comes back it is treated as 0, so the loop starts at the first item.
                int startIndex = gvWatermarkItems.getFirstVisiblePosition();
                if (startIndex == -1)
                    startIndex = 0;

                int endIndex = gvWatermarkItems.getLastVisiblePosition();
                if (endIndex > watermarkItemsAdapter.getCount())
                    endIndex = watermarkItemsAdapter.getCount() - 1;

                // Both ends are inclusive, so every cell from the first to the last visible
                // position gets a load request.
                for (int i = startIndex; i <= endIndex; i++) {
                    watermarkItemsAdapter.loadThumbnailForItem(i);
                }
            }
        };

        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll event pushes the pending load back another 300 ms, so loading starts
                // only once scrolling has settled.
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }
        };
        gvWatermarkItems.setOnScrollListener(onScrollListener);
        // The grid has laid out no cells when it is first set up, so a fake scroll 500 ms later
        // starts the first thumbnail load for the visible cells.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onScrollListener.onScroll(gvWatermarkItems, 0, 0, 0);
            }
        }, 500);
    }

    public interface SelectOnlineWatermarkImageFragmentListener {
        void onOnlineWatermarkImageSelected(String filePath);
    }

    /**
     * Adapter that keeps one inflated cell per item name for its whole life and loads each cell's
     * image once, either as the cell is built or when loadThumbnailForItem is called.
     */
    static class WatermarkItemsAdapter extends ArrayAdapter<WatermarkItem> {
        Context context;
        ArrayList<WatermarkItem> watermarkItems;
        LayoutInflater layoutInflater;

        /**
         * Cells are keyed by item name, so two items with the same name share one cell view.
         */
        HashMap<String, View> viewsCache;
        /**
         * A name maps to true while a load is in progress or done, and to false after a failed
         * load, which lets a later call try again.
         */
        HashMap<String, Boolean> isThumbnailLoadedMap;

        /**
         * When true, getView starts the thumbnail load for each cell it returns; when false, the
         * owner must call loadThumbnailForItem.
         */
        boolean autoloadThumbnails;

        public WatermarkItemsAdapter(Context context, ArrayList<WatermarkItem> watermarkItems, boolean autoloadThumbnails) {
            super(context, 0, watermarkItems);
            this.context = context;
            this.watermarkItems = watermarkItems;
            this.autoloadThumbnails = autoloadThumbnails;
            layoutInflater = LayoutInflater.from(context);

            viewsCache = new HashMap<>();
            isThumbnailLoadedMap = new HashMap<>();
        }

        @Override
        public int getCount() {
            return watermarkItems.size();
        }

        public ArrayList<WatermarkItem> getAllItems() {
            return watermarkItems;
        }

        @Override
        public WatermarkItem getItem(int position) {
            return watermarkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WatermarkItem watermarkItem = getItem(position);

            View viewToReturn;
            // The recycled convertView is ignored: a cell is inflated once per name and the cached
            // view is returned each later time.
            if (!viewsCache.containsKey(watermarkItem.getName())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);
                viewsCache.put(watermarkItem.getName(), viewToReturn);
            } else {
                viewToReturn = viewsCache.get(watermarkItem.getName());
            }

            if (autoloadThumbnails) {
                loadThumbnailForItem(position);
            }

            return viewToReturn;
        }

        /**
         * Loads an item's original image into its cached cell. It does nothing if a load is in
         * progress or finished, or if getView has not yet built that item's cell.
         */
        public void loadThumbnailForItem(final int position) {
            final WatermarkItem watermarkItem = getItem(position);

            if (!isThumbnailLoadedMap.containsKey(watermarkItem.getName()) || !isThumbnailLoadedMap.get(watermarkItem.getName())) {

                if (viewsCache.containsKey(watermarkItem.getName())) {
                    // The flag is set before the async call starts, so repeated triggers during a
                    // load do not start duplicate loads.
                    isThumbnailLoadedMap.put(watermarkItem.getName(), true);

                    watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            // The cell is looked up by name when the result arrives, so the bitmap
                            // goes into the view cached for that item.
                            ImageView imageView = (ImageView) viewsCache.get(watermarkItem.getName()).findViewById(R.id.imageView);
                            imageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            // Clearing the flag on error lets the next scroll-triggered or getView
                            // call try the load again.
                            isThumbnailLoadedMap.put(watermarkItem.getName(), false);
                        }
                    });
                }
            }
        }
    }


}
