/*
 * Shows a fixed bitmap as a resizable, movable editor layer whose image view stretches to fill
 * whatever size the user gives it. The constructor stores the bitmap and its pixel size, then runs
 * initialize(), which builds the image view and syncs its size. Two inline handles, one on the
 * right edge and one on the bottom edge, turn drags into calls to the two-axis doResizeByDelta.
 * That method grows or shrinks one axis at a time, clamps up to a minimum size and rejects sizes
 * that would cross the editor's edge. A button-panel entry hands the layer to the double-tap
 * callback.
 */
package com.alvolor.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

/**
 * The image view that displays the bitmap.
 */
public class PencilSketchLayer extends Layer {

    /**
     * Created in initializeElementView and stretched to the layer size by its FIT_XY scale type.
     */
    protected ImageView elementView;

    /**
     * Drag handles created in initializeInlineControls_ResizeWidthAndHeightButtons; they stay null
     * until that runs.
     */
    ImageView imgInlineResizeWidthButton;
    ImageView imgInlineResizeHeightButton;

    /**
     * Button-panel entry that forwards to the double-tap callback; created in
     * initializeButtonPanelControls_EditPencilSketchButton.
     */
    protected View llButtonPanelEditPencilSketchButton;

    protected Bitmap bitmap;

    /**
     * Pixel size of the bitmap at construction, used as the element view's starting layout size.
     */
    protected Size imageOriginalSize;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Size getImageOriginalSize() {
        return imageOriginalSize;
    }

    public void setImageOriginalSize(Size imageOriginalSize) {
        this.imageOriginalSize = imageOriginalSize;
    }

    @Override
    public ImageView getElementView() {
        return elementView;
    }

    @Override
    protected Size getMinElementViewSizeInDp() {
        // Built on first call and cached, so every later call returns the same 40 by 40 dp
        // instance.
        if(minElementViewSizeInDp == null){
            minElementViewSizeInDp = new Size(40, 40);
        }

        return minElementViewSizeInDp;
    }

    @Override
    protected Size getMaxElementViewSizeInDp() {
        // Copies the editor's max size on first call only, so later calls return this cached copy.
        if(maxElementViewSizeInDp == null){
            maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        }

        return maxElementViewSizeInDp;
    }

