/*
 * Builds the rows of an image picker grid from one mixed list, where SectionHeader entries become
 * header rows and ImageInfo entries become square cells one third of the screen wide.
 * getItemViewType maps each entry to type 1 (header) or 2 (image), onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the entry at that position to the matching class. An
 * image cell clears its picture on bind and waits 250 ms. It then loads a low-size thumbnail
 * through FileIconLoader only if its position is inside the grid's visible range, widened by the
 * item view cache size, and it reports taps to the listener. The RecyclerView must use a
 * GridLayoutManager, because the visibility check casts its layout manager to that class.
 */
package com.alvolor.image_editor.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.utils.ImageInfo;
import com.alvolor.image_editor.utils.SectionHeader;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

public class ImageInfosRecyclerAdapter extends RecyclerView.Adapter<ImageInfosRecyclerAdapter.ImageInfoViewHolder> {
    public interface ImageInfosRecyclerAdapterListener{
        void onImageInfoSelected(ImageInfo imageInfo);
    }
    /**
     * A value of -1 keeps the RecyclerView's own cache size; any other value is applied in the
     * constructor and also widens the window that isVisibleNow treats as visible.
     */
    final private int itemViewCacheSize;
    RecyclerView recyclerView;
    /**
     * Each entry must be a SectionHeader or an ImageInfo; any other object gets type 2 and is then
     * cast to ImageInfo in onBindViewHolder.
     */
    private ArrayList<Object> imageInfosWithSectionHeaders;
    private LayoutInflater inflater;
    Activity parentActivity;
    /**
     * Computed once from the display width at construction and shared by every image holder this
     * adapter creates.
     */
    Size sizeOfItemLayout;
    private ImageInfosRecyclerAdapterListener listener;

    public ImageInfosRecyclerAdapter(Activity parentActivity, ArrayList<Object> imageInfosWithSectionHeaders, RecyclerView recyclerView, int itemViewCacheSize,
                                     ImageInfosRecyclerAdapterListener listener) {
        this.imageInfosWithSectionHeaders = imageInfosWithSectionHeaders;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        // With -1 nothing is applied here, and isVisibleNow then adds no margin either.
        if(itemViewCacheSize != -1){
            this.recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }

        // Must run after parentActivity is assigned, because it reads the display metrics through
        // the activity's window manager.
        initializeSizeOfItemLayout();
    }

