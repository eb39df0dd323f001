/*
 * Lets the user browse template categories in a grid, filter them by a search term, open one to
 * see its templates, download a category that is not yet on disk, and confirm a chosen template
 * back to a listener. Setup is split: onCreateView only inflates the layout and gets the
 * TemplatesManager, and doInitIfNecessary must run afterwards to find the views, build both
 * adapters and start a server refresh. The full category list from the manager is kept in
 * allTemplateCategories, and the filtered subset in trimmedTemplateCategories, which the
 * categories adapter reads directly. A download runs four stages in a fixed order (clip art,
 * background frames, tagged images, then the template archive), each started from the previous
 * stage's success callback while a progress dialog shows each stage. Tapping a template opens a
 * zoomable preview panel, and confirming there hands selectedTemplate to the listener.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.models.BackgroundFrameCategory;
import com.alvolor.image_editor.models.ClipArtCategory;
import com.alvolor.image_editor.models.TaggedImage;
import com.alvolor.image_editor.models.Template;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Views are looked up lazily in doInitIfNecessary, so every method that touches a widget field
 * depends on that call having run once.
 */
public class SelectTemplateFragment extends FbbFragment {

    /**
     * Receives the template the user confirmed in the preview panel; called from
     * returnSelectedItemToCaller.
     */
    public static interface SelectTemplateFragmentListener {

        public void onTemplateSelected(Template selectedTemplate);

    }

    // Static Fields
    public static boolean reloadGlobalTemplatesOnShow = false;

    /**
     * Assigned only in newInstance; returnSelectedItemToCaller calls it directly, so the fragment
     * should be created through newInstance.
     */
    SelectTemplateFragmentListener parentListener;
    /**
     * Set on the first doInitIfNecessary call so view lookup, listeners and adapters are set up
     * exactly once per instance.
     */
    boolean isInitialized = false;
    /**
     * True from showing the progress dialog until dismissShowTemplateDownloadProgressFragment
     * clears it.
     */
    boolean isDownloadingTemplate = false;
    /**
     * Holds the task returned by the most recent archive stage; each clip art, frame or template
     * stage overwrites it, while the tagged image stage runs its own task and does not store it
     * here.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;
    TemplatesManager templatesManager;
    TemplatesAdapter templatesAdapter;
    TemplateCategoriesAdapter templateCategoriesAdapter;
    GridView gvTemplates;
    GridView gvTemplateCategories;
    EditText etSearchTerm;
    /**
     * Backing list shared by reference with templatesAdapter; updateGridViewData refills it in
     * place so the adapter sees the change.
     */
    ArrayList<Template> templatesToShowInGridView;
    /**
     * Everything the manager reported on the last load; the search filter reads from this list and
     * never changes it.
     */
    ArrayList<TemplateCategory> allTemplateCategories;
    /**
     * Filtered view of allTemplateCategories and the list the categories adapter shows; positions
     * in the category grid index into this list.
     */
    ArrayList<TemplateCategory> trimmedTemplateCategories;
    /**
     * Drives the header text, the download panel contents and every download stage.
     */
    TemplateCategory selectedTemplateCategory;
    FrameLayout llDownloadTemplateCategory;
    View llClipartInfo;
    View llBackgroundFrameInfo;
    View llTaggedImagesInfo;
    View llTemplateInfo;
    ImageView imgBackgroundCategoryThumbnail;
    View llDownloadArchiveFileButton;
    ShowTemplateDownloadProgressFragment showTemplateDownloadProgressFragment;
    FrameLayout flTemplateItemsContainer;
    FrameLayout flTemplateCategoriesContainer;
    /**
     * Non-null while the preview panel is open; handleBackPressed and the thumbnail callbacks
     * check it.
     */
    Template selectedTemplate;
    ProgressBar pbLoading;
    TextView tvHeaderDisplayName;
    View imgRefreshButton;

    // Confirm Image fields
    boolean isConfirmImageDialogInitialized = false;
    /**
     * Overlay holding the preview and confirm button; hidden at startup and after each selection
     * ends.
     */
    View llConfirmImageContainer;
    View btnConfirm;
    View localPreviewPanel;


    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Created on the first preview and reused for later ones; released in onDestroy.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    public SelectTemplateFragment() {

    }


