/*
 * Scans a set of folders on disk for image files and shows them in a three-column grid, with one
 * full-width header for each calendar day. onCreateView inflates the layout and runs initialize,
 * which binds the RecyclerView, builds the grid and adapter around the shared list
 * imageInfosWithSectionHeaders, and starts LoadImagesAsyncTask. The task clears that list, builds
 * a new flat list of headers and images in doInBackground, and appends it to the shared list
 * before telling the adapter to redraw. Tapping an image hands its File to the listener supplied
 * in newInstance.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.image_editor.adapters.ImageInfosRecyclerAdapter;
import com.alvolor.image_editor.interfaces.OnImageSelectedListener;
import com.alvolor.image_editor.utils.ImageInfo;
import com.alvolor.image_editor.utils.SectionHeader;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

public class ListImagesFromDiskByDateFragment extends FbbFragment {

    public static final int MAX_NO_OF_ITEMS_IN_RECENTS = 300;

    //region VARIABLES
    ImageInfosRecyclerAdapter imageInfosRecyclerAdapter;
    RecyclerView rvImageInfos;
    /**
     * The fragment owns this single list and shares it by reference with the adapter and the span
     * lookup. It mixes SectionHeader and ImageInfo objects, and each header is followed directly
     * by that day's images.
     */
    ArrayList<Object> imageInfosWithSectionHeaders;
    LoadImagesAsyncTask loadImagesAsyncTask;
    GridLayoutManager gridLayoutManager;
    OnImageSelectedListener mListener;
    String customCondition;
    String[] extensions;
    File[] foldersToCheck;
    //endregion

    public static ListImagesFromDiskByDateFragment newInstance(String[] extensionInput, File[] foldersToCheckInput , OnImageSelectedListener onImageSelectedListener) {
        // The listener, extensions and folders are kept only in fields, while the arguments Bundle
        // stays empty. They must be set through this factory before the view is created, because
        // getImages reads them during the first load.
        ListImagesFromDiskByDateFragment fragment = new ListImagesFromDiskByDateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = onImageSelectedListener;
        fragment.extensions = extensionInput;
        fragment.foldersToCheck = foldersToCheckInput;
        return fragment;
    }

    public ListImagesFromDiskByDateFragment() {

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
        // Clearing the listener and cancelling the load together means a result that arrives after
        // detach is dropped by the isCancelled check in onPostExecute instead of being added to
        // the list.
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

    /**
     * The order matters. The RecyclerView must be looked up before the grid is configured, and the
     * shared list and adapter must exist before the load task's onPreExecute clears the list.
     */
    @Override
    protected void initialize() {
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
        // Headers span all 3 columns, so each day starts on a new row, and images take one cell.
        // For example, a day with 4 images lays out as a header row, a full row of 3, then a row
        // with 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return imageInfosWithSectionHeaders.get(position) instanceof SectionHeader ? 3 : 1;
            }
        });
        rvImageInfos.setLayoutManager(gridLayoutManager);
        // The list is created after the span lookup is registered, which works because the lookup
        // only reads the field when the grid lays out items, after setAdapter.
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

    public ArrayList<ImageInfo> getImages(Context context, String customCondition, int limit) {
        ArrayList<ImageInfo> result = new ArrayList<>();
        // Null entries and folders that do not exist are skipped. Each remaining folder goes to
        // FbbFileSystem.loadFilesRecursive together with result and the first entry of extensions.
        for (File folder: foldersToCheck) {
            if(folder != null && folder.exists()) {
                FbbFileSystem.loadFilesRecursive( folder , result, extensions[0]);
            }
        }
        return result;
    }

    class LoadImagesAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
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
            // Builds the flat list in two passes: first it groups images by day string, then it
            // emits each day's header followed by its images. Example: images dated on days A, A,
            // B give [header(A, 2), A1, A2, header(B, 1), B1]. Any Error or Exception goes to
            // ExceptionManager, and whatever was built up to that point is returned.
            ArrayList<Object> imageInfosWithSectionHeadersNew = new ArrayList<>();
            try {
                ArrayList<ImageInfo> images = getImages(getActivity(), customCondition, MAX_NO_OF_ITEMS_IN_RECENTS);
                // LinkedHashMap keeps the days in the order they are first met in images, so the
                // sections follow the order in which the folder scan returned the files.
                LinkedHashMap<String, ArrayList<ImageInfo>> dateToImages = new LinkedHashMap<>();
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                for (ImageInfo imageInfo : images) {
                    // The Date constructor reads dateAdded as milliseconds since the epoch. The
                    // day string uses the default time zone, so images taken on either side of
                    // local midnight land in different sections.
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
                        // Parsing the day string back gives a Date at midnight of that day, not
                        // the image's own time. If a key fails to parse, it is printed and its
                        // whole day, header and images, is left out.
                        Date date = format.parse(dateStr);
                        ArrayList<ImageInfo> imageInfos = dateToImages.get(dateStr);
                        SectionHeader sectionHeader = new SectionHeader(date, imageInfos.size());
                        imageInfosWithSectionHeadersNew.add(sectionHeader);
                        Iterator<ImageInfo> imageInfosIt = imageInfos.iterator();
                        while (imageInfosIt.hasNext()) {
                            ImageInfo imageInfo = imageInfosIt.next();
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
            // A cancelled task adds nothing. An empty result leaves the list as onPreExecute
            // cleared it, so no notify call is made.
            if (!isCancelled()) {
                if (imageInfosWithSectionHeadersNew == null || imageInfosWithSectionHeadersNew.size() == 0) {
                    //list is empty
                } else {
                    // The new items show because they are appended to the same list object the
                    // adapter holds, followed by notifyDataSetChanged. Assigning a new list to the
                    // field would leave the adapter and the span lookup reading the old one.
                    imageInfosWithSectionHeaders.addAll( imageInfosWithSectionHeadersNew );
                    imageInfosRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forwards the selected image's File. mListener is set only by newInstance and is null after
     * onDetach.
     */
    public void itemSelected(ImageInfo imageInfo) {
        mListener.onImageSelected( imageInfo.getFile() );
    }


}
