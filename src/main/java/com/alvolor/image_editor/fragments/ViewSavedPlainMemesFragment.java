/*
 * Shows the saved .jpg meme images as a full-screen dialog: a three-column grid grouped under
 * category headers, with a spinner that filters by person. A background task lists the saved-meme
 * directory once and reads each file's tag JSON from shared preferences. It caches both lists in
 * fields, then filters by the selected person and groups by category. onPostExecute copies the
 * result into the list the grid adapter was built with and fills the person spinner the first time
 * results arrive. Tapping an image opens an overlay with a zoomable preview and tag details; its
 * edit button hands the tagged image to the listener and dismisses, while back or a touch closes
 * the overlay first.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.adapters.ImageInfosRecyclerAdapter;
import com.alvolor.image_editor.controllers.TaggedImagesManager;
import com.alvolor.image_editor.models.TaggedImage;
import com.alvolor.image_editor.models.TaggedImagePerson;
import com.alvolor.image_editor.utils.ImageInfo;
import com.alvolor.image_editor.utils.SectionHeader;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The listener must come through newInstance, because it is stored only in a field and the
 * arguments bundle stays empty.
 */
public class ViewSavedPlainMemesFragment extends FbbDialogFragment {

    public static final int MAX_NO_OF_ITEMS_IN_RECENTS = 300;
    /**
     * Cache of parsed tags, filled once by the loader while it is empty and reused for later
     * filter changes and for building the person list.
     */
    ArrayList<TaggedImage> allTaggedImagesInDisk;
    /**
     * Cache of every .jpg in the saved-meme directory, loaded only while empty, so a directory
     * with no images is rescanned on every load.
     */
    ArrayList<ImageInfo> allImageInfosInDisk;
    private ViewSavedPlainMemesFragmentListener mListener;
    /**
     * Combined grid rows: SectionHeader objects followed by their ImageInfo items. The adapter and
     * the span lookup both read this instance, so onPostExecute clears and refills it rather than
     * reassigning it.
     */
    ArrayList<Object> imageInfosWithSectionHeaders;
    RecyclerView rvImageInfos;
    ImageInfosRecyclerAdapter imageInfosRecyclerAdapter;
    GridLayoutManager gridLayoutManager;
    View localPreviewPanel;
    //filter variables
    Spinner spPersonToFilter;
    /**
     * Entry 0 is always null and stands for "Show All Persons"; the real persons follow it, sorted
     * by name.
     */
    ArrayList<TaggedImagePerson> personsToShowInFilter;
    /**
     * Null means no person filter, so every loaded image is grouped.
     */
    TaggedImagePerson selectedTaggedImagePerson;
    ArrayAdapter<TaggedImagePerson> personsArrayAdapter;
    View llConfirmImageContainer;
    TextView tvPersonDisplayName;
    TextView tvCategoryDisplayName;
    TextView tvKeywords;
    LoadImagesAsyncTask loadImagesAsyncTask;
    /**
     * Guards the one-time view lookup for the overlay, whose views exist only after the first
     * selection.
     */
    boolean isConfirmImageDialogInitialized = false;
    /**
     * Non-null exactly while the preview overlay is open; back handling and the icon-loader
     * callbacks use it as that flag.
     */
    File selectedFile;
    /**
     * Tag of the previewed file taken from the TaggedImagesManager cache; it may be null, and that
     * null is then what the listener receives.
     */
    TaggedImage selectedTaggedImage;
    View editDownloadedTaggedImageButton;

    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ViewSavedPlainMemesFragment.
     */
    public static ViewSavedPlainMemesFragment newInstance(ViewSavedPlainMemesFragmentListener listener) {
        ViewSavedPlainMemesFragment fragment = new ViewSavedPlainMemesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();

        //When dialog was not null
        if (d != null) {
            // Stretches the dialog window to fill the screen; this runs in onStart because the
            // window has to exist first.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are routed through handleBackPressed, so the first press closes an open
        // preview instead of the dialog.
        Dialog d = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent background lets the inflated layout draw the visible surface instead of
        // the default dialog frame.
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        // initialize reads rootView, so the layout must be inflated first.
        initialize();
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancels the running loader so its result is not applied after the fragment leaves its
        // activity. Earlier loaders that were already replaced are not reachable here.
        if (loadImagesAsyncTask != null) {
            loadImagesAsyncTask.cancelAsyncTask(true);
            loadImagesAsyncTask = null;
        }
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list_saved_plain_memes, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        allTaggedImagesInDisk = new ArrayList<>();
        allImageInfosInDisk = new ArrayList<>();
        initializeVariables();
        initializeButtons();
        initializeSpinners();
        initializeRecyclerViews();

        // Starts the first load with no person filter, since initializeSpinners has just cleared
        // selectedTaggedImagePerson.
        startLoadingImages();
    }

    @Override
    protected void initializeVariables() {
        rvImageInfos = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();

            }
        });

    }

    @Override
    protected void initializeSpinners() {
        // Builds the person filter with only the null "show all" row; the loader adds real persons
        // after its first non-empty result.
        selectedTaggedImagePerson = null;
        spPersonToFilter = (Spinner) rootView.findViewById(R.id.spPersonToFilter);
        personsToShowInFilter = new ArrayList<>();
        personsToShowInFilter.add(null);
        personsArrayAdapter =
                new ArrayAdapter<TaggedImagePerson>(getActivity(), 0, personsToShowInFilter) {
                    // Views are cached per person id and per mode, and convertView is ignored, so
                    // each row is inflated at most once until notifyDataSetChanged clears the
                    // cache.
                    HashMap<String, View> viewsCache = new HashMap<>();

                    @Override
                    public void notifyDataSetChanged() {
                        viewsCache.clear();
                        super.notifyDataSetChanged();
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // The null entry uses the bare suffix as its key, for example "_inline",
                        // while a person with id 7 uses "7_inline".
                        TaggedImagePerson item = personsToShowInFilter.get(position);
                        if (item != null) {
                            if (viewsCache.containsKey(item.getId() + "_inline")) {
                                return viewsCache.get(item.getId() + "_inline");
                            }
                        } else {
                            if (viewsCache.containsKey("_inline")) {
                                return viewsCache.get("_inline");
                            }
                        }
                        View v = getActivity().getLayoutInflater().inflate(R.layout.item_tagged_image_person_dropdown, parent, false);
                        // AbsListView layout params stretch each row to the width of the dropdown
                        // list.
                        android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        v.setLayoutParams(params);
                        if (item == null) {
                            ((TextView) v.findViewById(R.id.tvDisplayName)).setText("Show All Persons");
                        } else {
                            ((TextView) v.findViewById(R.id.tvDisplayName)).setText(item.getName());
                        }
                        if(item != null){
                            viewsCache.put(item.getId() + "_inline", v);
                        }else{
                            viewsCache.put("_inline", v);
                        }
                        return v;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // This closed-spinner view is cached under the "_ddl" suffix, so it never
                        // collides with the dropdown rows cached under "_inline".
                        TaggedImagePerson item = personsToShowInFilter.get(position);
                        if (item != null) {
                            if (viewsCache.containsKey(item.getId() + "_ddl")) {
                                return viewsCache.get(item.getId() + "_ddl");
                            }
                        } else {
                            if (viewsCache.containsKey("_ddl")) {
                                return viewsCache.get("_ddl");
                            }
                        }
                        View v = getActivity().getLayoutInflater().inflate(R.layout.item_tagged_image_person_inline, parent, false);

                        android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        v.setLayoutParams(params);
                        if (item == null) {
                            ((TextView) v.findViewById(R.id.tvDisplayName)).setText("Show All Persons");
                        } else {
                            ((TextView) v.findViewById(R.id.tvDisplayName)).setText(item.getName());
                        }
                        if(item != null){
                            viewsCache.put(item.getId() + "_ddl", v);
                        }else{
                            viewsCache.put("_ddl", v);
                        }
                        return v;
                    }



                };
        spPersonToFilter.setAdapter(personsArrayAdapter);

        spPersonToFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing index 0, the null entry, clears the filter, and any other index filters
                // by that person. Either way a new load starts.
                setFilterCriteria(personsToShowInFilter.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedTaggedImagePerson = null;
            }
        });
    }

    @Override
    protected void initializeRecyclerViews() {
        super.initializeRecyclerViews();
        // The grid uses a fixed three-column layout.
        rvImageInfos.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                log("imageInfosWithSectionHeaders : " + imageInfosWithSectionHeaders.size());
                // Headers span all three columns and images take one. For example, [header, img,
                // img, img, img] gives a full-width header, a row of three, then one image. The
                // size check covers positions asked for before the list is filled.
                return (position < imageInfosWithSectionHeaders.size()) && (imageInfosWithSectionHeaders.get(position) instanceof SectionHeader) ? 3 : 1;
            }
        });
        rvImageInfos.setLayoutManager(gridLayoutManager);
        imageInfosWithSectionHeaders = new ArrayList<>();
        // Clicks on grid images are forwarded to itemSelected, which opens the preview overlay.
        imageInfosRecyclerAdapter = new ImageInfosRecyclerAdapter(getActivity(), imageInfosWithSectionHeaders, rvImageInfos, 50, new ImageInfosRecyclerAdapter.ImageInfosRecyclerAdapterListener() {
            @Override
            public void onImageInfoSelected(ImageInfo imageInfo) {
                itemSelected(imageInfo);
            }
        });
        rvImageInfos.setAdapter(imageInfosRecyclerAdapter);
        log("rvImageInfos.setAdapter");
    }

    private void handleBackPressed() {
        // An open preview is closed first; only when none is open does back report null to the
        // listener and dismiss.
        if (selectedFile != null) {
            hideOnItemSelectedWindow();
        } else {
            mListener.onViewSavedPlainMemesFragmentDone(null);
            dismiss();
        }
    }

    /**
     * Each filter change rebuilds the grid from the cached lists instead of rescanning the disk.
     */
    private void setFilterCriteria(TaggedImagePerson taggedImagePerson) {
        log("setFilterCriteria : " + taggedImagePerson);
        selectedTaggedImagePerson = taggedImagePerson;
        startLoadingImages();
    }

    /**
     * Each call starts a new parallel task and drops the reference to any earlier one without
     * cancelling it. Their background work is serialized because they share the cached lists.
     */
    private void startLoadingImages() {
        loadImagesAsyncTask = new LoadImagesAsyncTask();
        loadImagesAsyncTask.executeOnPreferredExecutor();
    }

    /**
     * Receives the tagged image chosen for editing, or null when the
     * fragment is closed without a selection.
     */
    public interface ViewSavedPlainMemesFragmentListener {
        void onViewSavedPlainMemesFragmentDone(TaggedImage selectedImage);
    }


    /**
     * Collects every file whose name ends in "jpg", storing its absolute path and last-modified
     * time. The list is reversed from the order listFiles returned. On an exception it reports the
     * error and returns the images gathered so far.
     */
    public static ArrayList<ImageInfo> getImages(Context context) {
        ArrayList<ImageInfo> images = new ArrayList<>();
        try {
            File savedMemeImagesDirectory = FbbFileSystem.getSavedMemeImagesDirectory();
            File[] files = savedMemeImagesDirectory.listFiles();
            // listFiles returns null when the directory cannot be listed, which leaves the list
            // empty.
            if (files != null) {
                for (File file : files) {
                    FbbUtils.log("File found : " + file.getName());
                    if (file.getName().endsWith("jpg")) {
                        long lastModified = file.lastModified();
                        ImageInfo imageInfo = new ImageInfo(file.getAbsolutePath(), lastModified);
                        images.add(imageInfo);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in get saved meme images  ");
        }

        Collections.reverse(images);

        return images;
    }


    public void itemSelected(ImageInfo imageInfo) {
        // selectedFile is set before the overlay opens, so the loader callbacks started inside
        // showOnItemSelectedWindow see a non-null selection.
        selectedFile = imageInfo.getFile();
        showOnItemSelectedWindow(imageInfo.getFile());
    }

    public void showOnItemSelectedWindow(File file) {
        // The overlay views are looked up on the first selection only and reused for later ones.
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }
        // The image load starts before the details are filled and the overlay is made visible.
        setUpLocalZoomableImageView(file);
        setSelectedTaggedImageDetailsIfAvailable(file);
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    private void initializeConfirmImageDialog() {
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmSavedTaggedImageContainer);
        editDownloadedTaggedImageButton = llConfirmImageContainer.findViewById(R.id.llEditDownloadedTaggedImageButton);
        tvPersonDisplayName = (TextView) llConfirmImageContainer.findViewById(R.id.tvPersonDisplayName);
        tvCategoryDisplayName = (TextView) llConfirmImageContainer.findViewById(R.id.tvCategoryDisplayName);
        tvKeywords = (TextView) llConfirmImageContainer.findViewById(R.id.tvKeywords);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // Any touch that reaches the container and ends with ACTION_UP closes the overlay.
        // Returning false leaves the event unconsumed.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hideOnItemSelectedWindow();
                        break;
                }
                return false;
            }
        });

        editDownloadedTaggedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("editDownloadedTaggedImageButton");
                returnSelectedItemToCaller();
            }
        });
    }


    public void returnSelectedItemToCaller() {
        // Passes selectedTaggedImage, which is null when the previewed file had no cached tag.
        mListener.onViewSavedPlainMemesFragmentDone(selectedTaggedImage);
        dismiss();
    }


    public void hideOnItemSelectedWindow() {
        // Clearing selectedFile also makes any image-load callback still pending ignore its
        // result.
        selectedFile = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the zoom attacher that setUpLocalZoomableImageView created lazily.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }


    private void setSelectedTaggedImageDetailsIfAvailable(File file) {
        // Tag details come from TaggedImagesManager's cache, not from the allTaggedImagesInDisk
        // list built by the loader.
        TaggedImage taggedImage = TaggedImagesManager.getInstance(getActivity()).getTaggedImageFromCache(file);
        selectedTaggedImage = taggedImage;
        // Without a tag, the category row's grandparent container and the keywords are hidden.
        if (taggedImage == null) {
            ((View) tvCategoryDisplayName.getParent().getParent()).setVisibility(View.GONE);
            ((View) tvKeywords).setVisibility(View.GONE);
        } else {
            ((View) tvCategoryDisplayName.getParent().getParent()).setVisibility(View.VISIBLE);
            ((View) tvKeywords).setVisibility(View.VISIBLE);
            tvCategoryDisplayName.setText(taggedImage.getCategory().getName());
            tvPersonDisplayName.setText(taggedImage.getPerson().getName());
            // Keywords are shown with a leading "#".
            tvKeywords.setText("#" + taggedImage.getKeywords());
        }
    }

    private void setUpLocalZoomableImageView(File file) {
        // The old bitmap is cleared first so the previous image is not shown while the new one
        // loads.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            // One attacher is reused for every selection; update() makes it recompute zoom bounds
            // after the drawable changes.
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {


            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(final Bitmap thumbnail) {
                // Results are dropped if the overlay was closed or the activity finished while
                // loading.
                if (selectedFile != null && thumbnail != null && !isActivityFinished()) {
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(thumbnail);
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                if (selectedFile != null && !isActivityFinished()) {
                    // When loading fails, the default icon for the selected file's extension is
                    // shown instead.
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getActivity(), selectedFile));
                    imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                }
            }
        };
        log("start loading : " + file.getAbsolutePath());
        new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();
    }

    /**
     * Loads and caches the images and tags on first use, then filters and groups them off the main
     * thread. onPostExecute publishes the rows and fills the person list.
     */
    class LoadImagesAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
            // Recreates the cache lists if they are null, since doInBackground calls size() on
            // them.
            if (allTaggedImagesInDisk == null) {
                allTaggedImagesInDisk = new ArrayList<>();
            }

            if (allImageInfosInDisk == null) {
                allImageInfosInDisk = new ArrayList<>();
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Runs on the parallel executor, so overlapping loads can start together; the
            // synchronized block in doInBackground makes them take turns.
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean allowInterrupt) {
            // Always cancels with interruption allowed.
            cancel(true);
        }

        @Override
        protected ArrayList<Object> doInBackground(Object... params) {
            ArrayList<Object> imageInfosWithSectionHeadersNew = new ArrayList<>();
            try {
                // Locks on the fragment so that concurrent loads do not fill the shared caches at
                // the same time.
                synchronized (ViewSavedPlainMemesFragment.this) {
                if (allImageInfosInDisk.size() == 0) {
                    allImageInfosInDisk = getImages(getActivity());
                }
                if (allTaggedImagesInDisk.size() == 0) {
                    allTaggedImagesInDisk = new ArrayList<>();

                    for (ImageInfo imageInfo : allImageInfosInDisk) {
                        // Each file's tag is stored in shared preferences under "TI_" plus the
                        // file name. Files with no entry stay untagged, and a JSON parse failure
                        // skips only that file.
                        String taggedImageRaw = FbbUtils.getStringFromSharedPreferences(getActivity(), "TI_" + imageInfo.getFile().getName(), null);
                        if (!TextUtils.isEmpty(taggedImageRaw)) {
                            try {
                                TaggedImage taggedImageToAdd = TaggedImage.from(new JSONObject(taggedImageRaw));
                                // The parsed tag is attached to the ImageInfo so that the filter
                                // and the grouping can read it without another lookup.
                                imageInfo.setTag(taggedImageToAdd);

                                allTaggedImagesInDisk.add(taggedImageToAdd);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                /***Filter Start***/
                ArrayList<ImageInfo> imagesToShow = new ArrayList<>();
                // With no person selected every image passes. Otherwise an image passes only if it
                // has a tag and that tag's person equals the selection.
                if (selectedTaggedImagePerson == null) {
                    imagesToShow.addAll(allImageInfosInDisk);
                } else {
                    for (ImageInfo item : allImageInfosInDisk) {
                        if (item.getTag() != null && selectedTaggedImagePerson.equals(((TaggedImage) item.getTag()).getPerson())) {
                            imagesToShow.add(item);
                        }
                    }
                }
                log("imagesToShow new : " + imagesToShow.size());
                /***Filter End***/

                /***Group Start***/

                LinkedHashMap<String, ArrayList<ImageInfo>> movieToImages = new LinkedHashMap<>();
                for (ImageInfo imageInfo : imagesToShow) {
                    if (imageInfo.getTag() != null) {
                        String movieName = ((TaggedImage) imageInfo.getTag()).getCategory().getName();
                        if (!movieToImages.containsKey(movieName)) {
                            movieToImages.put(movieName, new ArrayList<ImageInfo>());
                        }
                        movieToImages.get(movieName).add(imageInfo);
                    }
                }

                for (String movie : movieToImages.keySet()) {
                    ArrayList<ImageInfo> images = movieToImages.get(movie);
                    SectionHeader sectionHeader = new SectionHeader(movie, images.size());
                    imageInfosWithSectionHeadersNew.add(sectionHeader);
                    int size = images.size();
                    for (int i = 0; i < size; i++) {
                        ImageInfo imageInfo = images.get(i);
                        // Each image keeps a reference to its header.
                        imageInfo.sectionHeader = sectionHeader;
                        imageInfosWithSectionHeadersNew.add(imageInfo);
                    }
                }


                /***Group End***/
                }
            } catch (Error error) {
                ExceptionManager.processCaughtException(getActivity(), error, "Error in loading Files And Folder async task ");
            } catch (Exception exp) {
                ExceptionManager.processCaughtException(getActivity(), exp, "Error in loading Files And Folder async task ");
            }
            log("returning imageInfosWithSectionHeadersNew : " + imageInfosWithSectionHeadersNew.size());
            return imageInfosWithSectionHeadersNew;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> imageInfosWithSectionHeadersNew) {

            if (!isCancelled()) {
                // An empty result leaves the grid and the person list as they were.
                if (imageInfosWithSectionHeadersNew != null && imageInfosWithSectionHeadersNew.size() != 0) {
                    imageInfosWithSectionHeaders.clear();
                    imageInfosWithSectionHeaders.addAll(imageInfosWithSectionHeadersNew);
                    imageInfosRecyclerAdapter.notifyDataSetChanged();
                    // Persons are gathered only while the list holds just the null entry, so this
                    // runs after the first non-empty load. Later loads reuse it.
                    if (personsToShowInFilter.size() <= 1) {
                        for (TaggedImage taggedImage : allTaggedImagesInDisk) {
                            // indexOf relies on TaggedImagePerson.equals, so each person is added
                            // once.
                            if (personsToShowInFilter.indexOf(taggedImage.getPerson()) == -1) {
                                personsToShowInFilter.add(taggedImage.getPerson());
                            }
                        }
                        if (personsToShowInFilter.size() > 1) {
                            // The null entry is removed before sorting, because the comparator
                            // calls getName on both items. It is then put back at index 0 so "Show
                            // All Persons" stays first.
                            personsToShowInFilter.remove(0);
                            Collections.sort(personsToShowInFilter, new Comparator<TaggedImagePerson>() {
                                @Override
                                public int compare(final TaggedImagePerson s1, final TaggedImagePerson s2) {
                                    return s1.getName().compareToIgnoreCase(s2.getName());
                                }
                            });
                            personsToShowInFilter.add(0, null);
                        }
                        personsArrayAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