    /**
     * Factory that stores the listener on the new instance, since the no-argument constructor
     * leaves it unset.
     */
    public static SelectTemplateFragment newInstance(SelectTemplateFragmentListener listener) {
        SelectTemplateFragment dialog = new SelectTemplateFragment();
        dialog.parentListener = listener;
        return dialog;
    }

    /**
     * Only inflates and fetches the manager; the widget fields stay null until doInitIfNecessary
     * runs.
     */
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflateRootView(inflater, container);
        // Needs an attached activity, since initialize reads getActivity().
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_template, container, false);
        return rootView;
    }

    /**
     * Returns true when this call did the full setup and false on later calls. Order matters:
     * initializeVariables must come first because the categories grid is found inside
     * flTemplateCategoriesContainer, and the download container must exist before
     * setSelectedTemplateCategory shows or hides it.
     */
    public boolean doInitIfNecessary() {
        if (!isInitialized) {
            isInitialized = true;
            initializeVariables();
            initializeButtons();
            initializeTemplateCategoriesListView();
            initializeTemplatesGridView();
            initializeDownloadTemplateCategoryContainer();
            // Reads items.get(0) directly, so this step expects the manager to report at least one
            // category when setup runs.
            setSelectedTemplateCategory(templateCategoriesAdapter.getItem(0));
            // setSelectedTemplateCategory ends by switching to the items view, so this switches
            // back; the first category is preselected while the user still sees the category grid.
            showTemplateCategoriesView();
            loadDataFromServerAndShow(false);
            return true;
        } else {
            // The static flag is set outside this class; it is reset right after reloading so each
            // request causes one reload.
            if (reloadGlobalTemplatesOnShow) {
                reloadTemplateCategoriesGridViewIfNecessary();
                reloadGlobalTemplatesOnShow = false;
            }
            return false;
        }
    }

    @Override
    protected void initialize() {
        // Uses the application context so the manager holds no reference to this activity.
        templatesManager = TemplatesManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    protected void initializeVariables() {

        tvHeaderDisplayName = (TextView)rootView.findViewById(R.id.tvHeaderDisplayName);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        // The refresh button forces a server load regardless of what the manager has cached.
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataFromServerAndShow(true);
            }
        });

        flTemplateItemsContainer = (FrameLayout) rootView.findViewById(R.id.flTemplateItemsContainer);
        flTemplateCategoriesContainer = (FrameLayout) rootView.findViewById(R.id.flTemplateCategoriesContainer);

        // For the Selected Item Panel
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // Starts hidden; showOnItemSelectedWindow makes it visible when a template is tapped.
        llConfirmImageContainer.setVisibility(View.GONE);
    }


    /**
     * Shows the spinner and hides the refresh button until a callback restores them. Both
     * callbacks return early once the activity is finished, so no view is touched after teardown.
     * On success the list is re-read from the manager rather than taken from the callback
     * argument, and the current search text is reapplied so an active filter survives the refresh.
     */
    protected void loadDataFromServerAndShow(boolean forceLoad) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        // Captured only so the success log can show the size before and after the load.
        int oldSize = templatesManager.getTemplateCategories().size();
        TemplatesManager.GetAllTemplatesDataListener listener = new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> templateCategories) {
                if (isActivityFinished()) {
                    return;
                }
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllTemplatesDataSuccessful ("+oldSize+") : " + templateCategories + " : " + templateCategories.size());
                allTemplateCategories =  templatesManager.getTemplateCategories();
                // Safe to read here because doInitIfNecessary creates etSearchTerm before calling
                // this method.
                doSearchListView(etSearchTerm.getText().toString());
            }
            @Override
            public void onGetAllTemplatesDataError(String errorMessage) {
                log("onGetAllTemplatesDataError : " + errorMessage);
                if (isActivityFinished()) {
                    return;
                }
                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        };
        // forceLoad is false on first setup, letting the manager decide whether a request is
        // needed, and true from the refresh button.
        templatesManager.getLatestTemplateDataFromServerIfRequired(forceLoad, listener);
    }

    /**
     * Wires the search box and the three-column category grid to the shared filtered list.
     */
    private void initializeTemplateCategoriesListView() {
        etSearchTerm = (EditText)rootView.findViewById(R.id.etSearchTerm);
        etSearchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filters on every change to the text, so the grid updates as the user types.
                doSearchListView(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        allTemplateCategories = templatesManager.getTemplateCategories();
        trimmedTemplateCategories = new ArrayList<>();
        // A separate copy is needed because doSearchListView clears this list; if it were the same
        // object as allTemplateCategories, clearing it would lose the source data.
        trimmedTemplateCategories.addAll(allTemplateCategories);
        gvTemplateCategories = (GridView)flTemplateCategoriesContainer.findViewById(R.id.gvTemplateCategories);
        gvTemplateCategories.setNumColumns(3);
        gvTemplateCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered list, so the tapped cell maps to the right
                // category even while a search is active.
                setSelectedTemplateCategory(templateCategoriesAdapter.getItem(position));
            }
        });
        templateCategoriesAdapter = new TemplateCategoriesAdapter(
                getActivity(),
                trimmedTemplateCategories
        );
        gvTemplateCategories.setAdapter(templateCategoriesAdapter);
    }

    /**
     * Always returns true; it re-reads the manager's categories, reapplies the current search term
     * and returns to the category grid.
     */
    private boolean reloadTemplateCategoriesGridViewIfNecessary() {
        ArrayList<TemplateCategory> newTemplateCategoriesToUse = TemplatesManager.getInstance(getActivity()).getTemplateCategories();
        allTemplateCategories = newTemplateCategoriesToUse;
        doSearchListView(etSearchTerm.getText().toString());

        showTemplateCategoriesView();
        return true;
    }

    /**
     * Case-insensitive substring match on the display name. For example "Bir" becomes "bir" and
     * keeps "Birthday" and "Happy Birthday" but drops "Love". An empty or null term restores the
     * full list. The filtered list is changed in place so the adapter's reference stays valid.
     */
    private void doSearchListView(String searchTerm) {
        if (TextUtils.isEmpty(searchTerm)) {
            trimmedTemplateCategories.clear();
            trimmedTemplateCategories.addAll(allTemplateCategories);
            templateCategoriesAdapter.notifyDataSetChanged();
            return;
        } else {
            String lowerCaseSearchTerm = searchTerm.toString().toLowerCase();
            trimmedTemplateCategories.clear();
            for (TemplateCategory item : allTemplateCategories) {
                if (item.getDisplayName().toLowerCase().contains(lowerCaseSearchTerm)) {
                    trimmedTemplateCategories.add(item);
                }
            }
            templateCategoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null category is ignored. A downloaded category fills the template grid and hides the
     * download panel; otherwise the panel is shown over the items area and the grid keeps its
     * previous contents. In both cases the header shows the category name and the items view is
     * shown.
     */
    private void setSelectedTemplateCategory(TemplateCategory templateCategory) {
        if (templateCategory == null) {
            return;
        }
        selectedTemplateCategory = templateCategory;
        if (selectedTemplateCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadTemplateCategoryContainer();
        } else {
            showDownloadTemplateCategoryContainer();
        }
        tvHeaderDisplayName.setText(selectedTemplateCategory.getDisplayName());
        showTemplateItemsView();
    }

    /**
     * Finds the four info rows of the download panel and wires its download button; called before
     * any category is selected.
     */
    private void initializeDownloadTemplateCategoryContainer() {
        llDownloadTemplateCategory = (FrameLayout)rootView.findViewById(R.id.llDownloadTemplateCategory);
        llClipartInfo = llDownloadTemplateCategory.findViewById(R.id.llClipartInfo);
        llBackgroundFrameInfo = llDownloadTemplateCategory.findViewById(R.id.llBackgroundFrameInfo);
        llTaggedImagesInfo = llDownloadTemplateCategory.findViewById(R.id.llTaggedImagesInfo);
        llTemplateInfo = llDownloadTemplateCategory.findViewById(R.id.llTemplateInfo);
        imgBackgroundCategoryThumbnail = (ImageView)llDownloadTemplateCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);
        llDownloadArchiveFileButton = llDownloadTemplateCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the four-stage download for whichever category is selected when the
                // button is pressed.
                downloadTemplateCategoryAndDependenciesAndExtract();
            }
        });
        // Stays hidden until a category that is not downloaded is selected.
        hideDownloadTemplateCategoryContainer();
    }


    /**
     * Does nothing when no dialog is showing; otherwise it dismisses the dialog, drops the
     * reference and clears the downloading flag.
     */
    protected void dismissShowTemplateDownloadProgressFragment() {
        if (showTemplateDownloadProgressFragment != null) {
            showTemplateDownloadProgressFragment.dismiss();
            showTemplateDownloadProgressFragment = null;
            isDownloadingTemplate = false;
        }
    }
    /**
     * Wraps the caller's listener so its onCreateViewComplete runs on the UI thread. The download
     * chain is started from that callback instead of right after show(), because the dialog's
     * progress views only exist once it has created its view.
     */
    protected void showTemplateDownloadProgressFragment(final ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener listener) {
        showTemplateDownloadProgressFragment = ShowTemplateDownloadProgressFragment.newInstance(selectedTemplateCategory, new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
            @Override
            public void onCreateViewComplete() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCreateViewComplete();
                    }
                });
            }
        });
        showTemplateDownloadProgressFragment.show(getFragmentManager(), "fragment_show_template_download_progress");
        // Set after show() so the flag only turns true once the dialog has been requested.
        isDownloadingTemplate = true;
    }

    /**
     * Returns early when nothing is selected or the category is already downloaded. Otherwise it
     * opens the progress dialog and, once its view exists, runs clip art, background frames,
     * tagged images and templates in that order, each stage starting from the success callback of
     * the one before. Any stage error dismisses the dialog, shows a toast with the message and
     * stops the chain.
     */
    protected void downloadTemplateCategoryAndDependenciesAndExtract() {
        if ((selectedTemplateCategory == null) || selectedTemplateCategory.isDownloaded()) {
            return;
        }

        showTemplateDownloadProgressFragment(new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
            @Override
            public void onCreateViewComplete() {
                // Stage one: the clip art category linked to this template category.
                showTemplateDownloadProgressFragment.setAsDownloadingClipArt();
                downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(new ClipArtCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int percentage) {
                        showTemplateDownloadProgressFragment.setClipArtDownloadingProgress(percentage);
                    }
                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        showTemplateDownloadProgressFragment.setClipArtDownloadingAsComplete();
                        showTemplateDownloadProgressFragment.setAsDownloadingBackgroundFrame();
                        // Stage two starts only after clip art succeeded or was already on disk.
                        downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                            @Override
                            public void onDownloadAndExtractArchiveProgress(int percentage) {
                                showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingProgress(percentage);
                            }

                            @Override
                            public void onDownloadAndExtractArchiveSuccess() {
                                showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingAsComplete();
                                showTemplateDownloadProgressFragment.setAsDownloadingTaggedImage();
                                // Stage three reuses the background frame listener type for the
                                // tagged image downloads.
                                downloadTaggedImagesFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                                    @Override
                                    public void onDownloadAndExtractArchiveProgress(int percentage) {
                                        showTemplateDownloadProgressFragment.setTaggedImageDownloadingProgress(percentage);
                                    }

                                    @Override
                                    public void onDownloadAndExtractArchiveSuccess() {
                                        showTemplateDownloadProgressFragment.setTaggedImageDownloadingAsComplete();
                                        showTemplateDownloadProgressFragment.setAsDownloadingTemplate();
                                        // Stage four always downloads the template archive, since
                                        // the guard at the top already returned for downloaded
                                        // categories.
                                        downloadTemplateCategoryArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
                                            @Override
                                            public void onDownloadAndExtractArchiveProgress(int percentage) {
                                                showTemplateDownloadProgressFragment.setTemplateDownloadingProgress(percentage);
                                            }

                                            @Override
                                            public void onDownloadAndExtractArchiveSuccess() {
                                                // Updates only the cached category cell, hiding its
                                                // not-yet-downloaded badge.
                                                templateCategoriesAdapter.setItemAsDownloaded(selectedTemplateCategory);
                                                // Re-running the selection takes the downloaded
                                                // branch if the category now reports isDownloaded,
                                                // filling the template grid and hiding the download
                                                // panel.
                                                setSelectedTemplateCategory(selectedTemplateCategory);
                                                showTemplateDownloadProgressFragment.setTemplateDownloadingAsComplete();
                                                // The complete state is set first, then the dialog
                                                // is dismissed and the downloading flag cleared.
                                                dismissShowTemplateDownloadProgressFragment();
                                            }

                                            @Override
                                            public void onDownloadAndExtractArchiveError(String errorMessage) {
                                                dismissShowTemplateDownloadProgressFragment();
                                                // The toast uses the application context, so it does
                                                // not depend on the dialog that was just dismissed.
                                                FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                                        dismissShowTemplateDownloadProgressFragment();
                                        FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadAndExtractArchiveError(String errorMessage) {
                                dismissShowTemplateDownloadProgressFragment();
                                FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
                            }
                        });
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMessage) {
                        dismissShowTemplateDownloadProgressFragment();
                        FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorMessage);
                    }
                });
            }
        });
    }

    /**
     * When frames are already on disk the success callback fires synchronously, so the next stage
     * starts within this same call. Otherwise progress is passed through unchanged, and on success
     * the frames are loaded from disk before the caller is told, so later code sees them.
     */
    private void downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {
        final BackgroundFrameCategory backgroundFrameCategory = selectedTemplateCategory.getBackgroundFrameCategory();
        if (backgroundFrameCategory.isDownloaded()) {
            listener.onDownloadAndExtractArchiveSuccess();
        } else {
            downloadFileAsyncTask = backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                @Override
                public void onDownloadAndExtractArchiveProgress(int percentage) {
                    listener.onDownloadAndExtractArchiveProgress(percentage);
                }

                @Override
                public void onDownloadAndExtractArchiveSuccess() {
                    // Must run before notifying the caller, or the next stage would start before
                    // the frames are in memory.
                    backgroundFrameCategory.loadBackgroundFramesFromDisk();
                    listener.onDownloadAndExtractArchiveSuccess();
                }

                @Override
                public void onDownloadAndExtractArchiveError(String errorMessage) {
                    log("onDownloadFailed : " + errorMessage);
                    listener.onDownloadAndExtractArchiveError(errorMessage);
                }
            });
        }
    }

    /**
     * Same pattern as the background frame stage: an immediate success when already on disk,
     * otherwise a download with pass-through progress and a disk load before reporting success.
     */
    private void downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(ClipArtCategory.DownloadAndExtractArchiveListener listener) {
        final ClipArtCategory clipArtCategory = selectedTemplateCategory.getClipArtCategory();
        if (clipArtCategory.isDownloaded()) {
            listener.onDownloadAndExtractArchiveSuccess();
        } else {
            downloadFileAsyncTask = clipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
                @Override
                public void onDownloadAndExtractArchiveProgress(int percentage) {
                    listener.onDownloadAndExtractArchiveProgress(percentage);
                }

                @Override
                public void onDownloadAndExtractArchiveSuccess() {
                    // Loads the extracted clip arts before the chain moves on to frames.
                    clipArtCategory.loadClipArtsFromDisk();
                    listener.onDownloadAndExtractArchiveSuccess();
                }

                @Override
                public void onDownloadAndExtractArchiveError(String errorMessage) {
                    log("onDownloadFailed : " + errorMessage);
                    listener.onDownloadAndExtractArchiveError(errorMessage);
                }
            });
        }
    }

    /**
     * Has no isDownloaded check of its own; it relies on the caller's guard. Templates are loaded
     * from disk before success is reported, so setSelectedTemplateCategory can fill the grid from
     * them.
     */
    private void downloadTemplateCategoryArchiveFromServerAndExtract(TemplateCategory.DownloadAndExtractArchiveListener listener) {
        downloadFileAsyncTask = selectedTemplateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percentage) {
                listener.onDownloadAndExtractArchiveProgress(percentage);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                selectedTemplateCategory.loadTemplatesFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }
        });
    }


    /**
     * Fetches each tagged image on an AsyncTaskV2 background task. Images whose original file
     * already exists are skipped, and the rest are fetched one at a time with
     * getOriginalImageSync. Progress is the share of images handled so far. With an empty list the
     * loop never runs, no progress is published and success is reported. The first exception stops
     * the loop and becomes the error message.
     */
    private void downloadTaggedImagesFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {
        AsyncTaskV2<String, Integer, String> asyncTaskV2 = new AsyncTaskV2<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    ArrayList<TaggedImage> taggedImages = selectedTemplateCategory.getTaggedImages();
                    int count = 0;
                    for (TaggedImage taggedImage : taggedImages) {
                        if (taggedImage.getOriginalImageFile().exists()) {
                            log("Skipping " + taggedImage.getUniqueId());
                            count++;
                            // The 1.0f forces float division; with 3 images, after the second, 2 *
                            // 1.0f / 3 * 100 gives 66.67, cast to 66. Integer division would give
                            // 0 until the last image.
                            publishProgress((int) (count * 1.0f / taggedImages.size() * 100));
                        } else {
                            log("Downloading " + taggedImage.getUniqueId());
                            taggedImage.getOriginalImageSync(getActivity().getApplicationContext());
                            count++;
                            publishProgress((int) (count * 1.0f / taggedImages.size() * 100));
                        }
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null return means success, so any non-null string here sends onPostExecute
                    // to the error path.
                    return e.toString();
                }
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Picks the PARALLEL executor, which executeOnPreferredExecutor uses below.
                return AsyncTaskV2.EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {

            }

            @Override
            protected void onProgressUpdate(Integer... progressPercentages) {
                // Only the first value of each publishProgress call is passed on.
                listener.onDownloadAndExtractArchiveProgress(progressPercentages[0]);
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                // A null result means every image was handled; a string is forwarded as the error
                // message.
                if (errorMessage == null) {
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError(errorMessage);
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();

    }

    private void hideDownloadTemplateCategoryContainer() {
        llDownloadTemplateCategory.setVisibility(View.GONE);
    }

    /**
     * Fills the four info rows (clip art, frames, tagged images, templates) with an item count and
     * either "Already Downloaded" or a formatted size, then shows the category thumbnail and makes
     * the panel visible. The template row always shows the archive size, since this panel is only
     * shown for categories that are not downloaded.
     */
    private void showDownloadTemplateCategoryContainer() {
        ((TextView)llClipartInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getClipArtCategory().getNumberOfItems() + " ClipArts ");
        if (selectedTemplateCategory.getClipArtCategory().isDownloaded()) {
            ((TextView)llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        } else {
            ((TextView)llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getClipArtCategory().getSizeOfArchiveFileInBytes()));
        }

        ((TextView)llBackgroundFrameInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getBackgroundFrameCategory().getNumberOfItems() + " Frames ");
        if (selectedTemplateCategory.getBackgroundFrameCategory().isDownloaded()) {
            ((TextView)llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        } else {
            ((TextView)llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getBackgroundFrameCategory().getSizeOfArchiveFileInBytes()));
        }

        // For tagged images the size shown covers only those not yet on disk; for example, 5
        // images with 2 missing of 100000 and 250000 bytes show the formatted size of 350000
        // bytes.
        ArrayList<TaggedImage> taggedImagesToDownload = selectedTemplateCategory.getTaggedImages();
        ((TextView)llTaggedImagesInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(taggedImagesToDownload.size() + " Images ");
        int numberOfTaggedImagesToDownload = 0;
        long fileSizeOfTaggedImagesToDownload = 0;
        for (TaggedImage taggedImage : taggedImagesToDownload) {
            if (!taggedImage.isDownloaded()) {
                numberOfTaggedImagesToDownload++;
                fileSizeOfTaggedImagesToDownload+=taggedImage.getFileSizeInBytes();
            }
        }
        log("to Download tagged : " + numberOfTaggedImagesToDownload + ", " + fileSizeOfTaggedImagesToDownload);
        // A total of zero shows "Already Downloaded", which also happens if every missing image
        // reports a size of 0.
        if (fileSizeOfTaggedImagesToDownload == 0) {
            ((TextView)llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        } else {
            ((TextView)llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(fileSizeOfTaggedImagesToDownload));
        }

        ((TextView)llTemplateInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getNumberOfItems() + " Templates ");
        ((TextView)llTemplateInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getSizeOfArchiveFileInBytes()));

        // The thumbnail is read synchronously on the calling thread when the file exists;
        // otherwise an error icon is shown.
        if (selectedTemplateCategory.getThumbnailImageFile().exists()) {
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedTemplateCategory.getThumbnailSync(getActivity()));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }
        llDownloadTemplateCategory.setVisibility(View.VISIBLE);
    }
    /**
     * Refills the shared list in place; the adapter holds this same list, so notifying it is
     * enough, while assigning a new list here would leave the adapter showing the old one.
     */
    private void updateGridViewData() {
        templatesToShowInGridView.clear();
        templatesToShowInGridView.addAll(selectedTemplateCategory.getTemplates());
        templatesAdapter.notifyDataSetChanged();
    }
    /**
     * Creates the template grid over the shared list; errors from a tap are logged and printed
     * instead of being thrown.
     */
    private void initializeTemplatesGridView() {
        templatesToShowInGridView = new ArrayList<>();
        gvTemplates = (GridView)rootView.findViewById(R.id.gvTemplates);
        gvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    setSelectedTemplate(templatesAdapter.getItem(position));
                } catch (Exception ex) {
                    log("Error in going to setSelectedTemplate : " + ex);
                    ex.printStackTrace();
                }
            }
        });
        templatesAdapter = new TemplatesAdapter(
                getActivity(),
                templatesToShowInGridView
        );
        gvTemplates.setAdapter(templatesAdapter);
    }

    /**
     * Category mode: the search box replaces the header, and only the category grid is visible.
     */
    public void showTemplateCategoriesView() {
        etSearchTerm.setVisibility(View.VISIBLE);
        tvHeaderDisplayName.setVisibility(View.GONE);
        flTemplateItemsContainer.setVisibility(View.GONE);
        flTemplateCategoriesContainer.setVisibility(View.VISIBLE);
    }
    /**
     * Items mode: the header with the category name replaces the search box, and the keyboard is
     * hidden.
     */
    public void showTemplateItemsView() {
        // Resets any horizontal offset so the items container is drawn at its layout position.
        flTemplateItemsContainer.setTranslationX(0);
        etSearchTerm.setVisibility(View.GONE);
        tvHeaderDisplayName.setVisibility(View.VISIBLE);
        flTemplateItemsContainer.setVisibility(View.VISIBLE);
        flTemplateCategoriesContainer.setVisibility(View.GONE);
        // Keyboard hiding is best effort; any exception is only printed.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private View imgBackButton;
    /**
     * The on-screen back button goes through the same three-step logic as handleBackPressed.
     */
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

    /**
     * Releases the preview attacher, if one was made, and drops the reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    public void onPause() {
        super.onPause();

        log("On Pause Called : " + selectedTemplate);
    }

    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedTemplate);
    }

    /**
     * Stores the tapped template and opens the preview panel for it.
     */
    private void setSelectedTemplate(Template template) {
        selectedTemplate = template;
        showOnItemSelectedWindow();
    }

    /**
     * Builds the panel's listeners on first use, then starts loading the template thumbnail into
     * the zoomable view. Expects selectedTemplate to be set, since it reads its thumbnail file.
     */
    public void showOnItemSelectedWindow() {

        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        setUpLocalZoomableImageView(selectedTemplate.getThumbnailFile());

        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when it handled the press. It closes the preview if one is open, otherwise it
     * leaves the items view for the category grid, and returns false only when the category grid
     * is already showing so the host can handle the press.
     */
    public boolean handleBackPressed() {
        if (selectedTemplate != null) {
            hideOnItemSelectedWindow();
            return true;
        } else {
            if (flTemplateCategoriesContainer.getVisibility() != View.VISIBLE) {
                showTemplateCategoriesView();
                return true;
            }
            return false;
        }
    }


    /**
     * Looks up the confirm button and preview image once, then wires the panel's touch and click
     * handlers.
     */
    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);

        localPreviewPanel = (View) rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);


        // Lifting a finger anywhere on the container closes the preview; returning false leaves
        // the event unconsumed so the view's own handling still runs.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        hideOnItemSelectedWindow();
                    } break;
                }
                return false;
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming hands the current selection to the listener.
                returnSelectedItemToCaller();
            }
        });
    }

    /**
     * Clearing selectedTemplate also makes any pending thumbnail load skip drawing.
     */
    public void hideOnItemSelectedWindow() {
        selectedTemplate = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the old bitmap, then reuses or creates the attacher so zoom state matches the empty
     * image. The thumbnail then loads asynchronously, and both callbacks return early when the
     * selection was cleared or the activity finished. The attacher is updated after each new
     * bitmap so its zoom matrix fits the new image.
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
                if (selectedTemplate == null) {
                    return; // Image is not selected or was re-selected and
                    // widget is showing a different image
                }
                if (isActivityFinished()) {
                    return;
                }
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
            @Override
            public void onFileIconLoadingError() {
                if (selectedTemplate == null) {
                    return; // Image is not selected or was re-selected and
                    // widget is showing a different image
                }
                if (isActivityFinished()) {
                    return;
                }
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };
        new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();
    }

    /**
     * Hides the panel but leaves selectedTemplate set, so a later back press first runs
     * hideOnItemSelectedWindow.
     */
    private void returnSelectedItemToCaller() {
        llConfirmImageContainer.setVisibility(View.GONE);
        parentListener.onTemplateSelected(selectedTemplate);
    }


    /**
     * Wraps the shared template list; super is given no items, so the counts and items come from
     * the overrides reading that list. getView returns a view from viewsCache when the thumbnail
     * path is there; otherwise it inflates a new cell and starts an async thumbnail load into it.
     * The recycled view argument is not used.
     */
    static class TemplatesAdapter extends ArrayAdapter<Template> {

        Context context;
        ArrayList<Template> items;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;

        public TemplatesAdapter(Context context, ArrayList<Template> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
        }

        public int getCount() {
            return items.size();
        }
        public Template getItem(int position) {
            return items.get(position);
        }
        /**
         * Every row reports id 0; the click handlers in this fragment use the position, not the
         * id.
         */
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Template currentItem = getItem(position);
            View viewToReturn;
            File thumbnailFile = currentItem.getThumbnailFile();
            if (!viewsCache.containsKey(thumbnailFile.getAbsolutePath())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_ll_template, viewGroup, false);
                final View iconView = viewToReturn;
                currentItem.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView)iconView.findViewById(R.id.imageView)).setImageBitmap(bitmap);
                    }
                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            } else {
                viewToReturn = viewsCache.get(thumbnailFile.getAbsolutePath());
            }
            return viewToReturn;
        }
    }

    /**
     * Keeps one view per display name in viewsCache, so each category cell is built once and then
     * reused with its thumbnail already loaded. Two categories with the same display name would
     * share one cell.
     */
    static class TemplateCategoriesAdapter extends ArrayAdapter<TemplateCategory> {

        Context context;
        ArrayList<TemplateCategory> items;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;

        public TemplateCategoriesAdapter(Context context, ArrayList<TemplateCategory> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
        }

        public int getCount() {
            return items.size();
        }
        public TemplateCategory getItem(int position) {
            return items.get(position);
        }
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TemplateCategory currentItem = getItem(position);
            View viewToReturn;
            // The cache key is the display name, so a category's text and badge are set only when
            // its cell is first built.
            if (!viewsCache.containsKey(currentItem.getDisplayName())) {
                viewToReturn = layoutInflater.inflate(R.layout.item_ll_template_category, viewGroup, false);

                ((TextView)viewToReturn.findViewById(R.id.tvDisplayName)).setText(currentItem.getDisplayName());
                ((TextView)viewToReturn.findViewById(R.id.tvNumberOfItems)).setText(currentItem.getNumberOfItems() + " Items");

                // The badge shows the archive size plus dependencies, matching everything the four
                // download stages may fetch.
                if (currentItem.isDownloaded()) {
                    viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    viewToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView)viewToReturn.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(currentItem.getSizeOfArchiveFilePlusDependenciesInBytes()));
                }
                // Cached before the thumbnail load starts, so the same cell is returned while the
                // image is still loading.
                viewsCache.put(currentItem.getDisplayName(), viewToReturn);
                final View iconView = viewToReturn;
                currentItem.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView)iconView.findViewById(R.id.imgIcon)).setImageBitmap(bitmap);
                    }
                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            } else {
                viewToReturn = viewsCache.get(currentItem.getDisplayName());
            }
            return viewToReturn;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Only changes a cell already in the cache; a category never drawn is skipped here, and
         * its first getView call builds the cell from isDownloaded.
         */
        public void setItemAsDownloaded(TemplateCategory templateCategory) {
            if (viewsCache.containsKey(templateCategory.getDisplayName())) {
                View theView = viewsCache.get(templateCategory.getDisplayName());
                theView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }
    }
}
