/*
 * Holds one image folder: its path, its file names and the views built from them. The constructor
 * fixes the top-files row from the given list or from the first names, so names listed later by
 * populateFilesInFolderManuallyIfRequired never reach that row. getFolderContentsView must run
 * before loadFilesGridView, which reads the view it creates and attaches a grid adapter that loads
 * thumbnails again whenever scrolling stops. The nested holders bind a folder row, a top-file cell
 * and a grid cell, and a grid cell drops any thumbnail that arrives after the cell was bound to
 * another file.
 */
package com.alvolor.image_editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.image_editor.adapters.FilesInFolderRecyclerAdapter;
import com.alvolor.image_editor.adapters.FolderTopItemsRecyclerAdapter;
import com.alvolor.image_editor.adapters.FoldersRecyclerAdapter;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One folder of images: its file names (relative to the folder, newest first), the row of its top
 * files and, once opened, the grid of all its files.
 */
public class FolderInfo {
    /**
     * Grid width in cells for the opened folder.
     */
    private static final int NO_OF_GRID_COLUMNS = 3;

    private final String folderPath;
    private final FolderInfoListener listener;
    /**
     * Null until getFolderContentsView inflates it; loadFilesGridView reads it without a check.
     */
    private View folderContentsView;

    public String[] fileNames;
    /**
     * Kept in step with fileNames by the constructor and by
     * populateFilesInFolderManuallyIfRequired.
     */
    public int noOfFiles;
    public String folderName;
    public FoldersViewHolder currentViewHolder;
    public FolderTopItemsRecyclerAdapter topFilesRecyclerAdapter;

    /**
     * topFiles and folderName may be null: then the first files of fileNames and the folder's own
     * name are used.
     */
    public FolderInfo(Context context, String folderPath, String[] fileNames, ArrayList<File> topFiles, FolderInfoListener listener, String folderName) {
        this.folderPath = folderPath;
        this.fileNames = fileNames;
        this.listener = listener;
        // A null fileNames gives 0, so the loop below adds nothing and getChildFile is never
        // reached with a null array.
        this.noOfFiles = fileNames == null ? 0 : fileNames.length;
        this.folderName = folderName != null ? folderName : new File(folderPath).getName();
        if (topFiles == null) {
            topFiles = new ArrayList<>();
            // Takes at most NO_OF_ITEMS_IN_TOP_FILES names, fewer when the folder is smaller; a
            // folder of 2 files yields 2 entries.
            for (int i = 0; i < Math.min(noOfFiles, FoldersRecyclerAdapter.NO_OF_ITEMS_IN_TOP_FILES); i++) {
                topFiles.add(getChildFile(i));
            }
        }
        // The adapter gets this list once; later changes to fileNames do not rebuild it.
        topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(context, topFiles, listener);
    }

    public String getFolderAbsolutePath() {
        return folderPath;
    }

    /**
     * position must lie in 0..noOfFiles-1 and fileNames must be non-null, or the array access
     * throws.
     */
    public File getChildFile(int position) {
        return new File(folderPath, fileNames[position]);
    }

