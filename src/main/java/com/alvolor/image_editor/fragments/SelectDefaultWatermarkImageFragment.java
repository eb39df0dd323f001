/*
 * Shows a dialog where the user picks a watermark image from two grids. The first is a single row
 * of up to five recently used items, read from shared preferences. The second holds the watermarks
 * manager's full list, refreshed once from the server after the dialog opens. Picking an item
 * whose original image file exists reports it to the parent listener and dismisses the dialog;
 * picks from the full grid are also added to the front of the stored recent list first. Full-grid
 * thumbnails load only for visible cells, through a debounced runnable that scroll events drive.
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

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.WatermarksManager;
import com.alvolor.image_editor.models.WatermarkItem;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDefaultWatermarkImageFragment extends FbbDialogFragment {
	
	public static interface SelectDefaultWatermarkImageFragmentListener {
		void onDefaultWatermarkImageSelected(WatermarkItem defaultWatermarkItem);
		void onDefaultWatermarkImageCancelled();
	}
	
	/**
	 * Set only by newInstance; the click handlers call it directly when an item is picked.
	 */
	SelectDefaultWatermarkImageFragmentListener parentListener;
	
	public static SelectDefaultWatermarkImageFragment newInstance(SelectDefaultWatermarkImageFragmentListener parentListener) {
		SelectDefaultWatermarkImageFragment fragment = new SelectDefaultWatermarkImageFragment();
		fragment.parentListener = parentListener;
		return fragment;
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateRootView(inflater, container);
		// Runs after inflation because every initialization step looks its views up under
		// rootView.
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
		// Must run first: the manager and progress bar it assigns are used by every later step.
		initializeVariables();
		initializeRecentlyUsedWatermarkImagesGridView();
		initializeAllWatermarkImagesGridView();
		// Runs last so that the full-grid list, adapter and thumbnail handler it touches already
		// exist.
		loadWatermarkItemsFromServerAndShow();
	}
	
	WatermarksManager watermarksManager;
	
	ProgressBar pbLoading;
	protected void loadWatermarkItemsFromServerAndShow() {
		
		pbLoading.setVisibility(View.VISIBLE);
		
		// Item count taken before the request, so the callback can tell whether the request
		// changed the cached list.
		final int oldSize = watermarksManager.getWatermarkItems(true).size(); 

		watermarksManager.getLatestWatermarkItemsFromServerIfRequired(false, new WatermarksManager.GetAllWatermarkItemsListener() {
			
			@Override
			public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarksCache) {
				pbLoading.setVisibility(View.GONE);
				
				log("onGetAllWatermarkItemsSuccessful (" + oldSize + ") : " + watermarksCache + " : " + watermarksCache.size());
				
				// The grid is rebuilt only when the count differs: for example 12 items before and
				// 15 after triggers a refresh, while 12 and 12 leaves the grid as it was.
				if (watermarksManager.getWatermarkItems(true).size() != oldSize) {
					// Refills the same list instance the adapter holds, so notifying the adapter
					// is enough to show the new items.
					defaultWatermarkItems.clear();
					defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));
					watermarkItemsAdapter.notifyDataSetChanged();
					// Newly added cells need thumbnails because the full-grid adapter does not
					// autoload them; cancelling first leaves a single run 300 ms later.
					loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
					loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
				}
			}
			
			@Override
			public void onGetAllWatermarkItemsError(String errorMessage) {
				// On failure the grid keeps the cached items and only the spinner is hidden.
				log("onGetAllWatermarkItemsError : " + errorMessage);
				pbLoading.setVisibility(View.GONE);
				
			}
		});
	}
	
	@Override
	protected void initializeVariables() {
		watermarksManager = WatermarksManager.getInstance(getActivity());
		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
	}
	
	GridView gvRecentlyUsedWatermarkItems;
	WatermarkItemsAdapter recentlyUsedWatermarkImagesAdapter;
	
	private void initializeRecentlyUsedWatermarkImagesGridView() {
		gvRecentlyUsedWatermarkItems = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkItems);
		
		ArrayList<WatermarkItem> watermarkItems = getRecentlyUsedWatermarkItems();
		
		// Hides the whole recent section when nothing is stored; the adapter is still attached
		// with zero items.
		if (watermarkItems.size() == 0) {
			rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
		}
		
		recentlyUsedWatermarkImagesAdapter = new WatermarkItemsAdapter(getActivity(), watermarkItems, true);
		gvRecentlyUsedWatermarkItems.setAdapter(recentlyUsedWatermarkImagesAdapter);
		gvRecentlyUsedWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				final WatermarkItem watermarkItem = recentlyUsedWatermarkImagesAdapter.getItem(position);
				// A click on an item whose original file is missing does nothing and the dialog
				// stays open; recent picks are not written back, so the stored order is unchanged.
				if (watermarkItem.getOriginalImageFile().exists()) {
					parentListener.onDefaultWatermarkImageSelected(watermarkItem);
					dismiss();
				}
				
			}
		});
		
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkItems.getLayoutParams(); //assuming the Layout param needed are according to Linear Layout
		// Sizes the grid to one 90 dp column per item, so three items give a 270 dp wide grid with
		// three columns, laid out as a single row.
		linearParams.width = FbbUtils.convertDpToPixels(getActivity(), 90) * recentlyUsedWatermarkImagesAdapter.getCount(); //width should be depending on number of items
		gvRecentlyUsedWatermarkItems.setLayoutParams(linearParams);
		gvRecentlyUsedWatermarkItems.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90));
		gvRecentlyUsedWatermarkItems.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
	}
	
	/**
	 * Shared-preferences key holding the recent list as a JSON array of watermark ids; any other
	 * key string would read back as an empty list.
	 */
	String RECENTLY_USED_WATERMARK_ITEMS = "RECENTLY_USED_WATERMARK_ITEMS_JSON_3";
	public ArrayList<WatermarkItem> getRecentlyUsedWatermarkItems() {
		ArrayList<WatermarkItem> result = new ArrayList<>();
		String json = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_ITEMS, null);
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				// Only the first five stored ids are read, and ids missing from the manager cache
				// or not shown in the default list are skipped, so fewer than five items can come
				// back.
				int size = jsonArray.length(); // max - 5
				if (size > 5) {
					size = 5;
				}
				for (int i = 0; i < size; i ++) {
					long id = jsonArray.getLong(i);
					WatermarkItem watermark = watermarksManager.getWatermarkFromCache(id);
					if (watermark != null && watermark.isShownInDefaultWatermarkList()) {
						result.add(watermark);
					}
				}
			} catch (JSONException e) {
				// On malformed JSON the items parsed before the exception are still returned.
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Stores the new item's id first, followed by the ids of the items currently in the recent
	 * adapter. For example, with recent A, B, C, D, E, adding F stores F, A, B, C, D, E, and the
	 * next read keeps F, A, B, C, D.
	 */
	public void addRecentlyUsedWatermarkImage(WatermarkItem watermarkItemToAdd) {
		// make sure its a new item
		ArrayList<WatermarkItem> existingRecentWatermarkItems = recentlyUsedWatermarkImagesAdapter.getAllItems();
		if (existingRecentWatermarkItems != null) {
			for (int i = 0; i < existingRecentWatermarkItems.size(); i ++) {
				// An item already in the recent row, compared with equals, leaves the stored list
				// untouched, so it is not moved to the front.
				if (existingRecentWatermarkItems.get(i).equals(watermarkItemToAdd)) {
					return;
				}
			}
		}
		
		// save to shared prefs
		log("adding RecentlyUsedWatermarkImage To Shared Prefs : " + watermarkItemToAdd);
		JSONArray jsonArray = new JSONArray();
		try {
			int i = 0;
			jsonArray.put(i, watermarkItemToAdd.getId());
			for (WatermarkItem watermarkItem: existingRecentWatermarkItems) {
				jsonArray.put(++i, watermarkItem.getId());
			}
			// Only preferences change here; the recent row is built once in initialize, so the new
			// order appears the next time the dialog is created.
			FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_ITEMS, jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Runnable loadThumbnailRunnable;
	Handler loadThumbnailHandler;
	GridView gvWatermarkItems;
	WatermarkItemsAdapter watermarkItemsAdapter;
	ArrayList<WatermarkItem> defaultWatermarkItems;
	private void initializeAllWatermarkImagesGridView() {
		gvWatermarkItems = (GridView) rootView.findViewById(R.id.gvWatermarkItems);
		// The fragment owns this list and hands the same instance to the adapter, which lets the
		// server refresh mutate it in place.
		defaultWatermarkItems = new ArrayList<>();
		
		defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));
		
		watermarkItemsAdapter = new WatermarkItemsAdapter(getActivity(), defaultWatermarkItems, false);
		gvWatermarkItems.setAdapter(watermarkItemsAdapter);
		gvWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				final WatermarkItem watermarkItem = watermarkItemsAdapter.getItem(position);
				// A full-grid pick is recorded in the recent list before the listener is told and
				// the dialog closes.
				if (watermarkItem.getOriginalImageFile().exists()) {
					addRecentlyUsedWatermarkImage(watermarkItem);
					parentListener.onDefaultWatermarkImageSelected(watermarkItem);
					dismiss();
				}
			}
		});
		
		// The handler binds to the looper of the thread running onCreateView, so the runnable
		// touches the grid on that thread.
		loadThumbnailHandler = new Handler();
		loadThumbnailRunnable = new Runnable() {
			@Override
			public void run() {
				int firstVisibleItemIndex = gvWatermarkItems.getFirstVisiblePosition(); 
    			// getFirstVisiblePosition returns -1 when the grid has no laid-out children yet.
    			if (firstVisibleItemIndex == -1) {
    				firstVisibleItemIndex = 0;
    			}
    			
    			int lastVisibleItemIndex = gvWatermarkItems.getLastVisiblePosition();
    			if (lastVisibleItemIndex > watermarkItemsAdapter.getCount()) {
    				lastVisibleItemIndex = watermarkItemsAdapter.getCount() - 1;
    			}
    			
    			// Re-running over the same range is cheap, because loadThumbnailForItem skips
    			// items already loading or loaded and those without a created cell.
    			for (int i = firstVisibleItemIndex; i <= lastVisibleItemIndex; i ++) {
					watermarkItemsAdapter.loadThumbnailForItem(i);
				}
			}
		};
		
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
    		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    			// Debounce: each scroll event cancels the pending run, so thumbnails load only
    			// once scrolling has paused for 300 ms.
    			loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
    			loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
    		}
    		
    	};
    	
    	gvWatermarkItems.setOnScrollListener(onScrollListener);
    	// Triggers the first thumbnail pass 500 ms after setup for the cells laid out initially;
    	// the dummy arguments are ignored by onScroll.
    	new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onScrollListener.onScroll(gvWatermarkItems, 0, 0, 0);
			}
		}, 500);
	}
	
	/**
	 * Adapter that keeps one view per item name and loads each item's original image into it,
	 * either as views are created or on request.
	 */
	static class WatermarkItemsAdapter extends ArrayAdapter<WatermarkItem> {
		LayoutInflater layoutInflater;
		
		ArrayList<WatermarkItem> watermarkItems;
		Context context;
		HashMap<String, View> viewsCache;
		boolean autoloadThumbnails;
		
		public WatermarkItemsAdapter(Context context, ArrayList<WatermarkItem> watermarkItems, boolean autoloadThumbnails){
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
			View viewToReturn = null;
			
			final WatermarkItem watermarkItem = getItem(position);
			
			// The recycled convertView is ignored: each item name gets one view for the adapter's
			// lifetime, and items sharing a name share that view.
			if (!viewsCache.containsKey(watermarkItem.getName())) {
				viewToReturn = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);
				viewsCache.put(watermarkItem.getName(), viewToReturn);
			} else {
				viewToReturn = viewsCache.get(watermarkItem.getName());
			}
			
			// Only the recent-row adapter is created with autoload; the full grid relies on the
			// debounced runnable instead.
			if (autoloadThumbnails) {
				loadThumbnailForItem(position);
			}

			return viewToReturn;
		}
		
		HashMap<String, Boolean> isThumbnailLoadedMap;
		public void loadThumbnailForItem(int position) {
			final WatermarkItem watermarkItem = getItem(position);
			// Starts a load only if none was started for this name, or if the previous one failed
			// and reset the flag.
			if (!isThumbnailLoadedMap.containsKey(watermarkItem.getName()) || !isThumbnailLoadedMap.get(watermarkItem.getName())) {
				// Needs the cell view to exist, meaning getView has already run for this item;
				// otherwise nothing happens and a later call can retry.
				if (viewsCache.containsKey(watermarkItem.getName())) {
					// Marked before the async call, so repeated calls while the load is in flight
					// do not start a second one.
					isThumbnailLoadedMap.put(watermarkItem.getName(), true);
					watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
						
						@Override
						public void onFileIconLoadingError() {
							// Clearing the flag lets a later scroll or getView call retry the
							// load.
							isThumbnailLoadedMap.put(watermarkItem.getName(), false);
						}
						
						@Override
						public void onFileIconLoadingComplete(Bitmap smallBitmap) {
							ImageView imlTextureImage = (ImageView) viewsCache.get(watermarkItem.getName()).findViewById(R.id.imageView);
							imlTextureImage.setImageBitmap(smallBitmap);
						}
					});
				}
			}
		}
		
	}
}
