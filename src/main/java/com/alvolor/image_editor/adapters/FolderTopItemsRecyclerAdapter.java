/*
 * Fills a small list of file cells, each showing a formatted file name and an icon that
 * FileIconLoader loads in the background. Binding stores the File on the holder and starts a load.
 * Both completion callbacks compare the holder's current file with the one captured at bind time
 * and drop the result if the holder has since been rebound to another file. When loading fails,
 * the holder gets a default icon chosen from the file's extension.
 */
package com.alvolor.image_editor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.FolderInfo;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FolderTopItemsRecyclerAdapter extends RecyclerView.Adapter<FolderInfo.FolderTopItemsViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<File> files;
    private final FolderInfo.FolderInfoListener listener;


    public FolderTopItemsRecyclerAdapter(Context context, ArrayList<File> files, FolderInfo.FolderInfoListener listener) {


        this.files = files;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public FolderInfo.FolderTopItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = inflater.inflate(R.layout.item_rv_folder_top_items, viewGroup, false);
        FolderInfo.FolderTopItemsViewHolder itemTypeFolderInfoTopFilesViewHolder = new FolderInfo.FolderTopItemsViewHolder(itemView,listener);
        return itemTypeFolderInfoTopFilesViewHolder;
    }

    @Override
    public int getItemViewType(int position) {

        // Returns RecyclerView's default type, so all cells share one type and one layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final FolderInfo.FolderTopItemsViewHolder folderTopItemsViewHolder, int position) {

        // The holder's file field is the token the async callbacks check against.
        folderTopItemsViewHolder.file = files.get(position);
        // Captured as final so the anonymous callbacks can compare against it later; the
        // comparison is by reference, so rebinding the same File object still counts as a match.
        final File boundFile = folderTopItemsViewHolder.file;

        // The name is skipped if the holder has no name view.
        if(folderTopItemsViewHolder.tvFileName!=null){
            folderTopItemsViewHolder.tvFileName.setText(FbbUtils.formatFileName(folderTopItemsViewHolder.file.getName()));
        }

        //SetImage (asynchronously)
        new FileIconLoader(context, folderTopItemsViewHolder.file, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                try {
                    // Stale result: the holder now shows a different file, so applying this bitmap
                    // would put the wrong icon on the row.
                    if (folderTopItemsViewHolder.file != boundFile) return;
                    folderTopItemsViewHolder.bitmap = bitmap;
                    folderTopItemsViewHolder.imgIcon.setImageBitmap(bitmap);
                }catch (Exception e){
                    // Exceptions while applying the icon are printed, and the row keeps whatever
                    // it showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileIconLoadingError() {

                if (folderTopItemsViewHolder.file != boundFile) return;
                // The fallback icon is stored on the holder too, so bitmap matches what imgIcon
                // shows.
                folderTopItemsViewHolder.bitmap = FileIconLoader.getDefaultIconFromExtension(context,folderTopItemsViewHolder.file);
                folderTopItemsViewHolder.imgIcon.setImageBitmap(folderTopItemsViewHolder.bitmap);
            }
        }).executeOnPreferredExecutor();

    }

    @Override
    public int getItemCount() {

        return files.size();
    }
}
