/*
 * Shows the files of one folder as a grid of image cells, each bound by position to the File that
 * FolderInfo returns for it. The item count comes from the fileNames array while binding reads
 * folderInfo.getChildFile, so both must describe the same files in the same order.
 * loadRealImagesForItems is a separate pass over the rows now on screen that asks each holder to
 * load its full image if it still needs one. The listener is handed to every holder the adapter
 * creates.
 */
package com.alvolor.image_editor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.FolderInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;

@SuppressWarnings({"unused", "WeakerAccess"})
public class FilesInFolderRecyclerAdapter extends RecyclerView.Adapter<FolderInfo.FilesInFolderViewHolder> {

    private boolean forceUseThumbnailUtils;
    private LayoutInflater inflater;

    public FolderInfo folderInfo;
    private ItemTypeFilesInFolderRecyclerAdapterListener listener;

    public Context context;

    public RecyclerView.LayoutManager parentLayoutManager;
    public RecyclerView parentRecyclerView;
    public String[] fileNames;

    public FilesInFolderRecyclerAdapter(Context context, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView , String[] filesNames, FolderInfo folderInfo, ItemTypeFilesInFolderRecyclerAdapterListener listener) {

        this.parentLayoutManager = layoutManager;
        this.parentRecyclerView = recyclerView;
        this.context = context;
        this.fileNames = filesNames;
        inflater = LayoutInflater.from(context);

        this.folderInfo = folderInfo;
        this.listener = listener;
    }

    @Override
    public FolderInfo.FilesInFolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

         // Under RecyclerView's contract the int parameter is the view type; it is ignored because
         // every cell uses the same big-file layout.
         View itemView = inflater.inflate(R.layout.item_rv_files_in_folder_big, viewGroup, false);
        FolderInfo.FilesInFolderViewHolder viewHolder = new FolderInfo.FilesInFolderViewHolder(itemView, this, listener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FolderInfo.FilesInFolderViewHolder filesInFolderViewHolder, int position) {

            File file = folderInfo.getChildFile(position);
            filesInFolderViewHolder.setFileAndLoadImage(file);
    }


    @Override
    public void onViewRecycled(FolderInfo.FilesInFolderViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {

        //return no of files/items/values we have
        return fileNames.length;
    }


    // Only visible rows are touched; a position with no attached view, or whose view yields no
    // holder, is skipped.
    public void loadRealImagesForItems(GridLayoutManager gridLayoutManager, RecyclerView rv) {
        try {

            int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();

            // Clamps the range to the item count: a reported last position of 20 with 12 items
            // becomes 12.
            if (lastVisibleItemPosition > getItemCount()) {
                lastVisibleItemPosition = getItemCount();
            }

            for (int visibleItemPosition = firstVisibleItemPosition; visibleItemPosition <= lastVisibleItemPosition; visibleItemPosition++) {
                View currentItemView = gridLayoutManager.findViewByPosition(visibleItemPosition);
                if(currentItemView!=null){
                    FolderInfo.FilesInFolderViewHolder currentViewHolder = (FolderInfo.FilesInFolderViewHolder) rv.getChildViewHolder(currentItemView);
                    if(currentViewHolder!=null)currentViewHolder.loadImageIfNecessary();
                }
            }
        } catch (Exception e) {
            if (!(e instanceof IndexOutOfBoundsException)) {  // out-of-bounds indices are ignored
                // Any other failure is logged with its stack trace, and the rest of the loop is
                // abandoned because the exception already left it.
                FbbUtils.log("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }


    public interface ItemTypeFilesInFolderRecyclerAdapterListener {

        public void onItemClicked(File file,Drawable imageDrawable);
    }

}