    private void initializeSizeOfItemLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division drops the remainder, so a 1080 px wide display gives 360 x 360 px
        // cells, and so does a 1081 px one.
        int width = dm.widthPixels/3;
        sizeOfItemLayout = new Size(width, width);
    }

    @Override
    public ImageInfoViewHolder onCreateViewHolder(final ViewGroup viewGroup, int itemType) {
        ImageInfoViewHolder holder;
        View itemView;

        // Type 1 comes from getItemViewType for SectionHeader entries; every other type gets the
        // image layout.
        if(itemType == 1){
            itemView = inflater.inflate(R.layout.item_image_info_section_header, viewGroup, false);
            holder = new ImageInfoViewHolderSectionHeader(ImageInfosRecyclerAdapter.this, itemView);
        }else{
            itemView = inflater.inflate(R.layout.item_image_info_element, viewGroup, false);
            holder = new ImageInfoViewHolderImage(ImageInfosRecyclerAdapter.this, itemView, sizeOfItemLayout, listener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ImageInfoViewHolder imageInfoViewHolder, int i) {
        // Dispatching on the holder class works because that class was chosen from the view type
        // of the same position.
        if(imageInfoViewHolder instanceof ImageInfoViewHolderSectionHeader) {
            ((ImageInfoViewHolderSectionHeader) imageInfoViewHolder).setSectionHeader((SectionHeader) imageInfosWithSectionHeaders.get(i));
        }else {
            ((ImageInfoViewHolderImage) imageInfoViewHolder).setImageInfo((ImageInfo) imageInfosWithSectionHeaders.get(i));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return imageInfosWithSectionHeaders.get(position) instanceof SectionHeader ? 1 : 2;
    }


    @Override
    public int getItemCount() {
        return imageInfosWithSectionHeaders.size();
    }


    /**
     * Base for both row kinds; each subclass constructor assigns parentAdapter, which isVisibleNow
     * and the thumbnail loader read.
     */
    public static abstract class ImageInfoViewHolder extends FbbViewHolder {
        boolean isHeader = false;
        public ImageInfosRecyclerAdapter parentAdapter;
        public ImageInfoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ImageInfoViewHolderImage extends ImageInfoViewHolder{
        ImageView imageView;
        ImageInfo imageInfo;
        final Size sizeOfItemLayout;
        ImageInfosRecyclerAdapterListener listener;

        public ImageInfoViewHolderImage(ImageInfosRecyclerAdapter parentAdapter, View itemView, Size sizeOfItemLayout, ImageInfosRecyclerAdapterListener listener) {
            super(itemView);
            this.sizeOfItemLayout = sizeOfItemLayout;
            this.parentAdapter = parentAdapter;
            this.listener = listener;
            // Called last because initialize reads sizeOfItemLayout to size the image view.
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the ImageInfo bound most recently, not the one bound when the listener
                    // was attached.
                    listener.onImageInfoSelected(imageInfo);
                }
            });

            // The cast requires the image view's parent in item_image_info_element to be a
            // FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.height = sizeOfItemLayout.getHeight();
            layoutParams.width = sizeOfItemLayout.getWidth();
            imageView.setLayoutParams(layoutParams);
        }

        @Override
        protected void initializeVariables() {
            imageView = itemView.findViewById(R.id.imageView);
        }

        public void setImageInfo(ImageInfo imageInfo){
            this.imageInfo = imageInfo;
            // Clears the old bitmap so a recycled holder does not show the previous item's
            // thumbnail during the delay.
            imageView.setImageBitmap(null);
            // A Handler made with no arguments uses the calling thread's looper, which here is the
            // thread that binds views.
            final Handler handler = new Handler();
            // Delay loading so thumbnails are only fetched for items still on screen
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isVisibleNow()){
                        loadImageThumbnail();
                    }
                }
            }, 250);
        }

        private boolean isVisibleNow(){
            GridLayoutManager layoutManager = (GridLayoutManager) parentAdapter.recyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int cacheSizeToAdd = 0;
            // Only the -1 case is skipped, so a cache of 5 with first=10 and last=20 treats
            // positions 5 to 25 as visible.
            if(parentAdapter.itemViewCacheSize > -1){
                cacheSizeToAdd = parentAdapter.itemViewCacheSize;
            }

            int position = getAdapterPosition();

            // Both bounds are inclusive. With first=10, last=20 and a cache of 0, positions 10 to
            // 20 count as visible. getAdapterPosition() is -1 for a detached
            // holder, which usually falls outside the range.
            return (position >= firstVisibleItem - cacheSizeToAdd && position <= lastVisibleItem + cacheSizeToAdd);
        }

        private void loadImageThumbnail() {
            // Captures the item that is bound now so the callback can detect that the holder was
            // bound to another item during the load.
            final ImageInfo loadedImageInfo = imageInfo;
            FileIconLoader fileIconLoader = new FileIconLoader(parentAdapter.parentActivity, imageInfo.getFile(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(final Bitmap bitmap) {
                    // Visibility is checked again after the asynchronous load, so a bitmap is not
                    // set into a holder that has scrolled far away. A holder rebound to another
                    // item does not receive this bitmap.
                    if(loadedImageInfo == imageInfo && isVisibleNow()) {
                        // The fade-in runs only when the bitmap is actually applied.
                        Animation myFadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                        imageView.setImageBitmap(bitmap);
                        imageView.startAnimation(myFadeInAnimation);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.LOW);

            fileIconLoader.executeOnPreferredExecutor(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
        }
    }

    /**
     * Header row holder; the only class that sets isHeader to true.
     */
    public static class ImageInfoViewHolderSectionHeader extends ImageInfoViewHolder{
        TextView tvHeaderName;
        TextView tvNumberOfItems;
        SectionHeader sectionHeader;
        public ImageInfoViewHolderSectionHeader(ImageInfosRecyclerAdapter parentAdapter, View itemView) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            isHeader = true;
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
            tvHeaderName = itemView.findViewById(R.id.tvHeaderName);
            tvNumberOfItems = itemView.findViewById(R.id.tvNumberOfItems);
        }

        public void setSectionHeader(SectionHeader sectionHeader) {
            this.sectionHeader = sectionHeader;
            tvHeaderName.setText(sectionHeader.getDateString());
            // String.valueOf is needed because setText with an int would look up a string resource
            // id.
            tvNumberOfItems.setText(String.valueOf(sectionHeader.getNumberOfItems()));
        }
    }
}
