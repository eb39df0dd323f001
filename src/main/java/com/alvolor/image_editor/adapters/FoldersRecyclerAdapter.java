/*
 * Lists folders, one row each, with the folder name, a friendly path, a file-count label and a
 * nested list of the folder's top files. Binding links the FolderInfo and its holder both ways
 * through currentViewHolder, and onViewRecycled breaks both links. As a result, a FolderInfo
 * points at a holder only while that holder is showing it. The nested list reuses the adapter
 * stored in folderInfo.topFilesRecyclerAdapter instead of building one on each bind.
 */
package com.alvolor.image_editor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.FolderInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public class FoldersRecyclerAdapter extends RecyclerView.Adapter<FolderInfo.FoldersViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    public static final int NO_OF_ITEMS_IN_TOP_FILES = 15;
    // Folders with at least this many files get the View All label instead of a plain count.
    public static final int NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT = 5;

    private ArrayList<FolderInfo> folderInfos;
    private FoldersRecyclerAdapterListener listener;

    public FoldersRecyclerAdapter(Context context, ArrayList<FolderInfo> folderInfos,FoldersRecyclerAdapterListener listener) {

        this.folderInfos = folderInfos;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public FolderInfo.FoldersViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View itemView = inflater.inflate(R.layout.item_folder_infos_list_item, viewGroup, false);
        FolderInfo.FoldersViewHolder viewHolder = new FolderInfo.FoldersViewHolder(itemView,listener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FolderInfo.FoldersViewHolder itemTypeFoldersViewHolder, int position) {

        FolderInfo folderInfo = folderInfos.get(position);
        itemTypeFoldersViewHolder.folderInfo = folderInfo;
        // Lets code holding the FolderInfo reach the row that shows it now; onViewRecycled clears
        // this again.
        folderInfo.currentViewHolder = itemTypeFoldersViewHolder;

        int noOfItems = folderInfo.noOfFiles;
        // For example, 7 files gives "View All 7", while 3 gives just "3".
        if(noOfItems >= NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT){
            itemTypeFoldersViewHolder.tvNoOfItems.setText("View All " + noOfItems);
        }else{
            itemTypeFoldersViewHolder.tvNoOfItems.setText("" +noOfItems);
        }

        itemTypeFoldersViewHolder.tvFolderName.setText(folderInfo.folderName);
        itemTypeFoldersViewHolder.tvItemTypeFolderListItemFolderPath.setText(DeviceStorageType.formatFilePathToFriendlyString(folderInfo.getFolderAbsolutePath()));


        // If the folder has no top-files adapter yet, the nested list gets no adapter on this bind
        // and the miss is logged.
        if(folderInfo.topFilesRecyclerAdapter !=null){
            itemTypeFoldersViewHolder.setRvTopItemsInFolderAdapter(folderInfo.topFilesRecyclerAdapter);
        }else{
            FbbUtils.log("===== This line should not be reached After real loading:- " + folderInfo.folderName);
        }
    }

    @Override
    public void onViewRecycled(FolderInfo.FoldersViewHolder holder) {
        super.onViewRecycled(holder);
        // The null check covers holders recycled before they were ever bound; after this, neither
        // side refers to the other.
        if(holder.folderInfo!=null){
            holder.folderInfo.currentViewHolder = null;
            holder.folderInfo = null;
        }
    }

    @Override
    public int getItemCount() {

        return folderInfos.size();
    }


    public interface FoldersRecyclerAdapterListener {

        public void onViewAllClicked(FolderInfo folderInfo);
    }



}
