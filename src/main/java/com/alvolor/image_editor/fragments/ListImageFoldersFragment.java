/*
 * Lists the device's image folders and lets the user open one folder's file grid, passing a picked
 * file to the listener given to newInstance. onCreateView inflates the layout, binds views and
 * calls startLoadingFiles, which builds the shared folder list and adapter once and runs
 * ListImageFoldersAsyncTask. That task clears the list and shows progress views, collects images
 * in the background (by scanning directories or by a MediaStore query), groups them by parent
 * directory, and on the UI thread turns each group into a FolderInfo. Choosing "view all" on a
 * folder plays a two-phase animation into that folder's contents view. A back press or the
 * FolderInfo back callback plays the reverse animation, and selectedFolderInfo records which
 * folder, if any, is open.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.FolderInfo;
import com.alvolor.image_editor.adapters.FoldersRecyclerAdapter;
import com.alvolor.image_editor.interfaces.OnImageSelectedListener;
import com.alvolor.image_editor.utils.ImageInfo;
import com.alvolor.image_editor.utils.MapEntry;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ListImageFoldersFragment extends FbbFragment implements FolderInfo.FolderInfoListener {

    /**
     * Length in milliseconds of the second phase of both transitions; the first phase is a fixed
     * 250 ms, and the contents view is hidden after this delay.
     */
    private final int ANIMATION_DURATION = 500;

    private OnImageSelectedListener mListener;
    private WindowManager windowManager;
    private ArrayList<FolderInfo> folderInfos;
    private RecyclerView rvFolders;
    private FoldersRecyclerAdapter foldersRecyclerAdapter;
    private LinearLayoutManager llManager;
    /**
     * Non-null only while a folder's contents view is shown; set by setSelectedFolderInfo and
     * cleared by clearSelectedFolderInfo, and handleOnBackPressed decides its result from it.
     */
    private FolderInfo selectedFolderInfo;
    private FrameLayout frItemTypeFolderContentsContainer;
    private ProgressBar progressBar;
    private LinearLayout llProgressBarContainer;
    private View vListItemTypeSearchingForFiles, vmgListItemTypeNoFilesFound;
    private LayoutInflater inflater;
    private ListImageFoldersAsyncTask listItemTypeMainAsyncTask;
    private Point windowSize;
    private boolean isFolderContentContainerVisible;
    /**
     * True selects getImage_FileScanning; false selects the MediaStore query in getImage_Query.
     */
    private boolean useFileScanningMethod;
    /**
     * Passed as the MediaStore selection when non-empty; with null or empty text the query matches
     * every external image.
     */
    private String customCondition;

    /**
     * The listener and options are stored straight into fields and the arguments Bundle stays
     * empty, so a fragment rebuilt through the public constructor starts with a null listener,
     * false and null.
     */
    public static ListImageFoldersFragment newInstance(OnImageSelectedListener mListener, boolean useFileScanningMethod, String customCondition) {

        ListImageFoldersFragment fragment = new ListImageFoldersFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        fragment.mListener = mListener;
        fragment.useFileScanningMethod = useFileScanningMethod;
        fragment.customCondition = customCondition;
        return fragment;

    }

    /**
     * Reset to false in onCreate and set to true in onPostExecute, but only when the activity is
     * still present and not finishing.
     */
    public boolean isLoadingFilesAndFoldersFinished;

    public ListImageFoldersFragment() {
        // Required empty public constructor

    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Fetched here because initializeVariables reads the display size through it; getActivity
        // must already be attached.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        this.inflater = inflater;
        // Stored in the inherited rootView field, which initializeVariables searches for every
        // child view, so this must run before initialize.
        rootView = inflater.inflate(R.layout.fragment_list_image_folders, container, false);
        return rootView;

    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        rvFolders = (RecyclerView) rootView.findViewById(R.id.rvItemTypeFolders);
        rvFolders.setHasFixedSize(true);
        llManager = new LinearLayoutManager(getActivity());
        llManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvFolders.setLayoutManager(llManager);
        frItemTypeFolderContentsContainer = (FrameLayout) rootView.findViewById(R.id.frItemTypeFolderContentsContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBarListItemType);
        llProgressBarContainer = (LinearLayout) rootView.findViewById(R.id.llProgressBarContainer);
        vListItemTypeSearchingForFiles = rootView.findViewById(R.id.imgListItemTypeSearchingForFiles);
        vmgListItemTypeNoFilesFound = rootView.findViewById(R.id.imgListItemTypeNoFilesFound);
        windowSize = new Point();
        windowManager.getDefaultDisplay().getSize(windowSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every creation, so a reused fragment reports loading as unfinished until the
        // next task completes.
        isLoadingFilesAndFoldersFinished = false;
        if (getArguments() != null) {
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflateRootView(inflater, container);
        // Order matters: views are bound first because startLoadingFiles sets the adapter on
        // rvFolders and the task's onPreExecute touches the progress views.
        initialize();

        startLoadingFiles();

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener and cancelling the task on detach keeps a running load from
        // outliving the activity it reads from.
        mListener = null;

        cancelAsyncTaskIfRunningOrPending();
    }


    private void startLoadingFiles() {
        // The list and adapter are created only once; later calls reuse them on the new view's
        // RecyclerView, and onPreExecute clears the list before each reload.
        if (folderInfos == null) {
            folderInfos = new ArrayList<>();
            foldersRecyclerAdapter = new FoldersRecyclerAdapter(getActivity(), folderInfos, new FoldersRecyclerAdapter.FoldersRecyclerAdapterListener() {
                @Override
                public void onViewAllClicked(FolderInfo folderInfo) {

                    // Only folders that end up with five or more file names open the contents
                    // view; a smaller folder's "view all" click does nothing here.
                    folderInfo.populateFilesInFolderManuallyIfRequired();

                    if (folderInfo.fileNames.length >= 5) {
                        setSelectedFolderInfo(folderInfo);
                    }

                }
            });
        }
        rvFolders.setAdapter(foldersRecyclerAdapter);

        // Cancelling first means only the newest task fills folderInfos, because each task's
        // onPreExecute and onPostExecute both modify the same list.
        cancelAsyncTaskIfRunningOrPending();

        listItemTypeMainAsyncTask = new ListImageFoldersAsyncTask(getActivity());
        // Runs on the executor returned by getPreferredExecutor, which is SERIAL_EXECUTOR.
        listItemTypeMainAsyncTask.executeOnPreferredExecutor();

    }

    private void setSelectedFolderInfo(FolderInfo folderInfo) {
        selectedFolderInfo = folderInfo;
        showFolderContentsContainer(folderInfo);
    }

    /**
     * The folder is hidden before the field is cleared because hideFolderContentsContainer uses
     * selectedFolderInfo to find the view to hide.
     */
    private void clearSelectedFolderInfo() {
        hideFolderContentsContainer();
        selectedFolderInfo = null;
    }

    private void cancelAsyncTaskIfRunningOrPending() {
        // Null before the first load; a task that already finished is left alone.
        if (listItemTypeMainAsyncTask != null && listItemTypeMainAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            listItemTypeMainAsyncTask.cancelAsyncTask(true);
        }
    }


    private void hideFolderContentsContainer() {
        isFolderContentContainerVisible = false;

        // The container is reset to its fully shown state before animating, so the exit always
        // starts from the same place even if an entry animation was still running.
        frItemTypeFolderContentsContainer.clearAnimation();

        frItemTypeFolderContentsContainer.setAlpha(1f);
        frItemTypeFolderContentsContainer.setScaleY(1f);
        frItemTypeFolderContentsContainer.setScaleX(1f);
        frItemTypeFolderContentsContainer.setTranslationY(0f);
        // Exit phase, 250 ms: the contents fade to transparent, grow to 1.3x and slide 150 px
        // down.
        frItemTypeFolderContentsContainer.animate().setDuration(250).alpha(0).scaleX(1.3f).scaleY(1.3f).translationY(150).setInterpolator(new DecelerateInterpolator());


        // Once the contents have left, the folder list restores from its pushed-back state (half
        // alpha, 0.8 scale, 150 px up) over 500 ms, reversing showFolderContentsContainer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rvFolders.clearAnimation();
                rvFolders.setAlpha(.5f);
                rvFolders.setScaleX(.8f);
                rvFolders.setScaleY(.8f);
                rvFolders.setTranslationY(-150f);
                rvFolders.animate().setDuration(ANIMATION_DURATION).alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setInterpolator(new DecelerateInterpolator());
            }
        }, 250);

        if (selectedFolderInfo != null) {
            // The delay of ANIMATION_DURATION (500 ms) is longer than the 250 ms exit, so the view
            // is set to GONE only after it has faded out.
            final View viewToHide = selectedFolderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewToHide.setVisibility(View.GONE);
                }
            }, ANIMATION_DURATION);
        }
    }


    private void showFolderContentsContainer(FolderInfo folderInfo) {
        isFolderContentContainerVisible = true;

        rvFolders.clearAnimation();
        rvFolders.setAlpha(1f);
        rvFolders.setTranslationY(0f);
        rvFolders.setScaleX(1f);
        rvFolders.setScaleY(1f);
        // First phase, 250 ms: the folder list fades to half alpha, shrinks to 0.8x and slides 150
        // px up.
        rvFolders.animate().setDuration(250).alpha(.5f).scaleY(.8f).scaleX(.8f).translationY(-150).setInterpolator(new DecelerateInterpolator());


        // Starts after the list animation ends; the contents come in from transparent, 1.3x scale
        // and 150 px down, and settle over 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                frItemTypeFolderContentsContainer.clearAnimation();
                frItemTypeFolderContentsContainer.setAlpha(0f);
                frItemTypeFolderContentsContainer.setScaleX(1.3f);
                frItemTypeFolderContentsContainer.setScaleY(1.3f);
                frItemTypeFolderContentsContainer.setTranslationY(150f);
                frItemTypeFolderContentsContainer.animate().alpha(1f).setDuration(ANIMATION_DURATION).translationY(0f).scaleX(1f).scaleY(1f).setInterpolator(new DecelerateInterpolator());

            }
        }, 250);

        View view = folderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);

        // Made visible at once; the container is still being animated in, so the view appears with
        // it.
        view.setVisibility(View.VISIBLE);
        folderInfo.loadFilesGridView(getActivity(), null);
    }


    /**
     * Type arguments: unused Object inputs, a progress type that onProgressUpdate ignores, and a
     * result mapping each folder path to its file names.
     */
    public class ListImageFoldersAsyncTask extends AsyncTaskV2<Object, MapEntry<String, String[]>, Map<String, ArrayList<String>>> {
        Context context;

        public ListImageFoldersAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The shared list is emptied and the adapter told at once, so folders from an earlier
            // load disappear before the new scan starts.
            folderInfos.clear();
            foldersRecyclerAdapter.notifyDataSetChanged();

            progressBar.setVisibility(View.VISIBLE);
            llProgressBarContainer.setVisibility(View.VISIBLE);
            vListItemTypeSearchingForFiles.setVisibility(View.VISIBLE);
            vmgListItemTypeNoFilesFound.setVisibility(View.GONE);
            FrameLayout.LayoutParams lLayout = (FrameLayout.LayoutParams) rvFolders.getLayoutParams();
            // A 50 dp top margin keeps the list clear of the progress container; onPostExecute
            // sets it back to zero.
            lLayout.setMargins(0, FbbUtils.convertDpToPixels(getActivity(), 50), 0, 0);
        }

        @Override
        protected Map<String, ArrayList<String>> doInBackground(Object... arg0) {
            Map<String, ArrayList<String>> folderToFiles;
            // A task cancelled before it starts returns null, which onPostExecute treats like an
            // empty result for the "no files" view.
            if (isCancelled()) {
                folderToFiles = null;
            } else {
                try {
                    ArrayList<ImageInfo> allImages = getImage(getActivity());
                    folderToFiles = getImageFolders(allImages);
                } catch (Error e) {
                    ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
                    folderToFiles = new LinkedHashMap<>();

                } catch (Exception e) {
                    ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
                    folderToFiles = new LinkedHashMap<>();
                }
            }

            return folderToFiles;
        }


        @Override
        protected void onProgressUpdate(MapEntry<String, String[]>... values) {

        }


        @Override
        protected void onPostExecute(Map<String, ArrayList<String>> folderToFiles) {


            // With no live activity the method returns before any view changes, so the progress
            // views stay up and isLoadingFilesAndFoldersFinished stays false.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            vListItemTypeSearchingForFiles.setVisibility(View.GONE);

            progressBar.setVisibility(View.GONE);
            isLoadingFilesAndFoldersFinished = true;
            llProgressBarContainer.setVisibility(View.GONE);
            FrameLayout.LayoutParams lLayout = (FrameLayout.LayoutParams) rvFolders.getLayoutParams();
            lLayout.setMargins(0, 0, 0, 0);
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);


            if (folderToFiles == null || folderToFiles.size() == 0) {
                vmgListItemTypeNoFilesFound.setVisibility(View.VISIBLE);
            }


            // Folders are added only for a task that was not cancelled, in the map's insertion
            // order.
            if (!isCancelled()) {
                for (String folderPath : folderToFiles.keySet()) {

                    ArrayList<String> filesList = folderToFiles.get(folderPath);
                    // The array is created at the list's exact size, so toArray fills it rather
                    // than allocating a new one.
                    String[] fileNames = new String[filesList.size()];
                    filesList.toArray(fileNames);

                    // This fragment is passed as the FolderInfoListener, so back and item
                    // callbacks from the folder come back to onBackButtonClicked and
                    // onItemSelected.
                    FolderInfo folderInfo = new FolderInfo(getActivity(), folderPath, fileNames, null, ListImageFoldersFragment.this, null);
                    folderInfos.add(folderInfo);

                }

                foldersRecyclerAdapter.notifyDataSetChanged();
            }
        }


        @Override
        protected Executor getPreferredExecutor() {
            return SERIAL_EXECUTOR;
        }


        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
        }


        /**
         * LinkedHashMap keeps folders in the order first seen, and each name is inserted at the
         * front of its folder's list, so names end up in reverse input order. Example: /a/x.jpg,
         * /b/y.jpg, /a/z.jpg give /a -> [z.jpg, x.jpg] and /b -> [y.jpg].
         */
        public Map<String, ArrayList<String>> getImageFolders(ArrayList<ImageInfo> imageInfos)
        {
            final Map<String, ArrayList<String>> folderToFiles = new LinkedHashMap<String, ArrayList<String>>();

            ArrayList<String> imageFiles = null;

                for (ImageInfo imageInfo:imageInfos){

                    File file= imageInfo.getFile();

                    final String parentPath = file.getParent();

                    if (!folderToFiles.containsKey(parentPath)) {
                        imageFiles = new ArrayList<>();
                        folderToFiles.put(parentPath, imageFiles);
                    } else {
                        imageFiles = folderToFiles.get(parentPath);
                    }

                    imageFiles.add(0, file.getName());
                }



            return folderToFiles;
        }


        public ArrayList<ImageInfo> getImage(Context context) {
            // Both branches return a fresh list that getImageFolders then groups by parent
            // directory.
            return useFileScanningMethod ? getImage_FileScanning(context) : getImage_Query(context);
        }

        /**
         * Each of the two directories is searched only when it is non-null and exists, passing
         * "webp" to loadFilesRecursive; results from the first directory come before those from
         * the second in the shared list.
         */
        public ArrayList<ImageInfo> getImage_FileScanning(Context context) {
            ArrayList<ImageInfo> imageFiles = new ArrayList<>();

            File whatsAppFolder = FbbFileSystem.getWhatsAppDirectory(context);

            if (whatsAppFolder != null && whatsAppFolder.exists()) {

                FbbFileSystem.loadFilesRecursive(whatsAppFolder, imageFiles, "webp");
            }

            File whatsAppFolderBusiness = FbbFileSystem.getWhatsAppBusinessDirectory(context);

            if (whatsAppFolderBusiness != null && whatsAppFolderBusiness.exists()) {
                FbbFileSystem.loadFilesRecursive(whatsAppFolderBusiness, imageFiles, "webp");
            }

            return imageFiles;

        }

        /**
         * Only the DATA path and DATE_ADDED columns are read; rows arrive sorted by bucket display
         * name ascending, and any exception is printed and leaves whatever rows were already
         * collected.
         */
        public ArrayList<ImageInfo> getImage_Query(Context context) {

            ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();

            try {

                final String[] columns = {MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                String selection = null;
                if (!TextUtils.isEmpty(customCondition)) {
                    selection = customCondition;
                }
                String[] selectionArgs = null;
                // selectionArgs is always null, so customCondition has to be a complete selection
                // with no "?" placeholders.
                final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" asc");


                // getColumnIndexOrThrow throws if a column is missing, and the catch below then
                // returns the rows gathered so far, here none.
                int  pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int dateAddedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                if (cursor.moveToFirst()) {
                    do {
                        final String path = cursor.getString(pathColumnIndex);
                        // Unlike the scanning path, which passes "webp", this path drops paths
                        // that FileIconLoader reports as GIF or WebP.
                        if(!FileIconLoader.isGifFile(path)&&!FileIconLoader.isWebpFile(path)) {
                            // The added-date column is read as text and stored with the path as
                            // given.
                            final String dateAdded = cursor.getString(dateAddedColumnIndex);
                            result.add(new ImageInfo(path, dateAdded));
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();

            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            return result;




        }

    }

    /**
     * Only the file is forwarded; the drawable argument is ignored.
     */
    public void itemSelected(File file, Drawable bitmap) {
        mListener.onImageSelected(file);
    }



    @Override
    public void onBackButtonClicked() {
        // Called by the open FolderInfo when its own back control is used, and runs the same close
        // animation as a back press.
        clearSelectedFolderInfo();
    }

    @Override
    public void onItemSelected(File file, Drawable bitmap) {
        itemSelected(file, bitmap);
    }

    /**
     * Returns false after closing an open folder view and true when no folder was open.
     */
    public boolean handleOnBackPressed() {
        boolean handled;

        if (selectedFolderInfo != null) {
            clearSelectedFolderInfo();
            handled = false;
        } else {
            handled = true;
        }
        return handled;
    }
}
