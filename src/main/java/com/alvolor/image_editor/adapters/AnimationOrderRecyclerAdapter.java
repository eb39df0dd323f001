/*
 * Shows the editor's layers as a reorderable list in which each row has a thumbnail, a short type
 * label and a spinner for the layer's animation timing mode. The adapter binds Layer objects from
 * the list it was given, by position, into AnimationOrderViewHolder rows. Each holder writes
 * spinner changes straight back into its Layer. It also reports touch-downs on the drag handle or
 * label to the listener's doStartDrag so the host can begin a drag. A row rebound to the same
 * layer only refreshes its thumbnail, and setToNormalMode relies on that when it rebinds every
 * row.
 */
package com.alvolor.image_editor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AnimationOrderRecyclerAdapter extends RecyclerView.Adapter<AnimationOrderRecyclerAdapter.AnimationOrderViewHolderBase> {

    public static final int VIEW_TYPE_ITEM = 1;
    Activity parentActivity;
    FbbRecyclerView recyclerView;
    public boolean areAdsEnabled = false;
    public String baseStringToStyle;
    private LayoutInflater inflater;
    // Number of off-screen rows the RecyclerView keeps bound; the constructor passes it on unless
    // it is -1, which leaves the RecyclerView's own default in place.
    private final int itemViewCacheSize;
    // Held by reference, so changes the caller makes to this list are seen here, but they need a
    // notify call before the rows on screen change.
    private ArrayList<Layer> layers;
    private AnimationOrderRecyclerAdapterListener listener;

    public AnimationOrderRecyclerAdapter(Activity parentActivity, ArrayList<Layer> layers, FbbRecyclerView recyclerView, int itemViewCacheSize, AnimationOrderRecyclerAdapterListener listener) {

        this.layers = layers;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        baseStringToStyle = "Hello";

        if(itemViewCacheSize!=-1){
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    @Override
    public AnimationOrderViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = null;
        AnimationOrderViewHolder viewHolder = null;
        // getItemViewType returns VIEW_TYPE_ITEM for every position, so this case is the one that
        // builds rows.
        switch (viewType) {

            case VIEW_TYPE_ITEM:
                itemView = inflater.inflate(R.layout.item_animation_order, viewGroup, false);
                viewHolder = new AnimationOrderViewHolder(this, itemView, listener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AnimationOrderViewHolderBase animationOrderViewHolderBase, int position) {

        // The type check guards the cast; every holder this adapter creates is an
        // AnimationOrderViewHolder.
        if (animationOrderViewHolderBase instanceof AnimationOrderViewHolder) {
            AnimationOrderViewHolder itemTypeAnimationOrderViewHolder = (AnimationOrderViewHolder) animationOrderViewHolderBase;

            Layer layer = getItemAtPosition(position);
            itemTypeAnimationOrderViewHolder.setLayer(layer);
        }
    }

    @Override
    public int getItemViewType(int position) {

        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {

        return layers.size();
    }

    // The position comes straight from RecyclerView and must lie inside layers; ArrayList.get
    // throws IndexOutOfBoundsException otherwise.
    public Layer getItemAtPosition(int viewHolderPosition) {

        return layers.get(viewHolderPosition);
    }

    public void setToNormalMode() {

        // Rebinds every row; rows that still show the same layer take the in-place branch of
        // setLayer and only redraw their thumbnails.
        notifyDataSetChanged();
    }



    // One row: it keeps the bound Layer and the timing spinner in step; layer stays null until the
    // first setLayer call.
    public static class AnimationOrderViewHolder extends AnimationOrderViewHolderBase {

        View imgAnimationOrderDragHandle;
        Layer layer;
        ImageView imgAnimationOrderLayerPreview;
        TextView tvAnimationOrderLayerType;
        Spinner spAnimationOrderTimingMode;

        public AnimationOrderViewHolder(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void initialize() {

            // Must run first, because the listeners attached below go on the views it looks up.
            initializeVariables();

            // Stores the chosen spinner index as the layer's timing mode and keeps its animation
            // index unchanged; the null check covers selections made before any layer is bound.
            spAnimationOrderTimingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if(layer!=null){
                        layer.setAnimationIndexAndMode(layer.getAnimationIndex(),position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            imgAnimationOrderDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only the first touch-down starts a drag; returning false leaves the event
                    // unconsumed, so the view's normal touch handling still runs.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                    }
                    return false;
                }
            });

            tvAnimationOrderLayerType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Same drag start as the handle, so the type label also works as a grip for
                    // reordering.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        protected void initializeVariables() {

            imgAnimationOrderDragHandle = itemView.findViewById(R.id.imgAnimationOrderDragHandle);
            tvAnimationOrderLayerType = (TextView) itemView.findViewById(R.id.tvAnimationOrderLayerType);
            imgAnimationOrderLayerPreview = (ImageView) itemView.findViewById(R.id.imgAnimationOrderLayerPreview);
            spAnimationOrderTimingMode = (Spinner) itemView.findViewById(R.id.spAnimationOrderTimingMode);
        }

        /**
         * Spinner position, which is the same value the selection listener stores as the layer's
         * timing mode.
         */
        public int getSelectedOrderTimingMode() {

            return spAnimationOrderTimingMode.getSelectedItemPosition();
        }

        public void setLayer(Layer layer) {

            // equals decides whether this is a rebind of the same layer; if so, only the preview
            // is redrawn and the spinner and label are left as they are.
            if(this.layer!=null && this.layer.equals(layer)){
                //we are updating in place
                updateThumbnail();
            }else{
                //we are changing layer
                this.layer = layer;
                // this.layer is assigned before setSelection, so any selection callback this
                // triggers writes to the new layer, not the previous one.
                spAnimationOrderTimingMode.setSelection(layer.getAnimationTimingMode());
                // Drops the word Layer from the name, so a name like "Text Layer" shows as "Text".
                tvAnimationOrderLayerType.setText(layer.getFriendlyName().replace(" Layer", ""));
                updateThumbnail();


            }
        }

        public void updateThumbnail() {

            Size size = layer.getSize();
            // Taller layers are exported at smaller scales to keep preview bitmaps small: height
            // 600 passes the >500 test and gives 0.3, while height 120 falls through to 1.0. The
            // starting 0.7 is always replaced, because the chain ends in an else.
            float scaledFactor = 0.7f;
            if (size.getHeight() > 1000) {
                scaledFactor = 0.1f;
            } else if (size.getHeight() > 800) {
                scaledFactor = 0.2f;
            } else if (size.getHeight() > 500) {
                scaledFactor = 0.3f;
            } else if (size.getHeight() > 300) {
                scaledFactor = 0.4f;
            } else if (size.getHeight() > 150) {
                scaledFactor = 0.7f;
            } else {
                scaledFactor = 1.0f;
            }

            Bitmap bitmap = layer.exportAsBitmap(scaledFactor);
            // A null export leaves the previous preview in the image view.
            if (bitmap != null) {
                imgAnimationOrderLayerPreview.setImageBitmap(bitmap);
            }
        }
    }

    // Shared base for row holders; it gives each holder access to its adapter and to the adapter's
    // listener.
    public abstract static class AnimationOrderViewHolderBase extends FbbViewHolder {

        public AnimationOrderRecyclerAdapter parentAdapter;
        AnimationOrderRecyclerAdapterListener listener;

        public AnimationOrderViewHolderBase(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }
    }

    public interface AnimationOrderRecyclerAdapterListener {

        public void onLayerSelected(Layer layer);

        /**
         * Receives the row's layer and its holder so the host can start dragging that exact row.
         */
        public void doStartDrag(Layer layer,RecyclerView.ViewHolder viewHolder);
    }

    public static void log(String msg) {

        // Sends messages through FbbUtils.log, tagged with this class name.
        FbbUtils.log("AnimationOrderRecyclerAdapter", msg);
    }

}