    /**
     * Lists the image files of the folder on disk, newest first, when no names were given.
     */
    public void populateFilesInFolderManuallyIfRequired() {
        // A non-empty list is kept as is, so repeated calls cost nothing after the first listing.
        if (fileNames != null && fileNames.length > 0) {
            return;
        }
        final File folder = new File(folderPath);
        String[] names = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Lower-casing lets "Photo.JPEG" match, and ".+" requires at least one character
                // before the dot, so a bare ".png" is skipped.
                return name.toLowerCase().matches(".+\\.(jpe?g|png|webp|gif|bmp)");
            }
        });
        // File.list returns null when the path is not a readable directory; an empty array then
        // leaves noOfFiles at 0.
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Comparing b before a sorts by descending modification time, newest first; a
                // vanished file reports 0 and sorts last.
                return Long.compare(new File(folder, b).lastModified(), new File(folder, a).lastModified());
            }
        });
        fileNames = names;
        noOfFiles = names.length;
    }

    /**
     * Inflated and added to the container on the first call; later calls return the same view.
     */
    public View getFolderContentsView(LayoutInflater inflater, FrameLayout container) {
        if (folderContentsView == null) {
            // Inflated with attachToRoot false and added once below, guarded by the null check, so
            // the container never holds two copies.
            folderContentsView = inflater.inflate(R.layout.layout_folder_info_contents, container, false);
            ((TextView) folderContentsView.findViewById(R.id.tvFolderInfoContentsTitle)).setText(folderName);
            folderContentsView.findViewById(R.id.btnFolderInfoContentsBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBackButtonClicked();
                }
            });
            container.addView(folderContentsView);
        }
        return folderContentsView;
    }

    /**
     * Needs getFolderContentsView first. A null itemListener sends clicks to the FolderInfoListener.
     */
    public void loadFilesGridView(Context context, FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemListener) {
        // The default forwards grid clicks to the same listener that handles top-file clicks.
        if (itemListener == null) {
            itemListener = new FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener() {
                @Override
                public void onItemClicked(File file, Drawable imageDrawable) {
                    listener.onItemSelected(file, imageDrawable);
                }
            };
        }
        // Throws if getFolderContentsView has not run, because folderContentsView is still null.
        final RecyclerView rvFiles = (RecyclerView) folderContentsView.findViewById(R.id.rvFolderInfoContentsFiles);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, NO_OF_GRID_COLUMNS);
        rvFiles.setLayoutManager(gridLayoutManager);
        final FilesInFolderRecyclerAdapter adapter = new FilesInFolderRecyclerAdapter(context, gridLayoutManager, rvFiles, fileNames, this, itemListener);
        rvFiles.setAdapter(adapter);
        // Clearing first keeps a repeated call from stacking listeners that would drive older
        // adapters.
        rvFiles.clearOnScrollListeners();
        rvFiles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Cells bound while scrolling skip their thumbnail, so the adapter loads the
                // visible ones once the list settles.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.loadRealImagesForItems(gridLayoutManager, rvFiles);
                }
            }
        });
    }

    public interface FolderInfoListener {
        void onBackButtonClicked();

        void onItemSelected(File file, Drawable drawable);
    }

    /**
     * A folder row: name, path, count ("View All n") and the horizontal list of top files.
     */
    public static class FoldersViewHolder extends RecyclerView.ViewHolder {
        public FolderInfo folderInfo;
        public TextView tvNoOfItems, tvFolderName, tvItemTypeFolderListItemFolderPath;
        private final RecyclerView rvTopItemsInFolder;

        public FoldersViewHolder(View itemView, final FoldersRecyclerAdapter.FoldersRecyclerAdapterListener listener) {
            super(itemView);
            tvNoOfItems = (TextView) itemView.findViewById(R.id.tvFolderInfoNoOfItems);
            tvFolderName = (TextView) itemView.findViewById(R.id.tvFolderInfoName);
            tvItemTypeFolderListItemFolderPath = (TextView) itemView.findViewById(R.id.tvFolderInfoPath);
            rvTopItemsInFolder = (RecyclerView) itemView.findViewById(R.id.rvFolderInfoTopItems);
            rvTopItemsInFolder.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            tvNoOfItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // folderInfo stays null until the adapter binds one; a click before that is
                    // ignored.
                    if (folderInfo != null) {
                        listener.onViewAllClicked(folderInfo);
                    }
                }
            });
        }

        public void setRvTopItemsInFolderAdapter(FolderTopItemsRecyclerAdapter adapter) {
            rvTopItemsInFolder.setAdapter(adapter);
        }
    }

    /**
     * One file in a folder row; the adapter sets file and bitmap.
     */
    public static class FolderTopItemsViewHolder extends RecyclerView.ViewHolder {
        public File file;
        public Bitmap bitmap;
        public ImageView imgIcon;
        public TextView tvFileName;

        public FolderTopItemsViewHolder(View itemView, final FolderInfoListener listener) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgFolderTopItemIcon);
            tvFileName = (TextView) itemView.findViewById(R.id.tvFolderTopItemFileName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loaded bitmap is preferred; otherwise the drawable the icon currently
                    // shows is passed, which may be null.
                    listener.onItemSelected(file, bitmap != null ? new BitmapDrawable(v.getResources(), bitmap) : imgIcon.getDrawable());
                }
            });
        }
    }

    /**
     * One cell of the folder grid. Its thumbnail loads at once while the grid is still, otherwise
     * when the adapter asks after scrolling stops.
     */
    public static class FilesInFolderViewHolder extends RecyclerView.ViewHolder {
        private final FilesInFolderRecyclerAdapter parentAdapter;
        private final ImageView imgIcon;
        private File file;
        private File loadedFile;

        public FilesInFolderViewHolder(View itemView, FilesInFolderRecyclerAdapter parentAdapter, final FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            imgIcon = (ImageView) itemView.findViewById(R.id.imgFilesInFolderItemIcon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(file, imgIcon.getDrawable());
                }
            });
        }

        public void setFileAndLoadImage(File file) {
            this.file = file;
            // Resetting loadedFile lets a re-bind to the same file load again, and clearing the
            // image hides the previous file's thumbnail.
            loadedFile = null;
            imgIcon.setImageDrawable(null);
            // While the grid scrolls, loading waits for the adapter's request after scrolling
            // stops.
            if (parentAdapter.parentRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                loadImageIfNecessary();
            }
        }

        public void loadImageIfNecessary() {
            // Skips a second load when the adapter asks again for a cell already loading or
            // showing this file.
            if (file == null || file.equals(loadedFile)) {
                return;
            }
            // loadedFile is set before the load finishes so overlapping requests do not start
            // duplicates.
            final File fileToLoad = loadedFile = file;
            new FileIconLoader(parentAdapter.context, fileToLoad, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // The holder may have been bound to another file meanwhile.
                    if (fileToLoad.equals(file)) {
                        imgIcon.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    if (fileToLoad.equals(file)) {
                        // On failure the cell shows the default icon chosen by the file's
                        // extension, again only if still bound to that file.
                        imgIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(parentAdapter.context, fileToLoad));
                    }
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
        }
    }
}