    /**
     * Re-sizes the element view based on an integer delta.
     */
    @Override
    protected void doResizeByDelta(int delta) {
        // Starts from the view's laid-out pixel size, not the stored size reference used by the
        // two-axis version.
        int newWidth = elementView.getWidth();
        int newHeight = elementView.getHeight();

        // multiplyBy ends as the smallest integer that makes one percent of each side times it at
        // least 1 px, so both sides move by at least a pixel. Height runs first and width can only
        // raise it further. Example: 40 by 250 px gives 0.4, so multiplyBy climbs to 3; the steps
        // are then ceil(1.2) = 2 px of height and ceil(7.5) = 8 px of width.
        int multiplyBy = 1;
        if((newHeight/100f) * multiplyBy < 1){
            while((newHeight/100f) * multiplyBy < 1) {
                multiplyBy++;
            }
        }
        if((newWidth/100f) * multiplyBy < 1){
            while((newWidth/100f) * multiplyBy < 1) {
                multiplyBy++;
            }
        }

        // Only deltas above 1 or below -1 change the size; -1, 0 and 1 leave it as is, and the
        // step ignores the magnitude.
        if(delta > 1) {
            newHeight = (int) (newHeight + Math.ceil((newHeight/100f) * multiplyBy));
            newWidth = (int) (newWidth + Math.ceil((newWidth/100f) * multiplyBy));
        }
        else if(delta < -1) {
            newHeight = (int) (newHeight - Math.ceil((newHeight/100f) * multiplyBy));
            newWidth = (int) (newWidth - Math.ceil((newWidth/100f) * multiplyBy));
        }

        // Below the minimum on either side, the whole resize is dropped rather than clamped.
        if(newWidth >= FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())
                && newHeight >= FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
            if (canGoOutsideEditor) {
                updateElementViewSize(new Size(newWidth, newHeight));
            } else {
                // When the layer must stay inside the editor, the room left is the editor size
                // minus the layer's top-left position. A resize that would exceed it on either
                // axis is skipped entirely.
                Size maxSize = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);

                if (newWidth <= maxSize.getWidth() && newHeight <= maxSize.getHeight()) {
                    updateElementViewSize(new Size(newWidth, newHeight));
                }
            }
        }
    }

    /**
     * Re-sizes the element view based on integer deltas on each axis.
     */
    @Override
    protected void doResizeByDelta(int deltaX, int deltaY) {
        // Starts from the stored size reference (getSize) and adds the raw deltas, so a drag of 15
        // px widens a 100 px layer to 115 px.
        int newWidth = getSize().getWidth();
        int newHeight = getSize().getHeight();

        newWidth = newWidth + deltaX;
        newHeight = newHeight + deltaY;

        // Sizes under the minimum are clamped up to it rather than rejected. Example: 100 minus 80
        // gives 20, which rises to 40 dp in pixels.
        if(newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())){
            newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }

        if(newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())){
            newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }

        if(canGoOutsideEditor) {
            updateElementViewSize(new Size(newWidth, newHeight));
        }
        else {
            // Unlike the minimum, overshooting the editor's remaining room drops the resize
            // instead of clamping it.
            Size maxSize = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);

            if (newWidth <= maxSize.getWidth() && newHeight <= maxSize.getHeight()) {
                updateElementViewSize(new Size(newWidth, newHeight));
            }
        }
    }

    /**
     * Re-sizes the element view by fixed steps based on the direction of the deltas on each axis.
     */
    protected void doResizeByDelta_Old(int deltaX, int deltaY) {
        // Moves each axis by a fixed 6 px when its delta is above 1 or below -1, whatever the
        // delta's size, then applies the same minimum clamp and editor bounds as the two-axis
        // version.
        int newWidth = elementView.getWidth();
        int newHeight = elementView.getHeight();

        if(deltaX > 1) {
            newWidth = newWidth + 6;
        }
        else if(deltaX < -1) {
            newWidth = newWidth - 6;
        }

        if(deltaY > 1) {
            newHeight = newHeight + 6;
        }
        else if(deltaY < -1) {
            newHeight = newHeight - 6;
        }

        if(newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())){
            newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
        }

        if(newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())){
            newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
        }

        if(canGoOutsideEditor) {
            updateElementViewSize(new Size(newWidth, newHeight));
        }
        else {
            Size maxSize = new Size(editor.getSize().getWidth() - getPosition().x, editor.getSize().getHeight() - getPosition().y);

            if (newWidth <= maxSize.getWidth() && newHeight <= maxSize.getHeight()) {
                updateElementViewSize(new Size(newWidth, newHeight));
            }
        }
    }

    @Override
    protected void initializeInlineControls() {
        // Base inline controls are built first, and the resize handles are then added to the same
        // rootView after them.
        super.initializeInlineControls();

        initializeInlineControls_ResizeWidthAndHeightButtons();
    }

    @CallSuper
    protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
        // Resize width button.
        imgInlineResizeWidthButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
        // The view is inflated with no parent, so it only gets layout params once it is added
        // here; the getLayoutParams call below depends on this order. The cast relies on rootView
        // handing out FrameLayout params.
        rootView.addView(imgInlineResizeWidthButton);

        // Initial UI settings for the resize width button.
        FrameLayout.LayoutParams layoutParams_ResizeWidthButton = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
        // Pins the handle to the vertical middle of the right edge, with zero margin.
        layoutParams_ResizeWidthButton.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams_ResizeWidthButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams_ResizeWidthButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams_ResizeWidthButton.rightMargin = FbbUtils.convertDpToPixels(context, 0f);
        imgInlineResizeWidthButton.setLayoutParams(layoutParams_ResizeWidthButton);

        // Resize width button behaviour.
        imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {
            // Screen-relative x from the previous event; resetting it after every move makes each
            // delta incremental rather than measured from the touch-down point.
            private float lastTouchX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the handle itself moves as the
                        // layer widens, which would skew view-relative coordinates.
                        lastTouchX = event.getRawX();

                        break;
                    case MotionEvent.ACTION_UP:
                        // Once the drag ends, the editor repositions its floating button panel to
                        // match the layer's new bounds.
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The cast drops fractions, and because lastTouchX then takes the full raw
                        // value, sub-pixel movement is lost on each move.
                        int widthDiff = (int) (event.getRawX() - lastTouchX);

                        doResizeByDelta(widthDiff, 0);

                        lastTouchX = event.getRawX();

                        break;
                    default:
                        // Other actions, such as cancel, are not consumed; returning true for down
                        // keeps move and up events flowing to this handle.
                        return false;
                }

                return true;
            }
        });

        // Resize height button.
        imgInlineResizeHeightButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
        rootView.addView(imgInlineResizeHeightButton);

        // Initial UI settings for the resize height button.
        FrameLayout.LayoutParams layoutParams_ResizeHeightButton = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
        // Mirrors the width handle on the bottom edge: it is centred horizontally and feeds only
        // the y delta into the two-axis resize.
        layoutParams_ResizeHeightButton.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams_ResizeHeightButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams_ResizeHeightButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
        layoutParams_ResizeHeightButton.bottomMargin = FbbUtils.convertDpToPixels(context, 0f);
        imgInlineResizeHeightButton.setLayoutParams(layoutParams_ResizeHeightButton);

        // Resize height button behaviour.
        imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = event.getRawY();

                        break;
                    case MotionEvent.ACTION_UP:
                        editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int heightDiff = (int) (event.getRawY() - lastTouchY);

                        doResizeByDelta(0, heightDiff);

                        lastTouchY = event.getRawY();

                        break;
                    default:
                        return false;
                }

                return true;
            }
        });
    }

    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();

        // Both handles must already exist, so this depends on initializeInlineControls having run.
        imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
        imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();

        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();

        // Adds the edit entry after the base panel controls, so it comes after them in
        // llLayerButtonPanelControls.
        initializeButtonPanelControls_EditPencilSketchButton();
    }

    @CallSuper
    protected void initializeButtonPanelControls_EditPencilSketchButton() {
        // Initialize the edit pencil sketch button and add it to the layout.
        llButtonPanelEditPencilSketchButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_edit_pencil_sketch_button, null);
        llLayerButtonPanelControls.addView(llButtonPanelEditPencilSketchButton);

        // Click listener for the edit pencil sketch button.
        llButtonPanelEditPencilSketchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes through the same callback as a double tap, so the button and the gesture
                // lead to the same editing flow.
                simpleLayerCallbacks.onDoubleTap(PencilSketchLayer.this);
            }
        });
    }

    /**
     * The bitmap must be non-null, since its width and height are read right away. Both fields are
     * set before initialize() because initializeElementView reads them.
     */
    public PencilSketchLayer(Editor editor, Bitmap bitmap, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, LayerType.TEXT, simpleLayerCallbacks);

        this.bitmap = bitmap;
        this.imageOriginalSize = new Size(bitmap.getWidth(), bitmap.getHeight());

        initialize();
    }

    @Override
    protected void initialize() {
        // Order matters: base setup first, then the image view is built and added, then the UI and
        // size reference are refreshed from it.
        super.initialize();

        initializeElementView();

        updateElementViewUi();
    }

    @Override
    protected void initializeElementView(){
        elementView = new ImageView(context);
        // FIT_XY with fixed bounds lets the bitmap stretch to any width and height the resize
        // handles produce, ignoring its aspect ratio.
        elementView.setScaleType(ImageView.ScaleType.FIT_XY);
        elementView.setAdjustViewBounds(false);

        // Put the bitmap into the element view.
        updateThumbnail();

        // Starts at the bitmap's own pixel size, so a 300 by 200 bitmap opens as a 300 by 200 px
        // view. The same default margin is used on all four sides.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.imageOriginalSize.width, this.imageOriginalSize.height);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
        layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();

        // Kept in elementViewLayoutParams so later size updates can work on the same params
        // object.
        elementViewLayoutParams = layoutParams;
        elementView.setLayoutParams(layoutParams);
        // Add the element view to the root view of the layer content.
        rootView.addView(elementView);
    }

    protected void updateThumbnail() {
        elementView.setImageBitmap(this.bitmap);
    }

    @Override
    @CallSuper
    protected void updateSizeReferenceFromElementView() {
        // Reads the view's laid-out size, so the stored size is only as current as elementView's
        // last layout pass.
        this.size = new Size(elementView.getWidth(), elementView.getHeight());
    }

    @Override
    public void updateElementViewUi() {
        super.updateElementViewUi();

        // Rebinds the bitmap before recording the size, so a bitmap swapped in through setBitmap
        // shows up here.
        updateThumbnail();
        updateSizeReferenceFromElementView();
    }
}
