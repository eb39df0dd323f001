/*
 * Displays a list of stickers in a RecyclerView, with one row per list entry and a single row
 * type, and forwards row interactions to a listener supplied by the caller. The adapter inflates
 * each row. On each bind it hands the sticker at that position to the row's holder, which starts
 * an asynchronous image load and puts the bitmap in the preview only if the holder still shows
 * that sticker. Holders reach the hosting activity through their parentAdapter field to run the
 * load. Touching the drag handle asks the listener to start a drag, while tapping the row or its
 * menu view reports a selection.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.Sticker;

import java.util.List;

public class StickerPackItemsRecyclerAdapter extends RecyclerView.Adapter<StickerPackItemsRecyclerAdapter.StickerPackItemViewHolderBase> {

    public static final int VIEW_TYPE_ITEM = 1;
    public boolean areAdsEnabled = false;
    FbbRecyclerView recyclerView;
    Activity parentActivity;
    private final int itemViewCacheSize;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show in the rows
     * after the next notify call.
     */
    private List<Sticker> stickers;
    private StickerPackItemsRecyclerAdapterListener listener;

    public StickerPackItemsRecyclerAdapter(Activity parentActivity, List<Sticker> stickers, FbbRecyclerView recyclerView, int itemViewCacheSize, StickerPackItemsRecyclerAdapterListener listener) {
        this.stickers = stickers;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        // -1 keeps the RecyclerView's own cache size; any other value, for example 20, is passed
        // straight to setItemViewCacheSize.
        if (itemViewCacheSize != -1) {
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    @Override
    public StickerPackItemViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        StickerPackItemViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_ITEM:

                // attachToRoot is false because RecyclerView attaches the row itself; the parent
                // is still passed so the layout's params resolve against it.
                View view = this.inflater.inflate(R.layout.item_sticker_pack_item, viewGroup, false);
                viewHolder = new StickerPackItemViewHolder(this, view, listener);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StickerPackItemViewHolderBase viewHolderBase, int position) {

        if (viewHolderBase instanceof StickerPackItemViewHolder) {
            Sticker sticker = getItemAtPosition(position);
            StickerPackItemViewHolder viewHolder = (StickerPackItemViewHolder) viewHolderBase;
            viewHolder.setSticker(sticker);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same row type, so onCreateViewHolder only ever receives
        // VIEW_TYPE_ITEM.
        int viewType = VIEW_TYPE_ITEM;

        return viewType;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        itemCount = stickers.size();
        return itemCount;
    }

    public Sticker getItemAtPosition(int viewHolderPosition) {
        Sticker item = null;

        // Positions map one-to-one onto the list; an index outside 0..size-1 makes List.get throw
        // IndexOutOfBoundsException.
        item = stickers.get(viewHolderPosition);

        return item;
    }

    /**
     * No mode state is kept here; this only redraws every row from the current list.
     */
    public void setToNormalMode() {
        notifyDataSetChanged();
    }

    public static void log(String data) {
        FbbUtils.log("StickerPackItemsRecyclerAdapter", data);
    }

    /**
     * Both callbacks receive the sticker bound to the row at the moment of the event, together
     * with the holder that raised it.
     */
    public interface StickerPackItemsRecyclerAdapterListener {

        void onStickerSelected(Sticker sticker, StickerPackItemsRecyclerAdapter.StickerPackItemViewHolder holder);

        void doStartDrag(Sticker sticker, RecyclerView.ViewHolder viewHolder);

    }


    public static abstract class StickerPackItemViewHolderBase extends FbbViewHolder {

        StickerPackItemsRecyclerAdapterListener listener;
        public StickerPackItemsRecyclerAdapter parentAdapter;

        public StickerPackItemViewHolderBase(StickerPackItemsRecyclerAdapter parentAdapter, View itemView, StickerPackItemsRecyclerAdapterListener listener) {

            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;

        }
    }

    public static class StickerPackItemViewHolder extends StickerPackItemsRecyclerAdapter.StickerPackItemViewHolderBase {

        public View imgStickerPackItemDragHandle;
        public View imgStickerPackItemContextMenu;
        ImageView imgStickerPackItemPreview;
        Sticker sticker;

        public StickerPackItemViewHolder(StickerPackItemsRecyclerAdapter parentAdapter, View itemView, StickerPackItemsRecyclerAdapterListener listener) {

            super(parentAdapter, itemView, listener);
            initialize();
        }

        @SuppressLint("ClickableViewAccessibility")
        protected void initialize() {
            initializeVariables();

            imgStickerPackItemDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the initial press starts a drag. Returning false leaves the touch
                    // unconsumed, so later events in the gesture still reach other handlers.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(sticker, StickerPackItemViewHolder.this);
                    }
                    return false;
                }
            });

            // The menu view and the whole row make the same selection call, so the receiver cannot
            // tell them apart from the callback alone.
            imgStickerPackItemContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStickerSelected(sticker, StickerPackItemViewHolder.this);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStickerSelected(sticker, StickerPackItemViewHolder.this);
                }
            });

        }

        protected void initializeVariables() {

            imgStickerPackItemDragHandle = itemView.findViewById(R.id.imgStickerPackItemDragHandle);
            imgStickerPackItemPreview = (ImageView) itemView.findViewById(R.id.imgStickerPackItemPreview);
            imgStickerPackItemContextMenu = itemView.findViewById(R.id.imgStickerPackItemContextMenu);

        }

        public void setSticker(Sticker sticker) {

            // When the new sticker equals the held one, the held instance is kept. Either way the
            // thumbnail is reloaded, so each bind starts a fresh load.
            if (null == this.sticker || (!this.sticker.equals(sticker))) {

                this.sticker = sticker;
                updateThumbnail();
            } else {
                updateThumbnail();
            }

        }

        public void updateThumbnail() {
            log("imgStickerPackItemPreview. Need to update Thumbnail here");
            // The load is asynchronous. If the holder is recycled before it finishes, the bitmap
            // is dropped unless the holder still shows the sticker it was loaded for.
            final Sticker requestedSticker = sticker;
            // Runs against the parent adapter's activity. The sticker field must already be set by
            // setSticker, because it is dereferenced here.
            sticker.getOriginalImageAsync(parentAdapter.parentActivity, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // The comparison is by identity, not equals, against the sticker the holder
                    // holds when the callback arrives.
                    if (requestedSticker != StickerPackItemViewHolder.this.sticker) {
                        return;
                    }
                    imgStickerPackItemPreview.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {
                    // The path logged belongs to the sticker held when the error arrives, which
                    // may differ from the one that was requested.
                    log("onFileIconLoadingError : " + sticker.getExportedEditorImageFile().getAbsolutePath());
                }
            });
        }
    }
}
