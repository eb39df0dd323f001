/*
 * Loads the device's most recently added images from the MediaStore and shows them in a
 * three-column grid grouped by day, with a full-width SectionHeader at the start of each day.
 * initialize binds the RecyclerView, builds the grid and adapter around the shared list
 * imageInfosWithSectionHeaders, and starts LoadImagesAsyncTask. That task clears the shared list
 * and calls the static getImages with customCondition and MAX_NO_OF_ITEMS_IN_RECENTS. It then
 * groups the rows into a flat header-and-image list and appends it before refreshing the adapter.
 * A tapped image's File goes to the listener given to newInstance.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.image_editor.adapters.ImageInfosRecyclerAdapter;
import com.alvolor.image_editor.interfaces.OnImageSelectedListener;
import com.alvolor.image_editor.utils.ImageInfo;
import com.alvolor.image_editor.utils.SectionHeader;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

public class ListRecentImagesFragment extends FbbFragment {

    /**
     * The load task passes this row cap to getImages, and getImages also falls back to it when it
     * receives a limit of zero or less.
     */
    public static final int MAX_NO_OF_ITEMS_IN_RECENTS = 300;

    //region VARIABLES
    ImageInfosRecyclerAdapter imageInfosRecyclerAdapter;
    RecyclerView rvImageInfos;
    /**
     * This one list object is read by the adapter and the span lookup and filled by the load task,
     * so it must be cleared and appended to in place, never reassigned.
     */
    ArrayList<Object> imageInfosWithSectionHeaders;
    LoadImagesAsyncTask loadImagesAsyncTask;
    GridLayoutManager gridLayoutManager;
    private OnImageSelectedListener mListener;
    /**
     * A raw selection clause handed to the MediaStore query with no selection arguments. When it
     * is null or empty, every image row is queried.
     */
    String customCondition;
    //endregion

    public static ListRecentImagesFragment newInstance(int sectionNumber , OnImageSelectedListener onImageSelectedListener, String customCondition) {
        // The listener and customCondition are kept in fields, while the arguments Bundle stays
        // empty, so both must be set here before the view is created.
        ListRecentImagesFragment fragment = new ListRecentImagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = onImageSelectedListener;
        fragment.customCondition = customCondition;
        return fragment;
    }

    public ListRecentImagesFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    public void onDetach() {
        // The listener is nulled together with the task cancel, and onPostExecute checks
        // isCancelled before touching the list, so a late result is never shown.
        super.onDetach();
        mListener = null;
        if (loadImagesAsyncTask != null) {
            loadImagesAsyncTask.cancelAsyncTask(true);
            loadImagesAsyncTask = null;
        }
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list_recent_images, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The RecyclerView is found first, the grid, list and adapter are built next, and only
        // then does loading start, because onPreExecute clears the list the adapter already holds.
        initializeVariables();
        initializeButtons();
        initializeRecyclerViews();
        startLoadingImages();
    }

    @Override
    protected void initializeVariables() {
        rvImageInfos = rootView.findViewById(R.id.rvImageInfos);
    }

    @Override
    protected void initializeRecyclerViews() {
        super.initializeRecyclerViews();
        rvImageInfos.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // Headers take all 3 columns and images one each. For example, 5 images under one day give
        // a header row, a row of 3, then a row of 2.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return imageInfosWithSectionHeaders.get(position) instanceof SectionHeader ? 3 : 1;
            }
        });
        rvImageInfos.setLayoutManager(gridLayoutManager);
        imageInfosWithSectionHeaders = new ArrayList<>();
        imageInfosRecyclerAdapter = new ImageInfosRecyclerAdapter(getActivity(), imageInfosWithSectionHeaders, rvImageInfos, 50, new ImageInfosRecyclerAdapter.ImageInfosRecyclerAdapterListener() {
            @Override
            public void onImageInfoSelected(ImageInfo imageInfo) {
                itemSelected(imageInfo );
            }
        });
        rvImageInfos.setAdapter(imageInfosRecyclerAdapter);
        log("rvImageInfos.setAdapter");
    }

    private void startLoadingImages() {
        loadImagesAsyncTask = new LoadImagesAsyncTask();
        loadImagesAsyncTask.executeOnPreferredExecutor();
    }

    /**
     * The method is static and uses the Context only to reach the ContentResolver. Any Exception
     * during the query is passed to ExceptionManager, and the rows collected so far are returned,
     * which may be none.
     */
    public static ArrayList<ImageInfo> getImages(Context context, String customCondition, int limit) {
        int counter = 0;
        ArrayList<ImageInfo> result = new ArrayList<>();
        // A limit of zero or less means the default of 300.
        if (limit <= 0) {
            limit = MAX_NO_OF_ITEMS_IN_RECENTS;
        }

        try {

            int column_index_data;
            int column_index_date_add;
            String absolutePathOfImage;
            String absoluteDateIndex;

            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED,};


            String selection = null;
            // TextUtils.isEmpty treats null and an empty string alike, so both leave selection
            // null.
            if (!TextUtils.isEmpty(customCondition)) {
                selection = customCondition;
            }
            String[] selectionArgs = null;


            // Rows come newest first, so stopping at the limit keeps the most recently added
            // images.
            String orderBy = MediaStore.Images.Media.DATE_ADDED + " desc";
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, orderBy);
            // getColumnIndexOrThrow throws if the column is absent, and the catch below turns that
            // into an empty result.
            column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            column_index_date_add = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            if (cursor.moveToFirst()) {
                do {
                    absolutePathOfImage = cursor.getString(column_index_data);
                    // GIF and WebP paths are skipped before the counter is checked, so they do not
                    // use up the limit.
                    if(FileIconLoader.isGifFile(absolutePathOfImage)) {
                        continue;
                    }
                    if(FileIconLoader.isWebpFile(absolutePathOfImage)) {
                        continue;
                    }
                    // DATE_ADDED is read as a string and handed to ImageInfo as is.
                    absoluteDateIndex = cursor.getString(column_index_date_add);
                    result.add(new ImageInfo(absolutePathOfImage, absoluteDateIndex));
                    // The post-increment compares the count from before this add, so the loop
                    // stops only after limit + 1 images. With limit 300, the break comes once the
                    // 301st image has been added and counter held 300.
                    if (counter++ >= limit) {
                        break;
                    }
                }
                while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in Recent getImages  ");
        }
        return result;
    }

    class LoadImagesAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
            // Clearing the list here, before the background work, empties the grid's data before
            // the new result is appended.
            imageInfosWithSectionHeaders.clear();
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            this.cancel(true);
        }

        @Override
        protected ArrayList<Object> doInBackground(Object... objects) {
            // Builds the result in a fresh local list, not the shared one. Images are grouped by
            // day string, then each day is written as its header followed by its images, so days
            // A, A, B become [header(A, 2), A1, A2, header(B, 1), B1].
            ArrayList<Object> imageInfosWithSectionHeadersNew = new ArrayList<>();
            try {
                ArrayList<ImageInfo> images = getImages(getActivity(), customCondition, MAX_NO_OF_ITEMS_IN_RECENTS);
                // Insertion order is kept, so the sections follow the newest-first order of the
                // query.
                LinkedHashMap<String, ArrayList<ImageInfo>> dateToImages = new LinkedHashMap<>();
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                for (ImageInfo imageInfo : images) {
                    // The day string is formatted in the default time zone from dateAdded, which
                    // the Date constructor reads as milliseconds.
                    String dateStr = format.format(new Date(imageInfo.dateAdded));
                    if (!dateToImages.containsKey(dateStr)) {
                        dateToImages.put(dateStr, new ArrayList<ImageInfo>());
                    }
                    dateToImages.get(dateStr).add(imageInfo);
                }
                Iterator<String> keysIterator = dateToImages.keySet().iterator();
                while (keysIterator.hasNext()) {
                    String dateStr = keysIterator.next();
                    try {
                        // The parsed Date is midnight of that day. A key that fails to parse is
                        // printed, and that day's header and images are left out.
                        Date date = format.parse(dateStr);
                        ArrayList<ImageInfo> imageInfos = dateToImages.get(dateStr);
                        SectionHeader sectionHeader = new SectionHeader(date, imageInfos.size());
                        imageInfosWithSectionHeadersNew.add(sectionHeader);
                        Iterator<ImageInfo> imageInfosIt = imageInfos.iterator();
                        while (imageInfosIt.hasNext()) {
                            ImageInfo imageInfo = imageInfosIt.next();
                            // Each image keeps a reference to its own header object, the same one
                            // placed in the list just before it.
                            imageInfo.sectionHeader = sectionHeader;
                            imageInfosWithSectionHeadersNew.add(imageInfo);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Error e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
            } catch (Exception exp) {
                ExceptionManager.processCaughtException(getActivity(), exp, "Error in loading Files And Folder async task ");
            }
            return imageInfosWithSectionHeadersNew;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> imageInfosWithSectionHeadersNew) {
            // Results from a cancelled task, and empty results, are not added, so the list stays
            // as onPreExecute left it.
            if (!isCancelled()) {
                if (imageInfosWithSectionHeadersNew == null || imageInfosWithSectionHeadersNew.size() == 0) {
                    //list is empty
                } else {
                    // Items are appended to the object the adapter already holds, and then
                    // notifyDataSetChanged makes the grid show them.
                    imageInfosWithSectionHeaders.addAll( imageInfosWithSectionHeadersNew );
                    imageInfosRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes on the image's File. mListener comes only from newInstance and is cleared in
     * onDetach.
     */
    public void itemSelected(ImageInfo imageInfo) {
        mListener.onImageSelected( imageInfo.getFile() );
    }


}
