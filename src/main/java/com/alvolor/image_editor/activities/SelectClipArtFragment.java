/*
 * Presents a full-screen dialog in which the user picks a clip art: a drawer lists categories
 * filtered by a search field, and a grid shows the clip arts of the chosen category. Categories
 * not yet on disk show a download panel; downloading their archive fills the grid once extraction
 * finishes. Tapping a grid item opens a zoomable preview, and confirming it hands the category and
 * clip art to the caller's listener before dismissing. The back key and back button share one
 * handler that closes the drawer, then the preview, and only then cancels. A category list from
 * ClipArtsManager is shown at once and refreshed from the server, reapplying the current search.
 */
package com.alvolor.image_editor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.models.ClipArt;
import com.alvolor.image_editor.models.ClipArtCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectClipArtFragment extends FbbDialogFragment
{
    /**
     * Tag whose FileIconLoader cache is destroyed in onDestroy.
     */
    public static final String IMAGE_CACHE_TAG = "SelectClipArtActivity" + "_IMAGE_CACHE_TAG";

    FrameLayout flCategoryItemsContainer, flNavigationDrawer;
    ListView lvClipArtCategories;
    GridView gvClipArts;
    ImageView imgBackgroundCategoryThumbnail;
    TextView tvNumberOfItemsInArchiveFile, tvSizeOfArchiveFile, tvHeaderDisplayName;
    ProgressDialog downloadFileProgressDialog = null;
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;
    DrawerLayout dlMain;
    private View imgBackButton;
    /**
     * Backing list of clipArtsAdapter; it is refilled in place, so the adapter and this field must
     * keep pointing to the same list.
     */
    ArrayList<ClipArt> clipArtsToShowInGridView;
    ClipArtsAdapter clipArtsAdapter;
    ClipArtCategoriesAdapter clipArtCategoriesAdapter;
    ClipArtCategory selectedClipArtCategory, defaultSelectedClipArtCategory;
    /**
     * Non-null exactly while the preview is showing: set by setSelectedClipArt and cleared by
     * hideOnItemSelectedWindow; handleBackPressed relies on this.
     */
    ClipArt selectedClipArt;
    FrameLayout llDownloadClipArtCategory;
    View llDownloadArchiveFileButton, imgRefreshButton;
    EditText etSearchTerm;
    /**
     * Backing list of clipArtCategoriesAdapter holding the categories that match the search term;
     * positions in the drawer index into this list, not into allClipArtCategories.
     */
    ArrayList<ClipArtCategory> trimmedClipArtCategories;
    ProgressBar pbLoading;
    ArrayList<ClipArtCategory> allClipArtCategories;
    View btnConfirm, localPreviewPanel, llConfirmImageContainer;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    /**
     * Guards the one-time lookup and listener setup done by initializeConfirmImageDialog.
     */
    boolean isConfirmImageDialogInitialized = false;
    SelectClipArtFragmentListener parentListener;

    /**
     * Stores the listener and optional default category directly in fields; a null default makes
     * initialize select the first listed category.
     */
    public static SelectClipArtFragment newInstance(ClipArtCategory defaultClipArtCategory, SelectClipArtFragmentListener parentListener) {
        SelectClipArtFragment fragment = new SelectClipArtFragment();
        fragment.parentListener = parentListener;
        fragment.defaultSelectedClipArtCategory = defaultClipArtCategory;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the dialog's back key so it follows the same drawer, preview, cancel order as
        // the on-screen back button.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // Remove the title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Set transparent background
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Applied after super.onStart, when the dialog has been set up, so the window fills
            // the screen instead of keeping the theme's default size.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_clip_art, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters: the views looked up in initializeVariables are used by the drawer list
        // setup, and setSelectedClipArtCategory below needs the grid list, the header and the
        // download panel to exist already.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeClipArtCategoriesListView();
        initializeClipArtsGridView();
        initializeDownloadClipArtCategoryContainer();

        // The drawer starts open, so the category list is the first thing shown.
        dlMain.openDrawer(Gravity.LEFT);

        if(defaultSelectedClipArtCategory != null) {
            ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(getActivity().getApplicationContext());
            // The adapter's list was just copied in full from the manager's categories and no
            // search term is typed yet, so this index points to the same category in
            // clipArtCategoriesAdapter.
            int indexOfDefaultClipArtCategory = clipArtsManager.getClipArtCategories().indexOf(defaultSelectedClipArtCategory);
            log("defaultSelectedClipArtCategory index : " + indexOfDefaultClipArtCategory + " , " + clipArtsToShowInGridView.size());
            if(indexOfDefaultClipArtCategory != -1) {
                setSelectedClipArtCategory(clipArtCategoriesAdapter.getItem(indexOfDefaultClipArtCategory));

                // A Handler built here is bound to the current thread's looper, so the download of
                // the default category starts on that thread 300 ms later, after the selection
                // above is applied.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDownloadingSelectedClipArtCategoryArchive();
                    }
                }, 300);
                // Shows the category name in the header instead of the search field, even though
                // the drawer was opened above.
                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
            } else {
                // Precondition for both fallbacks: the category list must not be empty, since
                // getItem(0) reads its first entry.
                setSelectedClipArtCategory(clipArtCategoriesAdapter.getItem(0));
            }
        } else {
            setSelectedClipArtCategory(clipArtCategoriesAdapter.getItem(0));
        }

        // Forces a server request only when no load from the server has happened yet; otherwise
        // the manager decides whether a request is needed.
        loadDataFromServerAndShow(!ClipArtsManager.isDataLoadedFromServerOnce);
    }

    private void initializeClipArtCategoriesListView() {
        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        etSearchTerm.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the drawer list immediately.
                doSearchListView(s.toString());
            }
        });

        ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(getActivity().getApplicationContext());

        allClipArtCategories = clipArtsManager.getClipArtCategories();
        trimmedClipArtCategories = new ArrayList<>();
        // Starts unfiltered: the adapter's list holds every category until a search term is typed.
        trimmedClipArtCategories.addAll(allClipArtCategories);

        lvClipArtCategories = (ListView)flNavigationDrawer.findViewById(R.id.lvClipArtCategories);
        lvClipArtCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Called before setSelectedClipArtCategory because it needs the previous
                // selection, still held in selectedClipArtCategory, to reset that row's
                // background.
                clipArtCategoriesAdapter.setSelectedItemIndex(clipArtCategoriesAdapter.getItem(position), selectedClipArtCategory);
                setSelectedClipArtCategory(clipArtCategoriesAdapter.getItem(position));
                dlMain.closeDrawers();
            }
        });

        clipArtCategoriesAdapter = new ClipArtCategoriesAdapter(getActivity(), trimmedClipArtCategories);
        lvClipArtCategories.setAdapter(clipArtCategoriesAdapter);
    }

    /**
     * Filters by case-insensitive substring of the display name. For example "Ani" becomes "ani";
     * a category named "Animals" lowercases to "animals", which contains it and is kept, while
     * "Hearts" is dropped. An empty or null term restores the full list.
     */
    private void doSearchListView(String searchTerm) {
        if (TextUtils.isEmpty(searchTerm))
        {
            // The list is emptied and refilled in place rather than replaced, because the adapter
            // holds this same list object.
            trimmedClipArtCategories.clear();
            trimmedClipArtCategories.addAll(allClipArtCategories);
            clipArtCategoriesAdapter.notifyDataSetChanged();
        } else {
            searchTerm = searchTerm.toString().toLowerCase();

            trimmedClipArtCategories.clear();
            for (ClipArtCategory clipArtCategory : allClipArtCategories) {
                String clipArtCategoryName = clipArtCategory.getDisplayName().toLowerCase();
                if (clipArtCategoryName.contains(searchTerm)) {
                    trimmedClipArtCategories.add(clipArtCategory);
                }
            }
            clipArtCategoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A downloaded category fills the grid and hides the download panel; otherwise only the panel
     * is shown and the grid keeps its previous contents. The header always shows the new name.
     */
    private void setSelectedClipArtCategory(ClipArtCategory clipArtCategory) {
        selectedClipArtCategory = clipArtCategory;

        if(selectedClipArtCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadClipArtCategoryContainer();
        } else {
            showDownloadClipArtCategoryContainer();
        }

        tvHeaderDisplayName.setText(selectedClipArtCategory.getDisplayName());
    }

    /**
     * Shows the spinner in place of the refresh button until the manager calls back. On success
     * the category list is re-read and the current search term reapplied; on error only the
     * controls are restored, so the old list stays.
     */
    protected void loadDataFromServerAndShow(boolean forceLoad) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        final ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(getActivity().getApplicationContext());
        final int oldSize = clipArtsManager.getClipArtCategories().size();
        ClipArtsManager.GetAllClipArtsDataListener listener = new ClipArtsManager.GetAllClipArtsDataListener() {
            @Override
            public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> clipArtCategories) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);

                log("onGetAllClipArtsDataSuccessful (" + oldSize + ") : " + clipArtCategories + " : " + clipArtCategories.size());
                // Re-reads the manager's categories so the next filter pass is based on the
                // refreshed data.
                allClipArtCategories = clipArtsManager.getClipArtCategories();

                // Refiltering with the text already typed keeps the drawer consistent with the
                // search field after new categories arrive.
                doSearchListView(etSearchTerm.getText().toString());
            }

            @Override
            public void onGetAllClipArtsDataError(String errorMessage) {
                log("onGetAllClipArtsDataError : " + errorMessage);

                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        };
        clipArtsManager.getLatestClipArtDataFromServerIfRequired(forceLoad, listener);
    }

    private void initializeDownloadClipArtCategoryContainer() {
        llDownloadClipArtCategory = (FrameLayout)rootView.findViewById(R.id.llDownloadClipArtCategory);
        tvNumberOfItemsInArchiveFile = (TextView)llDownloadClipArtCategory.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        tvSizeOfArchiveFile = (TextView)llDownloadClipArtCategory.findViewById(R.id.tvSizeOfArchiveFile);
        imgBackgroundCategoryThumbnail = (ImageView)llDownloadClipArtCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);
        llDownloadArchiveFileButton = llDownloadClipArtCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloadingSelectedClipArtCategoryArchive();
            }
        });
        // Starts hidden; setSelectedClipArtCategory decides whether it is shown.
        hideDownloadClipArtCategoryContainer();
    }

    /**
     * Creates the category's working folder, shows a non-cancelable progress dialog and starts the
     * archive download and extraction. The callbacks read selectedClipArtCategory when they run,
     * so they rely on the selection not changing while the modal dialog is up.
     */
    private void startDownloadingSelectedClipArtCategoryArchive() {
        selectedClipArtCategory.getWorkingFolder().mkdirs();

        downloadFileProgressDialog = new ProgressDialog(getActivity());
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading " + selectedClipArtCategory.getDisplayName());
        downloadFileProgressDialog.setIndeterminate(false);
        downloadFileProgressDialog.setCancelable(false);
        // The dialog runs from 0 to 100 and starts at 1; later values come from the download's
        // progress callback.
        downloadFileProgressDialog.setProgress(1);
        downloadFileProgressDialog.setMax(100);
        downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Uses a low-resolution version of the category thumbnail as the dialog icon when the file
        // exists, otherwise a fixed arrow icon.
        if (selectedClipArtCategory.getThumbnailImageFile().exists()) {
            downloadFileProgressDialog.setIcon(new BitmapDrawable(getResources(), FileIconLoader.getBitmapIcon(getActivity(), selectedClipArtCategory.getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW)));
        } else {
            downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }
        downloadFileProgressDialog.show();

        downloadFileAsyncTask = selectedClipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int progress) {
                // Each callback does nothing once the activity is finished, so no view or dialog
                // is touched after that.
                if (isActivityFinished())
                    return;

                downloadFileProgressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                if (isActivityFinished())
                    return;

                // Loads the extracted clip arts before reselecting the category, so
                // setSelectedClipArtCategory now takes the downloaded branch and fills the grid
                // from them.
                selectedClipArtCategory.loadClipArtsFromDisk();
                // Clears the "not yet downloaded" marker on the category's row, because cached
                // rows are not rebuilt from isDownloaded.
                clipArtCategoriesAdapter.setItemAsDownloaded(selectedClipArtCategory);
                setSelectedClipArtCategory(selectedClipArtCategory);
                downloadFileProgressDialog.dismiss();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                if (isActivityFinished())
                    return;

                log("onDownloadFailed : " + errorMessage);
                // On failure the dialog closes and the download panel stays visible, so the
                // download can be started again from its button.
                downloadFileProgressDialog.dismiss();
            }
        });
    }

    private void hideDownloadClipArtCategoryContainer() {
        llDownloadClipArtCategory.setVisibility(View.GONE);
    }

    private void showDownloadClipArtCategoryContainer() {
        // Fills the panel from the selected category: formatted archive size, item count, and a
        // thumbnail read synchronously or an error icon when the thumbnail file is missing.
        tvSizeOfArchiveFile.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedClipArtCategory.getSizeOfArchiveFileInBytes()));
        tvNumberOfItemsInArchiveFile.setText(selectedClipArtCategory.getNumberOfItems() + " Items ");
        if (selectedClipArtCategory.getThumbnailImageFile().exists()) {
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedClipArtCategory.getThumbnailSync(getActivity()));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }
        llDownloadClipArtCategory.setVisibility(View.VISIBLE);
    }

    private void updateGridViewData() {
        // Replaces the grid contents with the selected category's clip arts, reusing the adapter's
        // backing list.
        clipArtsToShowInGridView.clear();
        clipArtsToShowInGridView.addAll(selectedClipArtCategory.getClipArts());
        clipArtsAdapter.notifyDataSetChanged();
    }

    private void initializeClipArtsGridView() {
        clipArtsToShowInGridView = new ArrayList<>();
        gvClipArts = (GridView) rootView.findViewById(R.id.gvClipArts);
        gvClipArts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening the preview happens on every tap; the clip art is only returned once the
                // confirm button is pressed.
                setSelectedClipArt(clipArtsAdapter.getItem(position));
            }
        });

        clipArtsAdapter = new ClipArtsAdapter(getActivity(), clipArtsToShowInGridView);
        gvClipArts.setAdapter(clipArtsAdapter);
    }

    @Override
    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataFromServerAndShow(true);
            }
        });
        flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // The preview container stays hidden until a clip art is tapped.
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    protected void initializeViews() {
        // 100 dp converted to pixels for this device; it is how far the category content moves
        // when the drawer is fully open.
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(getActivity(), 100);
        dlMain = (DrawerLayout)rootView.findViewById(R.id.dlMain);
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Shift the content along with the opening drawer
                float newTranslation = (navigationDrawerElementWidth) * slideOffset;
                flCategoryItemsContainer.setTranslationX(newTranslation);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open, the header area shows the search field instead of the
                // category name.
                etSearchTerm.setVisibility(View.VISIBLE);
                tvHeaderDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resets the shift fully, so a slide that stopped short of 0 does not leave the
                // content offset.
                flCategoryItemsContainer.setTranslationX(0);
                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
                // Hides the keyboard opened for the search field; any exception while doing so is
                // printed and ignored.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the zoom helper bound to the preview image, if the preview was ever opened.
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }

        // Drops the icon cache kept under this fragment's tag.
        FileIconLoader.destroyCacheForTag(IMAGE_CACHE_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedClipArt);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedClipArt);
    }

    private void setSelectedClipArt(ClipArt clipArt) {
        selectedClipArt = clipArt;
        showOnItemSelectedWindow();
    }

    /**
     * Sets up the preview views and their listeners on the first call only, then loads the
     * selected clip art's file into the zoomable image and shows the container. Precondition:
     * selectedClipArt is non-null.
     */
    public void showOnItemSelectedWindow() {
        if(!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        setUpLocalZoomableImageView(selectedClipArt.getFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + selectedClipArtCategory + " , " + selectedClipArt);
        // Passes the currently selected category together with the chosen clip art, then closes
        // the dialog.
        parentListener.onClipArtSelected(selectedClipArtCategory, selectedClipArt);
        dismiss();
    }

    /**
     * Handles one layer per press: an open drawer is closed first, then an open preview is hidden,
     * and only when neither is showing is the listener told of the cancellation and the dialog
     * dismissed.
     */
    public void handleBackPressed() {
        if (dlMain.isDrawerOpen(flNavigationDrawer))
        {
            dlMain.closeDrawers();
        }
        else if (selectedClipArt != null)
        {
            hideOnItemSelectedWindow();
        }
        else
        {
            parentListener.onClipArtCancelled();
            dismiss();
        }
    }

    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);


        // An ACTION_UP reaching the container hides the preview; returning false leaves the event
        // to the view's normal handling, so the confirm button's own click still works.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        hideOnItemSelectedWindow();
                        break;
                    }
                }

                return false;
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing the selection also makes any pending preview load ignore its result, since the
        // load callbacks check for null.
        selectedClipArt = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the previous image first so it is not shown while the new file loads. The zoom helper
     * is created once and afterwards only updated, and the load runs at GOOD thumbnail size
     * through FileIconLoader's preferred executor.
     */
    private void setUpLocalZoomableImageView(File file) {
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);

        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                // Skips the result if the preview was closed or the activity finished while the
                // image was loading.
                if (selectedClipArt == null || isActivityFinished())
                    return;

                imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                if (selectedClipArt == null || isActivityFinished())
                    return;

                // On a failed load the preview stays empty; the zoom helper is only updated.
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };

        new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();
    }

    /**
     * Callback to the caller: exactly one of these methods is invoked before the dialog dismisses
     * itself, a selection on confirm or a cancellation from handleBackPressed.
     */
    public interface SelectClipArtFragmentListener {
        public void onClipArtSelected(ClipArtCategory clipArtCategory, ClipArt clipArt);
        public void onClipArtCancelled();
    }

    /**
     * Grid adapter over a list shared with the fragment; the count and items are read from that
     * list, so refilling it and calling notifyDataSetChanged is enough to update the grid.
     */
    static class ClipArtsAdapter extends ArrayAdapter<ClipArt>
    {
        Context context;
        ArrayList<ClipArt> items;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;

        public ClipArtsAdapter(Context context, ArrayList<ClipArt> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClipArt getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are identified by position only.
            return 0;
        }

        /**
         * Ignores the recycled view passed in. It looks up a row by the clip art file's absolute
         * path; when no row is found it inflates a new one and starts an asynchronous thumbnail
         * load that sets the image when it completes.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ClipArt clipArt = getItem(i);
            final View itemView;
            File file = clipArt.getFile();
            if(!viewsCache.containsKey(file.getAbsolutePath())) {
                itemView = layoutInflater.inflate(R.layout.item_ll_clip_art, viewGroup, false);
                clipArt.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView)itemView.findViewById(R.id.imageView)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                });
            } else {
                itemView = viewsCache.get(file.getAbsolutePath());
            }
            return itemView;
        }
    }

    /**
     * Drawer adapter over the filtered category list; each row is built once per display name and
     * reused, so later state changes must be pushed into the cached rows.
     */
    static class ClipArtCategoriesAdapter extends ArrayAdapter<ClipArtCategory>
    {
        Context context;
        ArrayList<ClipArtCategory> items;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;

        public ClipArtCategoriesAdapter(Context context, ArrayList<ClipArtCategory> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ClipArtCategory getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Rows are keyed by display name and the recycled view is ignored. A new row gets its
         * name, item count, download marker and archive size once, then its icon asynchronously;
         * categories with equal display names share one row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ClipArtCategory clipArtCategory = getItem(i);
            final View itemView;
            if(!viewsCache.containsKey(clipArtCategory.getDisplayName())) {
                itemView = layoutInflater.inflate(R.layout.item_ll_clip_art_category, viewGroup, false);
                ((TextView)itemView.findViewById(R.id.tvDisplayName)).setText(clipArtCategory.getDisplayName());
                ((TextView)itemView.findViewById(R.id.tvNumberOfItems)).setText(clipArtCategory.getNumberOfItems() + " Items");
                if (clipArtCategory.isDownloaded()) {
                    itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(clipArtCategory.getSizeOfArchiveFileInBytes()));
                }

                // Stored before the thumbnail load starts, so the row is reused even while its
                // icon is still loading.
                viewsCache.put(clipArtCategory.getDisplayName(), itemView);
                clipArtCategory.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView)itemView.findViewById(R.id.imgIcon)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            } else {
                itemView = viewsCache.get(clipArtCategory.getDisplayName());
            }
            return itemView;
        }

        /**
         * Updates only rows already built; a row built later reads isDownloaded itself.
         */
        public void setItemAsDownloaded(ClipArtCategory clipArtCategory) {
            if(viewsCache.containsKey(clipArtCategory.getDisplayName())) {
                viewsCache.get(clipArtCategory.getDisplayName()).findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }


        /**
         * Resets the old row to its normal background and tints the new one; the new row is read
         * from the cache, so it must have been shown at least once. An old row never built is skipped.
         */
        public void setSelectedItemIndex(ClipArtCategory newClipArtCategory, ClipArtCategory oldClipArtCategory) {
            if (oldClipArtCategory != null && viewsCache.containsKey(oldClipArtCategory.getDisplayName())) {
                viewsCache.get(oldClipArtCategory.getDisplayName()).setBackgroundResource(R.drawable.bg_card_material_selector);
            }
            viewsCache.get(newClipArtCategory.getDisplayName()).setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }
}
