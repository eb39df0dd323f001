/*
 * Shows a full-screen dialog for picking a background frame. A left drawer lists categories from
 * BackgroundFramesManager and can be filtered by a search box, while a grid shows the frames of
 * the selected category. Picking a category that is not on disk shows a download panel instead;
 * its button fetches and extracts the archive behind a progress dialog and then fills the grid.
 * Tapping a grid item opens a zoomable preview with a confirm button, which hands the category and
 * frame to the listener and dismisses. A null selectedBackgroundFrame means no preview is open,
 * and both back handling and the async image callbacks rely on that.
 */
package com.alvolor.image_editor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import com.alvolor.image_editor.controllers.BackgroundFramesManager;
import com.alvolor.image_editor.models.BackgroundFrame;
import com.alvolor.image_editor.models.BackgroundFrameCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectBackgroundFrameFragment extends FbbDialogFragment {

    BackgroundFramesAdapter backgroundFramesAdapter;
    /**
     * The grid adapter is built around this exact ArrayList, and updateGridViewData clears and
     * refills it in place, so the field must not be reassigned after
     * initializeBackgroundFramesGridView runs.
     */
    ArrayList<BackgroundFrame> backgroundFramesToShowInGridView;
    GridView gvBackgroundFrames;

    /**
     * Set only by newInstance and kept in a plain field rather than the arguments Bundle, so an
     * instance created through the empty constructor alone has no listener.
     */
    SelectBackgroundFrameFragmentListener parentListener;

    FrameLayout llDownloadBackgroundFrameCategory;
    ImageView imgBackgroundCategoryThumbnail;
    TextView tvSizeOfArchiveFile;
    TextView tvNumberOfItemsInArchiveFile;


    /**
     * The category whose frames or download panel are showing. The drawer click handler also reads
     * it as the previous selection, to un-highlight that row.
     */
    BackgroundFrameCategory selectedBackgroundFrameCategory;
    /**
     * The frame waiting for confirmation in the preview panel. It is null whenever the preview is
     * hidden, and handleBackPressed and the preview loader callbacks test for that.
     */
    BackgroundFrame selectedBackgroundFrame;


    /**
     * A new progress dialog is built for each download started, and it is dismissed on success or
     * error.
     */
    ProgressDialog downloadFileProgressDialog = null;
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;

    /**
     * The full category list from the manager, reassigned after each successful server load.
     */
    ArrayList<BackgroundFrameCategory> allBackgroundFrameCategories;
    /**
     * The filtered subset shown in the drawer. The categories adapter holds this same list object,
     * so filtering clears and refills it rather than replacing it.
     */
    ArrayList<BackgroundFrameCategory> trimmedBackgroundFrameCategories;


    BackgroundFrameCategoriesAdapter backgroundFrameCategoriesAdapter;
    ListView lvBackgroundFrameCategories;
    EditText etSearchTerm;


    DrawerLayout dlMain;

    ProgressBar pbLoading;
    private View imgBackButton;
    TextView tvHeaderDisplayName;
    View imgRefreshButton;
    FrameLayout flCategoryItemsContainer;
    FrameLayout flNavigationDrawer;
    /**
     * Guards initializeConfirmImageDialog so the preview's views and listeners are wired only
     * once, on the first frame tap.
     */
    boolean isConfirmImageDialogInitialized = false;

    View llConfirmImageContainer;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    View llDownloadArchiveFileButton;
    View btnConfirm;

    //**************************************************************************
    // Open constructor
    //**************************************************************************
    public SelectBackgroundFrameFragment() {
    }


    /**
     * Builds the fragment and attaches the listener that receives either the selected category and
     * frame or a cancellation.
     */
    public static SelectBackgroundFrameFragment newInstance(SelectBackgroundFrameFragmentListener parentListener) {
        SelectBackgroundFrameFragment selectBackgroundImageFrameFragment = new SelectBackgroundFrameFragment();
        selectBackgroundImageFrameFragment.parentListener = parentListener;
        return selectBackgroundImageFrameFragment;
    }

    //**************************************************************************
    // Dialog Basic Lifecycle Methods
    //**************************************************************************

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // An anonymous Dialog subclass sends the hardware back key to handleBackPressed, so back
        // closes the drawer or the preview before it closes the dialog.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Window features must be requested before content is set, so this happens here at dialog
        // creation. The transparent background lets the inflated layout draw its own backdrop.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to full screen once the dialog exists; it stays null when the
            // fragment is not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize looks up every view inside rootView, so inflation must come first.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    //**************************************************************************
    // Overridden Methods
    //**************************************************************************

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_frame, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters. initializeVariables finds flNavigationDrawer, which the category list
        // lookup needs. The grid and download panel must exist before
        // setSelectedBackgroundFrameCategory below fills the grid or shows the panel.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeBackgroundFrameCategoriesListView();
        initializeBackgroundFramesGridView();
        initializeDownloadBackgroundFrameCategoryContainer();

        dlMain.openDrawer(Gravity.LEFT);
        // Selects the first drawer entry, so at least one category must already be held by the
        // manager; with an empty list getItem(0) throws.
        setSelectedBackgroundFrameCategory(backgroundFrameCategoriesAdapter.getItem(0));

        // Forces a server fetch only until BackgroundFramesManager reports that data has been
        // loaded once; after that the manager decides whether to fetch.
        loadDataFromServerAndShow(!BackgroundFramesManager.isDataLoadedFromServerOnce);
    }

    /**
     * Shows the spinner in place of the refresh button, then asks the manager for fresh category
     * data. Both callbacks restore the refresh button and hide the spinner.
     */
    protected void loadDataFromServerAndShow(boolean forceLoad) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        final BackgroundFramesManager backgroundFramesManager = BackgroundFramesManager.getInstance(getActivity().getApplicationContext());
        // Captured only for the log line in the success callback.
        final int oldSize = backgroundFramesManager.getBackgroundFrameCategories().size();

        BackgroundFramesManager.GetAllBackgroundFramesDataListener listener = new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {
            @Override
            public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllBackgroundFramesDataSuccessful (" + oldSize + ") : " + backgroundFrameCategories + " : " + backgroundFrameCategories.size());
                // Takes the manager's current list rather than the callback argument, then reruns
                // the search so the text already typed filters the new data.
                allBackgroundFrameCategories = backgroundFramesManager.getBackgroundFrameCategories();

                doSearchListView(etSearchTerm.getText().toString());
            }

            @Override
            public void onGetAllBackgroundFramesDataError(String msgDetails) {
                log("onGetAllBackgroundFramesDataError : " + msgDetails);

                // On error the previous category list stays as it was, and the refresh button
                // comes back so the user can retry.
                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        };
        backgroundFramesManager.getLatestBackgroundFrameDataFromServerIfRequired(forceLoad, listener);
    }

    private void initializeBackgroundFrameCategoriesListView() {
        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        etSearchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every keystroke; an empty field restores the full list.
                doSearchListView(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        BackgroundFramesManager backgroundFramesManager = BackgroundFramesManager.getInstance(getActivity().getApplicationContext());

        // The drawer starts by showing every category, copied into the filtered list that the
        // adapter reads.
        allBackgroundFrameCategories = backgroundFramesManager.getBackgroundFrameCategories();
        trimmedBackgroundFrameCategories = new ArrayList<>();
        trimmedBackgroundFrameCategories.addAll(allBackgroundFrameCategories);

        lvBackgroundFrameCategories = (ListView) flNavigationDrawer.findViewById(R.id.lvBackgroundFrameCategories);
        lvBackgroundFrameCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Runs before setSelectedBackgroundFrameCategory because it needs the old
                // selection, still held in selectedBackgroundFrameCategory, to clear that row's
                // highlight.
                backgroundFrameCategoriesAdapter.setSelectedItemIndex(
                        backgroundFrameCategoriesAdapter.getItem(i),
                        selectedBackgroundFrameCategory
                );
                setSelectedBackgroundFrameCategory(backgroundFrameCategoriesAdapter.getItem(i));
                // Closes the drawer once a category is chosen, which also hides the search field
                // and keyboard through onDrawerClosed.
                dlMain.closeDrawers();
            }
        });
        backgroundFrameCategoriesAdapter = new BackgroundFrameCategoriesAdapter(getActivity(), trimmedBackgroundFrameCategories);
        lvBackgroundFrameCategories.setAdapter(backgroundFrameCategoriesAdapter);
    }

    /**
     * Matching is a case-insensitive substring test on display names. For example, the term "Flo"
     * keeps "Flowers" and "Sunflower" but drops "Hearts". Both branches mutate the list the
     * adapter already holds and then notify it.
     */
    private void doSearchListView(String searchTerm) {
        if (TextUtils.isEmpty(searchTerm)) {
            trimmedBackgroundFrameCategories.clear();
            trimmedBackgroundFrameCategories.addAll(allBackgroundFrameCategories);
            backgroundFrameCategoriesAdapter.notifyDataSetChanged();
        } else {
            String searchTermLowerCase = searchTerm.toString().toLowerCase();
            trimmedBackgroundFrameCategories.clear();
            for (BackgroundFrameCategory backgroundFrameCategory : allBackgroundFrameCategories) {
                if (backgroundFrameCategory.getDisplayName().toLowerCase().contains(searchTermLowerCase)) {
                    trimmedBackgroundFrameCategories.add(backgroundFrameCategory);
                }
            }
            backgroundFrameCategoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For a downloaded category, the grid is refilled from its frames and the download panel
     * hidden. Otherwise the panel is shown and the grid is left untouched. The header title always
     * follows the selection.
     */
    private void setSelectedBackgroundFrameCategory(BackgroundFrameCategory backgroundFrameCategory) {
        selectedBackgroundFrameCategory = backgroundFrameCategory;
        if (selectedBackgroundFrameCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadBackgroundFrameCategoryContainer();
        } else {
            showDownloadBackgroundFrameCategoryContainer();
        }
        tvHeaderDisplayName.setText(selectedBackgroundFrameCategory.getDisplayName());
    }

    private void initializeDownloadBackgroundFrameCategoryContainer() {
        llDownloadBackgroundFrameCategory = (FrameLayout) rootView.findViewById(R.id.llDownloadBackgroundFrameCategory);
        tvNumberOfItemsInArchiveFile = (TextView) llDownloadBackgroundFrameCategory.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        tvSizeOfArchiveFile = (TextView) llDownloadBackgroundFrameCategory.findViewById(R.id.tvSizeOfArchiveFile);

        imgBackgroundCategoryThumbnail = (ImageView) llDownloadBackgroundFrameCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);
        llDownloadArchiveFileButton = llDownloadBackgroundFrameCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownloadingSelectedBackgroundFrameCategoryArchive();
            }
        });

        // Starts hidden; initialize then decides visibility through
        // setSelectedBackgroundFrameCategory.
        hideDownloadBackgroundFrameCategoryContainer();
    }

    /**
     * Runs for the currently selected category. The callbacks refer back to
     * selectedBackgroundFrameCategory when they fire, so a category change during the download
     * would affect which entry they update.
     */
    private void startDownloadingSelectedBackgroundFrameCategoryArchive() {
        // Creates the category's working folder and any missing parents before the download
        // begins.
        selectedBackgroundFrameCategory.getWorkingFolder().mkdirs();
        downloadFileProgressDialog = new ProgressDialog(getActivity());
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading " + selectedBackgroundFrameCategory.getDisplayName());
        downloadFileProgressDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss it while the archive downloads; only the
        // callbacks dismiss it.
        downloadFileProgressDialog.setCancelable(false);
        downloadFileProgressDialog.setProgress(1);
        // Progress runs on a 0 to 100 scale in the horizontal style, and the callback reports the
        // progress as an int to match.
        downloadFileProgressDialog.setMax(100);
        downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Uses the category thumbnail as the dialog icon when its file exists on disk, otherwise a
        // stock arrow drawable.
        if (selectedBackgroundFrameCategory.getThumbnailImageFile().exists()) {
            downloadFileProgressDialog.setIcon(new BitmapDrawable(getResources(), FileIconLoader.getBitmapIcon(getActivity(), selectedBackgroundFrameCategory.getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW)));
        } else {
            downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }
        downloadFileProgressDialog.show();

        downloadFileAsyncTask = selectedBackgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int progress) {
                // Each callback checks whether the activity has finished, so no view is touched
                // after the host is gone.
                if (!isActivityFinished()) {
                    downloadFileProgressDialog.setProgress(progress);
                }
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                if (!isActivityFinished()) {
                    // Loads the extracted frames from disk and clears the row's not-downloaded
                    // badge. Re-selecting the same category then refills the grid and hides the
                    // download panel, because isDownloaded now takes the other branch.
                    selectedBackgroundFrameCategory.loadBackgroundFramesFromDisk();
                    backgroundFrameCategoriesAdapter.setItemAsDownloaded(selectedBackgroundFrameCategory);
                    setSelectedBackgroundFrameCategory(selectedBackgroundFrameCategory);

                    downloadFileProgressDialog.dismiss();
                }
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                // On failure the error is only logged. The download panel stays visible, so the
                // button can be pressed again.
                if (!isActivityFinished()) {
                    log("onDownloadFailed : " + errorMessage);
                    downloadFileProgressDialog.dismiss();
                }
            }
        });
    }

    private void hideDownloadBackgroundFrameCategoryContainer() {
        llDownloadBackgroundFrameCategory.setVisibility(View.GONE);
    }

    private void showDownloadBackgroundFrameCategoryContainer() {
        // Fills the panel with the archive size, the item count and the thumbnail before showing
        // it.
        tvSizeOfArchiveFile.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedBackgroundFrameCategory.getSizeOfArchiveFileInBytes()));
        tvNumberOfItemsInArchiveFile.setText(selectedBackgroundFrameCategory.getNumberOfItems() + " Items ");

        if (selectedBackgroundFrameCategory.getThumbnailImageFile().exists()) {
            // Decodes the thumbnail synchronously on the calling thread. A missing thumbnail file
            // falls back to an error icon.
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedBackgroundFrameCategory.getThumbnailSync(getActivity()));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }
        llDownloadBackgroundFrameCategory.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the grid contents with the selected category's frames in the list the adapter
     * holds.
     */
    private void updateGridViewData() {
        backgroundFramesToShowInGridView.clear();
        backgroundFramesToShowInGridView.addAll(selectedBackgroundFrameCategory.getBackgroundFrames());
        backgroundFramesAdapter.notifyDataSetChanged();
    }

    private void initializeBackgroundFramesGridView() {
        // Must be created before the adapter below, which keeps this list as its data.
        backgroundFramesToShowInGridView = new ArrayList<>();
        gvBackgroundFrames = (GridView) rootView.findViewById(R.id.gvBackgroundFrames);
        gvBackgroundFrames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                setSelectedBackgroundFrame(backgroundFramesAdapter.getItem(i));
            }
        });
        backgroundFramesAdapter = new BackgroundFramesAdapter(getActivity(), backgroundFramesToShowInGridView);
        gvBackgroundFrames.setAdapter(backgroundFramesAdapter);
    }

    @Override
    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        // The refresh button always forces a server fetch, whatever the loaded-once flag says.
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDataFromServerAndShow(true);
            }
        });

        flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);

        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // The confirm preview starts hidden; showOnItemSelectedWindow reveals it.
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    protected void initializeViews() {
        // The content pane shifts right by up to 100 dp, converted to pixels, as the drawer opens.
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(getActivity(), 100f);
        dlMain = (DrawerLayout) rootView.findViewById(R.id.dlMain);
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The shift scales with slideOffset from 0 to 1. For example, if 100 dp converts
                // to 200 px, a half-open drawer at 0.5 moves the content 100 px.
                float rightSideMenuWidth = navigationDrawerElementWidth * slideOffset;
                flCategoryItemsContainer.setTranslationX(rightSideMenuWidth);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open, the search field replaces the header title.
                etSearchTerm.setVisibility(View.VISIBLE);
                tvHeaderDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Snaps the content back to its resting position and swaps the title back in for
                // the search field.
                flCategoryItemsContainer.setTranslationX(0f);
                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);

                // Hides the soft keyboard the search field may have raised. Any exception here is
                // printed and swallowed, so closing the drawer carries on.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }

    @Override
    protected void initializeButtons() {
        // The on-screen back button shares the hardware back path.
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the zoom attacher, which exists only if a preview was ever shown.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedBackgroundFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedBackgroundFrame);
    }


    /**
     * Storing the frame first matters, because showOnItemSelectedWindow reads
     * selectedBackgroundFrame to choose the image file.
     */
    private void setSelectedBackgroundFrame(BackgroundFrame selectedBackgroundFrame) {
        this.selectedBackgroundFrame = selectedBackgroundFrame;
        showOnItemSelectedWindow();
    }

    public void showOnItemSelectedWindow() {
        // Wires the preview views and listeners lazily, on the first frame tap only.
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();

            isConfirmImageDialogInitialized = true;
        }
        // Loads the new frame's image, then reveals the preview.
        setUpLocalZoomableImageView(selectedBackgroundFrame.getFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + selectedBackgroundFrameCategory + " , " + selectedBackgroundFrame);
        // Hands over the current category and frame, then dismisses the dialog.
        parentListener.onBackgroundFrameSelected(selectedBackgroundFrameCategory, selectedBackgroundFrame);
        dismiss();
    }

    /**
     * Back acts in layers. An open drawer is closed first. Otherwise an open preview, marked by a
     * non-null selectedBackgroundFrame, is hidden. Only when neither is open does the listener get
     * a cancellation before the dialog is dismissed.
     */
    public void handleBackPressed() {
        if (dlMain.isDrawerOpen(flNavigationDrawer)) {
            dlMain.closeDrawers();
        } else if (selectedBackgroundFrame != null) {
            hideOnItemSelectedWindow();
        } else {
            parentListener.onBackgroundFrameCancelled();
            dismiss();
        }
    }

    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // Lifting a finger on the preview container closes the preview. Returning false leaves the
        // event unconsumed.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hideOnItemSelectedWindow();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // The confirm button is the only path here that returns a frame to the caller.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing the frame is what marks the preview as closed. An image load still in flight
        // then finds it null and drops its result.
        selectedBackgroundFrame = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView(File localZoomablePreviewImageFile) {
        // Clears the previous frame's bitmap so it does not show while the new one loads.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        // One attacher is created and then reused. update() makes it recompute its zoom state for
        // the image view's new content.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap fileIcon) {
                // Applies the bitmap only if the preview is still open and the activity is alive.
                // After setting it, the attacher is updated again to fit the new image size.
                if (selectedBackgroundFrame != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(fileIcon);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                if (selectedBackgroundFrame != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        };

        // Decodes the frame file in the background at the GOOD thumbnail size, on the loader's
        // preferred executor.
        FileIconLoader fileIconLoader = new FileIconLoader(getActivity(), localZoomablePreviewImageFile, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        fileIconLoader.executeOnPreferredExecutor();
    }

    //**************************************************************************
    // Event handler interface
    //**************************************************************************
    public interface SelectBackgroundFrameFragmentListener {

        /**
         * Called with the selected category and frame just before the fragment dismisses itself.
         */
        void onBackgroundFrameSelected(BackgroundFrameCategory backgroundFrameCategory, BackgroundFrame backgroundFrame);

        /**
         * Called when back is pressed with neither the drawer nor a preview open, just before
         * dismissal.
         */
        void onBackgroundFrameCancelled();

    }

    //**************************************************************************
    // Adapter Classes
    //**************************************************************************

    static class BackgroundFrameCategoriesAdapter extends ArrayAdapter<BackgroundFrameCategory> {

        Context context;
        LayoutInflater layoutInflater;
        ArrayList<BackgroundFrameCategory> items;
        /**
         * Keeps one row view per category, keyed by display name. This lets setItemAsDownloaded
         * and setSelectedItemIndex reach a row directly.
         */
        HashMap<String, View> viewsCache;

        public BackgroundFrameCategoriesAdapter(Context context, ArrayList<BackgroundFrameCategory> items) {
            // No backing list goes to ArrayAdapter. The overridden getCount and getItem read the
            // shared items list, so refilling it and calling notifyDataSetChanged updates the
            // list.
            super(context, 0);
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BackgroundFrameCategory getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        /**
         * Ignores convertView. Each category's row is inflated once, on the first request, stored
         * under its display name and returned on every later request. Two categories with the same
         * display name would share one row view.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View viewToReturn;

            BackgroundFrameCategory backgroundFrameCategory = getItem(position);
            if (!viewsCache.containsKey(backgroundFrameCategory.getDisplayName())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_ll_background_frame_category, parent, false);

                ((TextView) viewToReturn.findViewById(R.id.tvDisplayName)).setText(backgroundFrameCategory.getDisplayName());
                ((TextView) viewToReturn.findViewById(R.id.tvNumberOfItems)).setText(backgroundFrameCategory.getNumberOfItems() + " Items");

                // The not-downloaded badge with the archive size shows only for categories not yet
                // on disk when the row is first built.
                if (backgroundFrameCategory.isDownloaded()) {
                    viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView) viewToReturn.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(backgroundFrameCategory.getSizeOfArchiveFileInBytes()));
                }
                viewsCache.put(backgroundFrameCategory.getDisplayName(), viewToReturn);

                final View itemView = viewToReturn;
                // The thumbnail loads in the background. The listener holds the inflated row, so
                // the bitmap lands in that row whenever it arrives; a load error leaves the icon
                // unchanged.
                backgroundFrameCategory.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap fileIcon) {
                        ImageView imageView = (ImageView) itemView.findViewById(R.id.imgIcon);
                        imageView.setImageBitmap(fileIcon);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            } else {
                viewToReturn = viewsCache.get(backgroundFrameCategory.getDisplayName());
            }

            return viewToReturn;
        }

        /**
         * Affects only rows already built. A row built later reads isDownloaded itself when it is
         * inflated.
         */
        public void setItemAsDownloaded(BackgroundFrameCategory backgroundFrameCategory) {
            if (viewsCache.containsKey(backgroundFrameCategory.getDisplayName())) {
                View itemView = viewsCache.get(backgroundFrameCategory.getDisplayName());
                itemView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * Restores the default selector background on the old category's row and paints the
         * selected overlay color on the new one. Both rows must already be in viewsCache, since
         * the lookups here are not null-checked.
         */
        public void setSelectedItemIndex(BackgroundFrameCategory newBackgroundFrameCategory, BackgroundFrameCategory oldBackgroundFrameCategory) {
            if (oldBackgroundFrameCategory != null) {
                View oldItemView = viewsCache.get(oldBackgroundFrameCategory.getDisplayName());
                oldItemView.setBackgroundResource(R.drawable.bg_card_material_selector);
            }

            View itemView = viewsCache.get(newBackgroundFrameCategory.getDisplayName());
            itemView.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }

    /**
     * Serves the frames grid, again reading the shared items list through overridden getCount and
     * getItem, with a view map keyed by the frame file's absolute path.
     */
    static class BackgroundFramesAdapter extends ArrayAdapter<BackgroundFrame> {

        Context context;
        LayoutInflater layoutInflater;
        ArrayList<BackgroundFrame> items;
        HashMap<String, View> viewsCache;

        public BackgroundFramesAdapter(Context context, ArrayList<BackgroundFrame> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BackgroundFrame getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View viewToReturn;

            BackgroundFrame backgroundFrame = getItem(position);
            File file = backgroundFrame.getFile();
            // When no view is stored under the frame's path, a new cell is inflated and its
            // thumbnail requested; otherwise the stored view is returned as is.
            if (!viewsCache.containsKey(file.getAbsolutePath())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_ll_background_frame, parent, false);

                final View itemView = viewToReturn;
                // Requests the DEFAULT thumbnail size and sets the bitmap on the cell captured
                // when the request was made; a load error leaves the cell unchanged.
                backgroundFrame.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap fileIcon) {
                        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
                        imageView.setImageBitmap(fileIcon);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            } else {
                viewToReturn = viewsCache.get(file.getAbsolutePath());
            }

            return viewToReturn;
        }
    }
}
