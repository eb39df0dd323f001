/*
 * Implements an editor layer that shows one image in a stretched ImageView. The user can resize it
 * with drag handles, tune brightness, contrast, saturation and hue through slider popups, and
 * replace its pixels through crop, blur, background-erase and effect dialogs. The image is held in
 * two places: filePath, which thumbnail loading and the advanced crop read, and the in-memory
 * bitmap, which every dialog result overwrites and which drafts save as PNG. Construction sets
 * filePath or bitmap. initialize then builds the element view, restores JSON state and, when there
 * is still no bitmap, loads the thumbnail asynchronously. toJsonObject writes back the path, image
 * size and color-filter values that the parse methods read.
 */
package com.alvolor.image_editor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.fragments.BackgroundBlurFragment;
import com.alvolor.image_editor.fragments.BackgroundEraserFragment;
import com.alvolor.image_editor.fragments.ChooseEffectOfImageFragment;
import com.alvolor.image_editor.fragments.CropImageFragment;
import com.alvolor.image_editor.fragments.SimpleImageBlurFragment;
import com.alvolor.image_editor.models.EffectOfImageType;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.utils.ColorFilterGenerator;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.michael.easydialog.EasyDialog;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallbackV2;
import com.yalantis.ucrop.UCropFragmentV2;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer providing a image element view with following capabilities
 *   * Crop the image
 *   * Adjust color filter options
 *   * Replace the image
 */
public class ImageLayer extends Layer {

	///region Static Properties
	// The default size when nothing custom is set
	static Size DEFAULT_SIZE;
	///endregion Static properties

	///region Properties

	// Flag to control if after crop / rotation, the imageview should be auto resized to fill the new image
	protected boolean shallAutoResizeOnCropAndUpdateThumbnail = true;

	/**
	 * Path of the image on disk. The asynchronous thumbnail load and the advanced crop read from
	 * it, and it is serialized under the filePath key; the dialogs change only bitmap, never this
	 * file.
	 */
	protected String filePath;
	protected File file;
	/**
	 * Pixels currently shown by elementView. Each crop, blur, erase and effect result replaces it,
	 * and toDraftJsonObject writes it as a PNG when it is present and not recycled.
	 */
	protected Bitmap bitmap;
	protected ImageView elementView;
	/**
	 * Set only through the setter or restored from the imageOriginalSize JSON key; toJsonObject
	 * writes it back unchanged.
	 */
	protected Size imageOriginalSize;

	// Show picture, crop, resize or color adjust popup
	protected View imgButtonPanelCropOptionsButton;

	// Popup control to show image filter options
	EasyDialog imageOptionsPopup;
	/**
	 * Container for the four color-filter rows, inflated once and reused by every image options
	 * popup; each dismissal detaches it from the popup so the next popup can attach it again.
	 */
	protected LinearLayout llLayerImageOptionsDialogView = null;

	/**
	 * The four bars run from 0 to 100, and the filter value is progress minus 50, so each filter
	 * spans -50 to 50 with 50 as neutral.
	 */
	protected SeekBar sbColorFilterBrightness = null;
	SeekBar sbColorFilterContrast;
	SeekBar sbColorFilterSaturation;
	SeekBar sbColorFilterHue;
	/**
	 * Current filter values in the -50..50 scale used by setSelectedColorFilter; the sliders show
	 * value plus 50 whenever the popup opens, and toJsonObject stores these fields directly.
	 */
	protected int selectedColorFilterHue = 0;
	protected int selectedColorFilterBrightness = 0;
	protected int selectedColorFilterContrast = 0;
	protected int selectedColorFilterSaturation = 0;

	/**
	 * Button panel entry that routes to the same double-tap callback as the inline choose-image
	 * button.
	 */
	protected View llButtonPanelChangeImageButton;

	// Blur popup options
	protected LinearLayout llLayerBlurOptionsDialogView = null;
	/**
	 * Non-null while the blur popup is showing; repeated clicks are ignored until its dismiss
	 * listener clears it.
	 */
	EasyDialog blurOptionsPopup;

	// Crop popup options
	protected LinearLayout llLayerCropOptionsDialogView = null;
	EasyDialog cropOptionsPopup;
	/**
	 * Kept as a field so its own callback, which runs after the fragment is created, can dismiss
	 * it in every outcome.
	 */
	UCropFragmentV2 uCropFragmentV2;
	///endregion Properties

	///region Constructor

	public ImageLayer(Editor editor, String filePathAsString, Bitmap bitmapToUse, SimpleLayerCallbacks simpleLayerCallbacks) {
		super(editor, LayerType.IMAGE, simpleLayerCallbacks);
		// Recomputed on every construction as a 150 dp square converted to pixels for the current
		// context; it is static, so every ImageLayer shares the value from the most recent
		// construction, and the exif and resize checks in updateThumbnail compare against it.
		DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));
		this.filePath = filePathAsString;
		this.bitmap = bitmapToUse;
		shallAutoResizeOnCropAndUpdateThumbnail = true;
		// Must run after filePath and bitmap are assigned, because initializeElementView and
		// addImageIconIfNoImageIsSelected read both.
		initialize();
	}

	/**
	 * Path-only constructor: bitmap stays null, so initialize ends by calling updateElementViewUi,
	 * which loads the thumbnail from this path in the background.
	 */
	public ImageLayer(Editor editor, String fileAbsolutePath, SimpleLayerCallbacks simpleLayerCallbacks) {
		super(editor, LayerType.IMAGE, simpleLayerCallbacks);
		DEFAULT_SIZE = new Size(FbbUtils.convertDpToPixels(context, 150), FbbUtils.convertDpToPixels(context, 150));
		this.filePath = fileAbsolutePath;
		this.bitmap = null;
		shallAutoResizeOnCropAndUpdateThumbnail = true;
		initialize();
	}

	/**
	 * Restores a layer from template or saved-instance JSON while reusing an already decoded
	 * bitmap; filePath comes from the JSON parsed inside initialize.
	 */
	public ImageLayer(Editor editor, JSONObject configJSON, JSONObject instanceStateJSON, Bitmap bitmapToUse, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
		super(editor, LayerType.IMAGE, configJSON, instanceStateJSON, simpleLayerCallbacks);
		this.bitmap = bitmapToUse;
		shallAutoResizeOnCropAndUpdateThumbnail = true;
		initialize();
	}

	/**
	 * Restores from JSON with no bitmap, so the image is always loaded from the parsed filePath
	 * through updateElementViewUi.
	 */
	public ImageLayer(Editor editor, JSONObject configJSON, JSONObject instanceStateJSON, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
		super(editor, LayerType.IMAGE, configJSON, instanceStateJSON, simpleLayerCallbacks);
		shallAutoResizeOnCropAndUpdateThumbnail = true;
		initialize();
	}

	///endregion Constructor

	///region Getters and Setters

	public String getFilePath() {
		return filePath;
	}
	/**
	 * Creates the File lazily from filePath and caches it; setFilePath refreshes the cache, but
	 * assigning filePath directly elsewhere does not.
	 */
	public File getFile() {
		if (file == null)
			file = new File(filePath);
		return file;
	}
	/**
	 * Keeps the cached File in step with the new path so getFile and the advanced crop use the
	 * same location.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		this.file = new File(filePath);
	}

	public Size getImageOriginalSize() { return imageOriginalSize; }
	public void setImageOriginalSize(Size imageOriginalSize) {
		this.imageOriginalSize = imageOriginalSize;
	}

	@Override
	public ImageView getElementView() {
		return elementView;
	}

	/**
	 * Minimum handle size of 26 x 26 dp, created on first use and then reused; the resize methods
	 * convert it to pixels on each call.
	 */
	@Override
	protected Size getMinElementViewSizeInDp() {
		if (this.minElementViewSizeInDp == null)
			this.minElementViewSizeInDp = new Size(26, 26);
		return this.minElementViewSizeInDp;
	}

	/**
	 * Recomputed on every call from the editor's current size minus the container padding on both
	 * sides, so it follows editor resizes; the padding is already in pixels.
	 */
	@Override
	protected Size getMaxElementViewSizeInDp() {
		this.maxElementViewSizeInDp = new Size(editor.getSize().getWidth() - editor.getLayerContainerPaddingInPx()*2, editor.getSize().getHeight() - editor.getLayerContainerPaddingInPx() * 2);
		return maxElementViewSizeInDp;
	}

	/**
	 * Steps the size by about one percent per call: delta only gives a direction (above 1 grows,
	 * below -1 shrinks, -1..1 keeps the size), and a step that would shrink below the minimum or
	 * pass the editor edge is dropped rather than clamped.
	 */
	@Override
	protected void doResizeByDelta(int delta) {
		int newWidthToUse = elementView.getWidth();
		int newHeightToUse = elementView.getHeight();
		int currentWidth = elementView.getWidth();
		int currentHeight = elementView.getHeight();

		// The resizing amount is at least 1% of size or at least, even if positive or negative, must result in an increment of 1px (rounded to upper integer)
		int multiplyBy = 1;

		// Raises multiplyBy until one step is at least one pixel. Example: height 50 gives 0.5 px
		// at 1 percent, so multiplyBy becomes 2 and the step is ceil(1.0) = 1 px; for 300 px the
		// step stays ceil(3.0) = 3 px.
		if ((newHeightToUse / 100.0f * multiplyBy) < 1) {
			while ((newHeightToUse / 100.0f * multiplyBy) < 1) {
	            multiplyBy = multiplyBy + 1;
	        }
		}

		if ((newWidthToUse / 100.0f * multiplyBy) < 1) {
			while ((newWidthToUse / 100.0f * multiplyBy) < 1) {
				multiplyBy = multiplyBy + 1;
        	}
		}

		// Both sides change by their own percentage, so the aspect ratio is kept up to rounding; a
		// view of 200 x 100 grows to 202 x 101.
		if (delta > 1) {
			newHeightToUse = (int) (newHeightToUse + Math.ceil(newHeightToUse / 100.0f * multiplyBy));
			newWidthToUse = (int) (newWidthToUse + Math.ceil(newWidthToUse / 100.0f * multiplyBy));
		}
		else if (delta < -1) {
			newHeightToUse = (int) (newHeightToUse - Math.ceil(newHeightToUse / 100.0f * multiplyBy));
			newWidthToUse = (int) (newWidthToUse - Math.ceil(newWidthToUse / 100.0f * multiplyBy));
		}

		// Make sure width or height is not smaller than min size
		if (newWidthToUse < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth()) && currentWidth > newWidthToUse) {
			// Only a shrink below the minimum is refused, so a view already under the minimum can
			// still grow back.
			return;
		}

		if (newHeightToUse < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight()) && currentHeight > newHeightToUse ) {
			return;
		}

		// Don't allow more than the max size
		if (this.canGoOutsideEditor) {
			updateElementViewSize(new Size(newWidthToUse, newHeightToUse));
		}
		else {
			// Space left between the layer's current position and the far edges of the padded
			// editor; a growth that does not fit is dropped as a whole.
			Size sizeForLayerPositionOnEditorCenter = new Size(editor.getSize().getWidth() - editor.getLayerContainerPaddingInPx() * 2 - getPosition().x, editor.getSize().getHeight() - editor.getLayerContainerPaddingInPx() * 2 - getPosition().y);
			if (newWidthToUse <= sizeForLayerPositionOnEditorCenter.getWidth() && newHeightToUse <= sizeForLayerPositionOnEditorCenter.getHeight()) {
				this.updateElementViewSize(new Size(newWidthToUse, newHeightToUse));
			}
		}
	}
	///endregion Getters and Setters

	///region Resize
	@Override
	protected void doResizeByDelta(int deltaX, int deltaY) {
		// Free-form resize from the drag handles: each axis changes by its own pixel delta and is
		// clamped, not rejected. Example: width 100 px with deltaX -200 ends at the 26 dp minimum
		// in pixels.
		int newWidthToUse = getSize().getWidth();
		int newHeightToUse = getSize().getHeight();
		newWidthToUse += deltaX;
		newHeightToUse += deltaY;

		// Make sure width or height is not smaller than min size
		if (newWidthToUse < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth())) {
			newWidthToUse = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
		}

		if (newHeightToUse < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight())) {
			newHeightToUse = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
		}

		// Don't allow more than the max size
		if (this.canGoOutsideEditor) {
			updateElementViewSize(new Size(newWidthToUse, newHeightToUse));
		}
		else {
			// When the layer must stay inside the editor, each side is capped at the room left
			// from its position to the padded edge, after the minimum clamp has been applied.
			Size sizeForLayerPositionOnEditorCenter = new Size(editor.getSize().getWidth() - editor.getLayerContainerPaddingInPx() * 2 - getPosition().x, editor.getSize().getHeight() - editor.getLayerContainerPaddingInPx() * 2 - getPosition().y);
			if (newWidthToUse > sizeForLayerPositionOnEditorCenter.getWidth()) {
				newWidthToUse = sizeForLayerPositionOnEditorCenter.getWidth();
			}
			if (newHeightToUse > sizeForLayerPositionOnEditorCenter.getHeight()) {
				newHeightToUse = sizeForLayerPositionOnEditorCenter.getHeight();
			}
			this.updateElementViewSize(new Size(newWidthToUse, newHeightToUse));
		}
	}
	///endregion Resize

	///region Inline Controls
	@Override
	@CallSuper
	protected void initializeInlineControls() {
		// The base controls are created first, then the two resize handles and the choose-image
		// button, which are all added to rootView on top of the element view.
		super.initializeInlineControls();
		initializeInlineControls_ResizeWidthAndHeightButtons();
		initializeInlineControls_ChooseImageButton();
	}

	@Override
	@CallSuper
	protected void showAllInlineButtons() {
		super.showAllInlineButtons();
		imgInlineResizeHeightButton.setVisibility(View.VISIBLE);
		imgInlineResizeWidthButton.setVisibility(View.VISIBLE);
	}

	@Override
	@CallSuper
	protected void hideAllInlineButtons() {
		super.hideAllInlineButtons();
		imgInlineResizeHeightButton.setVisibility(View.GONE);
		imgInlineResizeWidthButton.setVisibility(View.GONE);
	}

	/**
	 * Inflates the width handle at the right-centre and the height handle at the bottom-centre of
	 * rootView, each driving doResizeByDelta(int, int) along one axis from raw screen coordinates.
	 */
	@CallSuper
	protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
		// Resize Width
		imgInlineResizeWidthButton = (ImageView)editor.parentActivity.getLayoutInflater().inflate(com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R.layout.partial_layer_inline_resize_width_button, null, false);
		rootView.addView(imgInlineResizeWidthButton);

		FrameLayout.LayoutParams layoutParams_ResizeWidthButton = (FrameLayout.LayoutParams)imgInlineResizeWidthButton.getLayoutParams();
		// The layout params come from rootView.addView, which gives a FrameLayout child
		// FrameLayout.LayoutParams, so the cast holds only while rootView is a FrameLayout.
		layoutParams_ResizeWidthButton.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layoutParams_ResizeWidthButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeWidthButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeWidthButton.rightMargin = FbbUtils.convertDpToPixels(context, 0);
		imgInlineResizeWidthButton.setLayoutParams(layoutParams_ResizeWidthButton);
		// Tracks the previous raw X so each move event resizes by the distance since the last
		// event rather than since the touch began.
		imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {

			private float lastTouchX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean shallReturn = false;
				switch (event.getAction()) {
					// Returning true on ACTION_DOWN is what keeps the following move and up events
					// coming to this listener.
					case (MotionEvent.ACTION_DOWN):
						lastTouchX = event.getRawX();
						shallReturn = true;
						break;

					// The floating button panel is repositioned once the drag ends instead of on
					// every move.
					case (MotionEvent.ACTION_UP):
						editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
						shallReturn = true;
						break;

					case (MotionEvent.ACTION_MOVE):
						// Raw coordinates are used because the handle moves with the view it
						// resizes; view-relative coordinates would shift under the finger.
						int deltaX = (int)(event.getRawX() - lastTouchX);
						int widthDiff = deltaX;
						doResizeByDelta(widthDiff, 0);
						lastTouchX = event.getRawX();
						shallReturn = true;
						break;

					default:
						break;
				}
				return shallReturn;
			}
		});

		// Resize Height
		imgInlineResizeHeightButton = (ImageView)editor.parentActivity.getLayoutInflater().inflate(com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R.layout.partial_layer_inline_resize_height_button, null, false);
		rootView.addView(imgInlineResizeHeightButton);

		FrameLayout.LayoutParams layoutParams_ResizeHeightButton = (FrameLayout.LayoutParams)imgInlineResizeHeightButton.getLayoutParams();
		// Same scheme as the width handle, on the vertical axis and anchored to the bottom-centre.
		layoutParams_ResizeHeightButton.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		layoutParams_ResizeHeightButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeHeightButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeHeightButton.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
		imgInlineResizeHeightButton.setLayoutParams(layoutParams_ResizeHeightButton);
		imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {

			private float lastTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean shallReturn = false;
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN):
						lastTouchY = event.getRawY();
						shallReturn = true;
						break;

					case (MotionEvent.ACTION_UP):
						editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
						shallReturn = true;
						break;

					case (MotionEvent.ACTION_MOVE):
						// Delta since the previous move event, in whole pixels; the fraction is
						// dropped by the int cast.
						int deltaY = (int)(event.getRawY() - lastTouchY);
						int heightDiff = deltaY;
						doResizeByDelta(0, heightDiff);
						lastTouchY = event.getRawY();
						shallReturn = true;
						break;

					default:
						break;
				}
				return shallReturn;
			}
		});


	}

	/**
	 * The button starts hidden and is only added to rootView here; tapping it goes to the same
	 * onDoubleTap callback used to pick a new image.
	 */
	@CallSuper
	protected void initializeInlineControls_ChooseImageButton() {
		tvInlineChooseImageButton = (TextView)editor.parentActivity.getLayoutInflater().inflate(com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R.layout.partial_layer_inline_choose_image_button, null, false);
		tvInlineChooseImageButton.setVisibility(View.GONE);
		rootView.addView(tvInlineChooseImageButton);
		tvInlineChooseImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
			}
		});
	}

	TextView tvInlineChooseImageButton;
	///endregion Inline Controls

	///region Button Panel
	@Override
	protected void initializeButtonPanelControls() {
		// The option containers are inflated here, before any popup can open, because the show
		// methods attach them as the popup layouts.
		super.initializeButtonPanelControls();
		initializeButtonPanelControls_ImageOptionItems();
		initializeButtonPanelControls_CropOptionItems();
		initializeButtonPanelControls_BlurOptionItems();
		initializeButtonPanelControls_ChangeImageButton();
	}

	///region Show Image Options Popup

	ImageView imgInlineResizeHeightButton;
	ImageView imgInlineResizeWidthButton;

	/**
	 * Opens the color-filter popup once; while imageOptionsPopup is non-null, further calls only
	 * log, and the dismiss listener clears the field so the next call builds a fresh dialog.
	 */
	protected void showChangeImageOptionsPopup() {
		if (imageOptionsPopup == null) {
			// Placement needs 180 dp of free screen height: below the layer first, then above it,
			// and otherwise the popup is attached to the options button in the floating panel.
			Rect layerRectOnScreen = getRectPositionOnScreen();

			View viewToUseForPopup = null;
			int gravityToUse = 1;
			// First Check if popup can be displayed below the layer
			if ((FbbApplication.getDeviceScreenInfo().heightPixels - layerRectOnScreen.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
				viewToUseForPopup = getElementView();
				gravityToUse = 1;
			}
			// Then check if popup can be displayed above the layer
			else if (layerRectOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 180)) {
				viewToUseForPopup = getElementView();
				gravityToUse = 0;
			}
			// Otherwise attach the popup to the button panel
			else {
				// Fallback when the layer fills most of the screen height; the button in the
				// floating panel still gives the popup a visible anchor.
				viewToUseForPopup = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showImageManualOptions);
				gravityToUse = 1;
			}

			// Uses the shared llLayerImageOptionsDialogView as the layout, which is why it must be
			// detached from its parent on dismissal before the next popup can add it.
			imageOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerImageOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(viewToUseForPopup)
					.setGravity(gravityToUse)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200, 1.0f, 0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
						@Override
						public void onShow() {
							onImageOptionsPopupShown();
						}
					})
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							// Detaching the shared view matters because a view that still has a
							// parent cannot be added to another one, so without this step the next
							// popup would fail.
							log("showChangeImageOptionsPopup : onDismissed");
							((ViewGroup) llLayerImageOptionsDialogView.getParent()).removeView(llLayerImageOptionsDialogView);
							imageOptionsPopup = null;
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent))
			;

			// The show callback runs onImageOptionsPopupShown, which loads the stored filter
			// values into the sliders.
			imageOptionsPopup.show();
		} else {
			log("Ignoring double click on show imageOptionsPopup popup ");
		}
	}

	/**
	 * Maps each stored value from -50..50 to bar progress by adding 50; for example, brightness 10
	 * becomes progress 60. The programmatic setProgress only refreshes the labels, because the
	 * listeners reapply the filter only when fromUser is true.
	 */
	@CallSuper
	protected void onImageOptionsPopupShown() {

		sbColorFilterBrightness.setProgress(selectedColorFilterBrightness + 50);
		sbColorFilterContrast.setProgress(selectedColorFilterContrast + 50);
		sbColorFilterSaturation.setProgress(selectedColorFilterSaturation + 50);
		sbColorFilterHue.setProgress(selectedColorFilterHue + 50);


	}

	/**
	 * Inflates the shared container and adds the brightness, contrast, saturation and hue rows in
	 * that order, which is their order in the popup.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_ImageOptionItems() {
		llLayerImageOptionsDialogView = (LinearLayout)editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
		initializeButtonPanelControls_ImageOptionItem_ColorFilterBrightness();
		initializeButtonPanelControls_ImageOptionItem_ColorFilterContrast();
		initializeButtonPanelControls_ImageOptionItem_ColorFilterSaturation();
		initializeButtonPanelControls_ImageOptionItem_ColorFilterHue();
	}

	/**
	 * Builds the brightness row: a slider, a value label, a reset button and plus/minus buttons,
	 * each writing the brightness slot of setSelectedColorFilter and keeping the other three
	 * values.
	 */
	protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterBrightness() {
		View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_brightness, null);

		final TextView tvDisplayNameAndValueLabel = (TextView)llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) {
			// The label's initial text is kept as its tag before any value is shown in it.
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		}

		// The row's slider is stored in a field so onImageOptionsPopupShown and the reset and step
		// buttons can update it later.
		sbColorFilterBrightness = (SeekBar)llColorFilter.findViewById(R.id.sbColorFilter);
		sbColorFilterBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows every progress change, but the filter is only applied here for
				// user drags; programmatic changes are applied by whichever code called
				// setProgress.
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress - 50));
				if (fromUser) {
					setSelectedColorFilter(progress - 50, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// We need to set the popup to immersive=true to avoid that scrolling keeps stuck if scroller is over slider
				setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
			}
		});
		// Max 100 with the -50 offset gives the -50..50 range; the step buttons move by the bar's
		// key progress increment.
		sbColorFilterBrightness.setMax(100);
		sbColorFilterBrightness.incrementProgressBy(2);

		// Applies the neutral value 0 first, then moves the slider to 50, whose non-user change
		// only refreshes the label.
		llColorFilter.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectedColorFilter(0, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
				sbColorFilterBrightness.setProgress(50);
			}
		});

		// The first listener steps down and the second steps up; each calls setSelectedColorFilter
		// itself because its setProgress does not count as a user change.
		addPlusAndMinusButtonsToSeekBar(sbColorFilterBrightness, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterBrightness.getProgress();
				// No step down at progress 0 and no step up at the maximum; the value passed to
				// the filter is computed from newProgress as it was calculated.
				if (currProgress != 0) {
					int newProgress = currProgress - sbColorFilterBrightness.getKeyProgressIncrement();
					sbColorFilterBrightness.setProgress(newProgress);
					setSelectedColorFilter((newProgress - 50), selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterBrightness.getProgress();
				if (currProgress != sbColorFilterBrightness.getMax()) {
					int newProgress = currProgress + sbColorFilterBrightness.getKeyProgressIncrement();
					sbColorFilterBrightness.setProgress(newProgress);
					setSelectedColorFilter((newProgress - 50), selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);
				}
			}
		});

		// Rows are appended in call order, so the initializing method decides their order in the
		// popup.
		llLayerImageOptionsDialogView.addView(llColorFilter);
	}

	/**
	 * Contrast row with the same layout, offset and listener scheme as brightness, writing only
	 * the contrast slot.
	 */
	protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterContrast() {
		View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_contrast, null);

		final TextView tvDisplayNameAndValueLabel = (TextView)llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) {
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		}

		sbColorFilterContrast = (SeekBar)llColorFilter.findViewById(R.id.sbColorFilter);
		sbColorFilterContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress - 50));
				if (fromUser) {
					setSelectedColorFilter(selectedColorFilterBrightness, progress - 50, selectedColorFilterSaturation, selectedColorFilterHue);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// We need to set the popup to immersive=true to avoid that scrolling keeps stuck if scroller is over slider
				setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
			}
		});
		sbColorFilterContrast.setMax(100);
		sbColorFilterContrast.incrementProgressBy(2);

		llColorFilter.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectedColorFilter(selectedColorFilterBrightness, 0, selectedColorFilterSaturation, selectedColorFilterHue);
				sbColorFilterContrast.setProgress(50);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbColorFilterContrast, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterContrast.getProgress();
				if (currProgress != 0) {
					int newProgress = currProgress - sbColorFilterContrast.getKeyProgressIncrement();
					sbColorFilterContrast.setProgress(newProgress);
					setSelectedColorFilter(selectedColorFilterBrightness, (newProgress - 50), selectedColorFilterSaturation, selectedColorFilterHue);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterContrast.getProgress();
				if (currProgress != sbColorFilterContrast.getMax()) {
					int newProgress = currProgress + sbColorFilterContrast.getKeyProgressIncrement();
					sbColorFilterContrast.setProgress(newProgress);
					setSelectedColorFilter(selectedColorFilterBrightness, (newProgress - 50), selectedColorFilterSaturation, selectedColorFilterHue);
				}
			}
		});

		llLayerImageOptionsDialogView.addView(llColorFilter);
	}

	/**
	 * Saturation row with the same scheme as brightness, writing only the saturation slot.
	 */
	protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterSaturation() {
		View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_saturation, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) {
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		}

		sbColorFilterSaturation = (SeekBar)llColorFilter.findViewById(R.id.sbColorFilter);
		sbColorFilterSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress - 50));
				if (fromUser) {
					setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, progress - 50, selectedColorFilterHue);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// We need to set the popup to immersive=true to avoid that scrolling keeps stuck if scroller is over slider
				setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
			}
		});
		sbColorFilterSaturation.setMax(100);
		sbColorFilterSaturation.incrementProgressBy(2);

		llColorFilter.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, 0, selectedColorFilterHue);
				sbColorFilterSaturation.setProgress(50);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbColorFilterSaturation, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterSaturation.getProgress();
				if (currProgress != 0) {
					int newProgress = currProgress - sbColorFilterSaturation.getKeyProgressIncrement();
					sbColorFilterSaturation.setProgress(newProgress);
					setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, (newProgress - 50), selectedColorFilterHue);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterSaturation.getProgress();
				if (currProgress != sbColorFilterSaturation.getMax()) {
					int newProgress = currProgress + sbColorFilterSaturation.getKeyProgressIncrement();
					sbColorFilterSaturation.setProgress(newProgress);
					setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, (newProgress - 50), selectedColorFilterHue);
				}
			}
		});

		llLayerImageOptionsDialogView.addView(llColorFilter);
	}

	/**
	 * Hue row with the same scheme as brightness, writing only the hue slot.
	 */
	protected void initializeButtonPanelControls_ImageOptionItem_ColorFilterHue() {
		View llColorFilter = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_option_color_filter_hue, null);

		final TextView tvDisplayNameAndValueLabel = (TextView)llColorFilter.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) {
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		}

		sbColorFilterHue = (SeekBar)llColorFilter.findViewById(R.id.sbColorFilter);
		sbColorFilterHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress - 50));
				if (fromUser) {
					setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, progress - 50);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// We need to set the popup to immersive=true to avoid that scrolling keeps stuck if scroller is over slider
				setOptionsPopupToImmersiveMode(imageOptionsPopup, llColorFilter);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(imageOptionsPopup, llColorFilter);
			}
		});
		sbColorFilterHue.setMax(100);
		sbColorFilterHue.incrementProgressBy(2);

		llColorFilter.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, 0);
				sbColorFilterHue.setProgress(50);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbColorFilterHue, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterHue.getProgress();
				if (currProgress != 0) {
					int newProgress = currProgress - sbColorFilterHue.getKeyProgressIncrement();
					sbColorFilterHue.setProgress(newProgress);
					setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, (newProgress - 50));
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int currProgress = sbColorFilterHue.getProgress();
				if (currProgress != sbColorFilterHue.getMax()) {
					int newProgress = currProgress + sbColorFilterHue.getKeyProgressIncrement();
					sbColorFilterHue.setProgress(newProgress);
					setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, (newProgress - 50));
				}
			}
		});

		llLayerImageOptionsDialogView.addView(llColorFilter);
	}

	/**
	 * Single point that stores all four values and repaints; every slider, reset button and JSON
	 * restore goes through here, so the stored fields and the applied filter never disagree.
	 */
	protected void setSelectedColorFilter(int brightness, int contrast, int saturation, int hue) {
		selectedColorFilterBrightness = brightness;
		selectedColorFilterContrast = contrast;
		selectedColorFilterSaturation = saturation;
		selectedColorFilterHue = hue;

		// One combined color matrix is built from all four values, so changing one slider rebuilds
		// the whole filter. The filter is set on the ImageView and leaves bitmap unchanged, so the
		// PNG draft stores unfiltered pixels while JSON stores the values.
		ColorFilter colorFilterToUse = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
		getElementView().setColorFilter(colorFilterToUse);
	}

	///endregion Show Image Options Popup

	/// region Blur Options Popup
	protected void showChangeBlurOptionsPopup() {
		// Same one-at-a-time guard as the image options popup, but always attached below the blur
		// button in the floating panel.
		if (blurOptionsPopup == null) {
			blurOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerBlurOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_blurImage))
					.setGravity(1)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200, 1.0f, 0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
						@Override
						public void onShow() {
							onBlurOptionsPopupShown();
						}
					})
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeBlurOptionsPopup : onDismissed");
							((ViewGroup) llLayerBlurOptionsDialogView.getParent()).removeView(llLayerBlurOptionsDialogView);
							blurOptionsPopup = null;
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent))
			;

			blurOptionsPopup.show();
		} else {
			log("Ignoring double click on show blurOptionsPopup popup ");
		}
	}

	/**
	 * Empty hook run each time the blur popup appears; overriders must call super.
	 */
	@CallSuper
	protected void onBlurOptionsPopupShown() {

	}

	@CallSuper
	protected void initializeButtonPanelControls_BlurOptionItems() {
		// The blur rows reuse the image-options container layout as their LinearLayout holder, but
		// in a separate inflated instance.
		llLayerBlurOptionsDialogView = (LinearLayout)editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_image_options, null);
		initializeButtonPanelControls_BlurOptionItem_SimpleBlur();
		initializeButtonPanelControls_BlurOptionItem_AdvancedBlur();
	}

	protected void initializeButtonPanelControls_BlurOptionItem_SimpleBlur() {
		View llSimpleBlur = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_simple_blur, null);
		llSimpleBlur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSimpleBackgroundBlurDialog();
			}
		});
		llLayerBlurOptionsDialogView.addView(llSimpleBlur);
	}

	/**
	 * Opens a full-screen blur fragment on the current bitmap; when a result arrives it replaces
	 * bitmap and the displayed image, and cancelling only logs.
	 */
	protected void showSimpleBackgroundBlurDialog() {
		SimpleImageBlurFragment pickColorFromImageFragment = SimpleImageBlurFragment.newInstance(bitmap, new SimpleImageBlurFragment.SimpleImageBlurFragmentListener() {

			@Override
			public void onImageBlurred(Bitmap croppedBitmap) {
				FbbUtils.log("onImageBlurred Simple : " + croppedBitmap);
				// The blurred result becomes the new working bitmap, so later crops, erases and
				// effects start from it; the layer size is not changed here.
				bitmap = croppedBitmap;
				elementView.setImageBitmap(croppedBitmap);
			}

			@Override
			public void onImageBlurringCancelled() {
				log("onImageBlurringCancelled Simple");
			}

		});
		pickColorFromImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

		pickColorFromImageFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_simple_image_blur");

	}

	protected void initializeButtonPanelControls_BlurOptionItem_AdvancedBlur() {
		View llAdvancedBlur = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_blur_option_advanced_blur, null);
		llAdvancedBlur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAdvancedBlurImageBackgroundDialog();
			}
		});
		llLayerBlurOptionsDialogView.addView(llAdvancedBlur);
	}

	/**
	 * Advanced blur opens only when a bitmap is loaded; otherwise the click does nothing.
	 */
	protected void showAdvancedBlurImageBackgroundDialog() {
		if (bitmap != null) {
			BackgroundBlurFragment backgroundBlurFragment = BackgroundBlurFragment.newInstance(bitmap, new BackgroundBlurFragment.BackgroundBlurFragmentListener() {

				@Override
				public void onImageBlurred(Bitmap newBitmap) {
					FbbUtils.log("onImageBlurred : " + newBitmap);
					bitmap = newBitmap;
					elementView.setImageBitmap(newBitmap);
				}

				@Override
				public void onBackgroundBlurFragmentCancelled() {
					FbbUtils.log("onBackgroundBlurrFragmentCancelled");
				}
			});
			backgroundBlurFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

			backgroundBlurFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_blur_image");
		}

	}


	///endregion Blur Options Popup

	///region Image Filter
	protected void showEffectOfImageChooserDialog() {

		// First make sure we have the library loaded as it will be required to display the filter options
		boolean libraryLoaded = ChooseEffectOfImageFragment.loadLibraryIfNecessary();
		// When the effect library cannot be loaded, the user gets a toast and no chooser opens.
		if (!libraryLoaded) {
			FbbUtils.showShortToast(getParentActivity(), "Failed to load Image Filters");
			return;
		}

		// The chooser receives the current bitmap; a selection is remembered in
		// selectedEffectOfImageType and then applied to that bitmap.
		ChooseEffectOfImageFragment chooseShapeOfLayerFragment = ChooseEffectOfImageFragment.newInstance(bitmap, new ChooseEffectOfImageFragment.ChooseEffectOfImageFragmentListener() {

			@Override
			public void onEffectOfImageSelected(EffectOfImageType effectOfImageType) {
				FbbUtils.log("onEffectOfImageSelected : " + effectOfImageType);
				selectedEffectOfImageType = effectOfImageType;
				// Effects are applied to the bitmap as it is now, so choosing a second effect
				// stacks it on the first.
				applyEffectOfImageToBitmap(bitmap);
			}

			@Override
			public void onEffectOfImageCancelled() {
				FbbUtils.log("onEffectOfImageCancelled : ");
			}
		});
		chooseShapeOfLayerFragment.show(getParentActivity().getSupportFragmentManager(), "fragment_choose_effect_of_image");
	}

	/**
	 * Last chosen effect; it is reapplied after an advanced crop reloads the image and is written
	 * to JSON by toJsonObject.
	 */
	EffectOfImageType selectedEffectOfImageType;

	/**
	 * Does nothing without a chosen effect, a bitmap or the effect library. Otherwise it filters a
	 * mutable ARGB_8888 copy, makes the result the displayed bitmap and recycles the input, so
	 * callers must not use the bitmap they passed in afterwards.
	 */
	protected void applyEffectOfImageToBitmap(Bitmap actualBitmap) {
		if (this.selectedEffectOfImageType != null && actualBitmap != null && ChooseEffectOfImageFragment.loadLibraryIfNecessary()) {

			Bitmap previousBitmap = actualBitmap;
			// A mutable copy is needed because the filter works on the copied pixels, leaving the
			// input untouched until it is recycled.
			Bitmap mutable = actualBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Bitmap newFormat_Bitmap = this.selectedEffectOfImageType.processFilter(getParentActivity(), mutable);

			bitmap = newFormat_Bitmap;
			elementView.setImageBitmap(newFormat_Bitmap);
			try {
				// Recycling releases the input's pixel memory straight away; any exception is only
				// printed.
				previousBitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}
	///endregion Image Filter

	@Override
	protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {

		boolean handled = false;

		// The base class gets the click first; only IDs it does not handle reach the
		// image-specific switch below.
		if (super.handleFloatingOverlayLayerButtonPanelButtonClick(clickedView)) {
			handled = true;
		}
		else {
			// Each image button opens its own popup or dialog; change image reuses the double-tap
			// callback, so the host decides how a new image is chosen.
			switch (clickedView.getId()) {
				case R.id.llLayerInlineCenteredButton_showImageManualOptions: // Darken, Brighten etc...
					showChangeImageOptionsPopup();
					handled = true;
					break;
				case R.id.llLayerInlineCenteredButton_blurImage:
					showChangeBlurOptionsPopup();
					handled = true;
					break;
				case R.id.llLayerInlineCenteredButton_cropImage:
					showChangeCropOptionsPopup();
					handled = true;
					break;
				case R.id.llLayerInlineCenteredButton_eraseBackground:
					showEraseImageBackgroundDialog();
					handled = true;
					break;
				case R.id.llLayerInlineCenteredButton_changeImage:
					simpleLayerCallbacks.onDoubleTap(this);
					handled = true;
					break;
				case R.id.llLayerInlineCenteredButton_showImageFilters:
					showEffectOfImageChooserDialog();
					handled = true;
					break;

				default:
					break;
			}
		}
		return handled;
	}

	/**
	 * Target size passed to FileIconLoader when decoding both the file thumbnail and the cropped
	 * file.
	 */
	protected Size getDefaultBitmapSize() {
		return FileIconLoader.THUMBNAIL_SIZE.VERY_HIGH;
	}

	/**
	 * Shows the duplicate controls that the base initialization creates, so image layers can be
	 * duplicated.
	 */
	@Override
	protected void initializeCommonOptionsPopupControls_DuplicateButton() {
		super.initializeCommonOptionsPopupControls_DuplicateButton();
		imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
		llDuplicateLayerButton.setVisibility(View.VISIBLE);
	}
	///endregion Button Panel

	@CallSuper
	protected void initializeButtonPanelControls_ChangeImageButton() {
		llButtonPanelChangeImageButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_image_button, null);

		// Inserted at index 1 so the change-image button sits right after the first existing child
		// of the panel.
		llLayerButtonPanelControls.addView(llButtonPanelChangeImageButton, 1);

		llButtonPanelChangeImageButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						simpleLayerCallbacks.onDoubleTap(ImageLayer.this);
					}
				}
		);
	}

	///region Crop methods
	@CallSuper
	protected void initializeButtonPanelControls_CropOptionItems() {
		// Inflates the crop container and adds the simple cropper row first, then the UCrop row.
		llLayerCropOptionsDialogView = (LinearLayout)editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_crop_options, null);
		initializeButtonPanelControls_CropOptionItem_Cropper();
		initializeButtonPanelControls_CropOptionItem_UCrop();
	}

	/**
	 * Row that opens the in-memory crop fragment on the current bitmap.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_CropOptionItem_Cropper() {
		View llCropCropper = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_crop_option_cropper, null);
		llLayerCropOptionsDialogView.addView(llCropCropper);
		llCropCropper.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showCropImageDialog_Simple();
					}
				}
		);
	}

	/**
	 * Row that opens the file-based UCrop flow.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_CropOptionItem_UCrop() {
		View llCropCropper = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_crop_option_u_crop, null);
		llLayerCropOptionsDialogView.addView(llCropCropper);
		llCropCropper.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showCropImageDialog_Advanced();
					}
				}
		);
	}

	/**
	 * Same placement rule as the image options popup but with a 150 dp threshold, anchored to the
	 * crop button as a fallback; the field guards against a second popup.
	 */
	protected void showChangeCropOptionsPopup() {
		if (cropOptionsPopup == null) {
			Rect layerRectOnScreen = getRectPositionOnScreen();

			View viewToUseForPopup = null;
			int gravityToUse = 1;
			// First Check if popup can be displayed below the layer
			if ((FbbApplication.getDeviceScreenInfo().heightPixels - layerRectOnScreen.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
				viewToUseForPopup = getElementView();
				gravityToUse = 1;
			}
			// Then check if popup can be displayed above the layer
			else if (layerRectOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
				viewToUseForPopup = getElementView();
				gravityToUse = 0;
			}
			// Otherwise attach the popup to the button panel
			else {
				viewToUseForPopup = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_cropImage);
				gravityToUse = 1;
			}

			cropOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerCropOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(viewToUseForPopup)
					.setGravity(gravityToUse)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200, 1.0f, 0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeOpacityPopup : onDismissed");
							((ViewGroup) llLayerCropOptionsDialogView.getParent()).removeView(llLayerCropOptionsDialogView);
							cropOptionsPopup = null;
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent));

			// The show listener is added after the builder chain and before show, so
			// onCropOptionsPopupShown still runs when the popup appears.
			cropOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
				@Override
				public void onShow() {
					onCropOptionsPopupShown();
				}
			});
			// Receives the built dialog and 140 dp in pixels before show is called.
			setEasyDialogGravityAndPosition(cropOptionsPopup, FbbUtils.convertDpToPixels(context, 140));

			cropOptionsPopup.show();
		} else {
			log("Ignoring double click on show common options popup ");
		}
	}

	@CallSuper
	protected void onCropOptionsPopupShown() {

	}

	/**
	 * Crops the in-memory bitmap, so results of earlier blurs, erases and effects are kept; does
	 * nothing while no bitmap is loaded.
	 */
	protected void showCropImageDialog_Simple() {
		if (bitmap != null) {
			CropImageFragment cropImageFragment = CropImageFragment.newInstance(bitmap, new CropImageFragment.CropImageFragmentListener() {

				@Override
				public void onImageCropped(Bitmap croppedBitmap) {
					// The crop replaces the working bitmap, and the view is resized to fit it only
					// when auto-resize is enabled, which instant-template layers turn off.
					bitmap = croppedBitmap;
					elementView.setImageBitmap(croppedBitmap);
					if (shallAutoResizeOnCropAndUpdateThumbnail) {
						updateElementViewSizeInAccordanceWithNewBitmap();
					}
				}

				@Override
				public void onImageCroppingCancelled() {
					log("onImageCroppingCancelled");
				}
			});
			cropImageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

			cropImageFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_crop_image");
		}
	}

	/**
	 * A single fixed name in the cache directory, so every advanced crop overwrites the previous
	 * result.
	 */
	public static File getTempFileTargetForCroppedImage(Context context) {
		return new File(FbbFileSystem.getCacheDirectoryForFiles(context), "_cropped.png");
	}
	/**
	 * Crops the file at filePath, not the in-memory bitmap, so edits made only to bitmap are not
	 * part of the crop input. Both a bitmap and a non-empty path are required, and the result is
	 * written to the temporary PNG.
	 */
	public void showCropImageDialog_Advanced() {
		if (bitmap != null && !TextUtils.isEmpty(filePath)) {
			File targetCroppedFile = getTempFileTargetForCroppedImage(getParentActivity());

			// Source and destination are file URIs; UCrop reads the source image and writes the
			// cropped PNG to the destination.
			Uri sourceFileUri = Uri.fromFile(getFile());
			Uri destinationFileUri = Uri.fromFile(targetCroppedFile);

			UCrop.Options options = new UCrop.Options();
			options.setCompressionFormat(Bitmap.CompressFormat.PNG);
			options.setAllowedGestures(1, 0, 1);

			// Indexes of the aspect ratio options passed below
			// 0 - 1:1
			// 1 - 2:3
			// 2 - 3:4
			// 3 - 4:3
			// 4 - 16:9

			// Get layer size
			int defaultAspectRatioIndex;
			Size sizeOfLayer = getSize();
			// The layer's current shape picks the preselected ratio. Examples: 300 x 200 gives
			// 1.5, landscape up to 1.5, so 4:3; 400 x 200 gives 2.0, so 16:9; 200 x 300 gives
			// 0.667, above 0.66, so 3:4; 100 x 200 gives 0.5, so 2:3.
			float layerAspectRatio = (float)sizeOfLayer.width / (float)sizeOfLayer.height;
			// Anything within 15 percent of square, from 0.85 to 1.15, is treated as 1:1.
			if (layerAspectRatio >= 0.85 && layerAspectRatio <= 1.15) {
				defaultAspectRatioIndex = 0;
			}
			else if (sizeOfLayer.width > sizeOfLayer.height) {
				if (layerAspectRatio <= 1.5) {
					// Landscape with 4:3
					defaultAspectRatioIndex = 3;
				}
				else {
					// Landscape with 16:9
					defaultAspectRatioIndex = 4;
				}
			}
			else { // Portrait
				if (layerAspectRatio <= 0.66) {
					// Portrait with 2:3
					defaultAspectRatioIndex = 1;
				}
				else { // Portrait with 3:4
					defaultAspectRatioIndex = 2;
				}
			}

			log("defaultAspectRatioIndex : " + defaultAspectRatioIndex + " || for : " + layerAspectRatio);
			options.setAspectRatioOptions(defaultAspectRatioIndex,
					new AspectRatio("1:1", 1, 1),
					new AspectRatio("2:3", 2, 3),
					new AspectRatio("3:4", 3, 4),
					new AspectRatio("4:3", 4, 3),
					new AspectRatio("16:9", 16, 9));

			// A UCropFragment is built only to obtain its argument bundle, which configures the
			// UCropFragmentV2 that is actually shown.
			UCropFragment uCropFragment = UCrop.of(sourceFileUri, destinationFileUri)
					.withOptions(options)
					.getFragment();

			// All three outcomes dismiss the fragment; only success reloads the image from the
			// temporary file.
			uCropFragmentV2 = UCropFragmentV2.newInstance(uCropFragment.getArguments(), null, new UCropFragmentCallbackV2() {

				@Override
				public void loadingProgress(boolean showLoader) {
					log("onCropFinish loadingProgress : " + showLoader);
				}

				@Override
				public void onCropFinish(UCropFragmentV2.UCropResult result) {
					// An error result only logs and closes, leaving bitmap and the view unchanged.
					if(result.mResultCode == UCrop.RESULT_ERROR) {
						log("onCropFinish Error : " + result);
						uCropFragmentV2.dismiss();
					}
					else {
						log("onCropFinish Success : "  + result);
						uCropFragmentV2.dismiss();
						// Passing true lets any chosen effect be reapplied to the freshly cropped
						// pixels.
						updateThumbnailBasedOnCroppedImageFile(true);
					}
				}

				@Override
				public void onCroppingCancelled() {
					log("onCroppingCancelled : ");

					uCropFragmentV2.dismiss();
				}
			});

			uCropFragmentV2.show(getParentActivity().getSupportFragmentManager(), "fragment_u_crop");


		}
	}
	///endregion Crop methods

	 ///region Update Element View
	public void updateElementViewSizeInAccordanceWithNewBitmap() {

		// Fits the new bitmap inside the layer's current size, keeping the bitmap's aspect ratio,
		// instead of growing the layer to the bitmap's pixel size.
		Size oldLayerSize = getSize();
		Size newBitmapSize = Size.from(bitmap);
		int newWidth = newBitmapSize.getWidth();
		int newHeight = newBitmapSize.getHeight();

		log("oldLayerSize : " + oldLayerSize);
		log("New : " + newWidth +", " + newHeight);

		// Scale the new bitmap to fit into the current layer size
		Size scaledSize = FileIconLoader.getScaledSizeForBitmap(bitmap, oldLayerSize);
		// The fitted size from FileIconLoader is used as is; the raw bitmap size above only feeds
		// the log lines.
		newWidth = scaledSize.getWidth();
		newHeight = scaledSize.getHeight();
		log("Bigger than current view : " + newWidth + ", " + newHeight);
		log("scaledSize (" + scaledSize + ") oldLayerSize : " + oldLayerSize + ", newBitmapSize : " + newBitmapSize);

		// The new size is applied through the shared layout params, and the layer's size field is
		// then refreshed from the element view.
		elementViewLayoutParams.width = newWidth;
		elementViewLayoutParams.height = newHeight;
		elementView.setLayoutParams(elementViewLayoutParams);
		updateSizeReferenceFromElementView();



	}
	///endregion Update Element View

	///region Erase Background
	protected void showEraseImageBackgroundDialog() {
		// Opens the background eraser on the current bitmap; the erased result replaces bitmap and
		// the displayed image, and the layer size is left unchanged.
		if (bitmap != null) {
			BackgroundEraserFragment backgroundEraserFragment = BackgroundEraserFragment.newInstance(bitmap, new BackgroundEraserFragment.BackgroundEraserFragmentListener() {

				@Override
				public void onImageErased(Bitmap newBitmap) {
					FbbUtils.log("onImageErased : " + newBitmap);
					bitmap = newBitmap;
					elementView.setImageBitmap(newBitmap);
				}

				@Override
				public void onBackgroundEraserFragmentCancelled() {
					FbbUtils.log("onBackgroundEraserFragmentCancelled");
				}
			});
			backgroundEraserFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);

			backgroundEraserFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_erase_image");
		}

	}
	///endregion Erase Background


	///region Update GUI
	@Override
	protected void initialize() {
		// The base initialization runs first, then the element view is created before parsing,
		// because the parse methods call setSelectedColorFilter, which needs the ImageView.
		super.initialize();
		initializeElementView();
		// Process saved instance or template
		try {
			// Saved instance state takes priority over the template; a JSON error is printed and
			// the layer continues with its defaults.
			if (savedInstanceStateConfiguration != null) {
				parseSavedInstanceStateConfiguration();
			} else {
				parseTemplateConfiguration();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A bitmap passed to a constructor is shown directly, so the file is only loaded when none
		// was given.
		if (bitmap == null) {
			this.updateElementViewUi();
		}
	}

	/**
	 * Placeholder icon shown while the layer has neither bitmap nor path; it is removed once a
	 * thumbnail loads.
	 */
	ImageView imgIconWhenNoItemSelected = null;
	@Override
	protected void initializeElementView() {
		// FIT_XY stretches the bitmap to the view's layout size, so the layout params alone decide
		// the shape shown on screen.
		elementView = new ImageView(context);
		elementView.setScaleType(ImageView.ScaleType.FIT_XY);
		elementView.setAdjustViewBounds(false);
		addImageIconIfNoImageIsSelected();
		// New element views start at the shared 150 dp default, which later lets updateThumbnail
		// tell an untouched view from one already sized.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ImageLayer.DEFAULT_SIZE.width, ImageLayer.DEFAULT_SIZE.height);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
		layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
		layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
		layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
		this.elementViewLayoutParams = layoutParams;
		elementView.setLayoutParams(this.elementViewLayoutParams);
		// A bitmap passed in is shown at once, with no asynchronous load.
		if (bitmap != null) {
			elementView.setImageBitmap(bitmap);
		}
		rootView.addView(elementView);

	}

	/**
	 * Adds the centred placeholder only when there is no bitmap and no path; a template whose
	 * className differs from ImageLayer gets no icon. If reading className fails, the error is
	 * printed and the icon is still added.
	 */
	protected void addImageIconIfNoImageIsSelected() {
		if (bitmap != null || !TextUtils.isEmpty(filePath)) {
			return;
		}

		if (templateConfiguration != null) {
			try {
				String layerClassName = templateConfiguration.getString("className");
				if (!layerClassName.equals("ImageLayer")) {
					return;
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The null check keeps repeated calls from stacking several placeholder icons.
		if (imgIconWhenNoItemSelected == null) {
			log("addImageIconIfNoImageIsSelected");
			imgIconWhenNoItemSelected = new ImageView(context);
			imgIconWhenNoItemSelected.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgIconWhenNoItemSelected.setImageResource(R.drawable.bg_image_black_small);
			FrameLayout.LayoutParams layoutParamsForIcon = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsForIcon.gravity = Gravity.CENTER;
			imgIconWhenNoItemSelected.setLayoutParams(layoutParamsForIcon);
			rootView.addView(imgIconWhenNoItemSelected);
		}
	}

	/**
	 * Removes the placeholder and clears the field so a later add can create a new one.
	 */
	protected void removeImageIconIfNoImageIsSelected() {
		if (imgIconWhenNoItemSelected != null) {
			rootView.removeView(imgIconWhenNoItemSelected);
			imgIconWhenNoItemSelected = null;
		}
	}

	/**
	 * Scales the bitmap to fit the editor's maximum element size, or half of it for ClipArtLayer,
	 * and applies that size to the element view's layout params.
	 */
	protected void setElementViewSizeBasedOnBitmap(Bitmap bitmap) {
		int oldElementViewWidth = elementView.getWidth();
		int oldElementViewHeight = elementView.getHeight();
		int newWidth = oldElementViewWidth;
		int newHeight = oldElementViewHeight;

		Size scaledSize;
		// Clip art gets half the room, so such images start smaller than plain images.
		if (this instanceof ClipArtLayer) {
			// Clip arts reflect renditions...those small thumbnails options should not occupy too much space...
			scaledSize = FileIconLoader.getScaledSizeForBitmap(bitmap, Size.asHalf(getMaxElementViewSizeInDp()));
		}
		else {
			scaledSize = FileIconLoader.getScaledSizeForBitmap(bitmap, getMaxElementViewSizeInDp());
		}
		newWidth = scaledSize.getWidth();
		newHeight = scaledSize.getHeight();

		log("editor size : " + editor.getSize());
		log("getMaxElementViewSizeInDp: " + getMaxElementViewSizeInDp());

		log("setElementViewSizeBasedOnBitmap: " + newWidth + ", " + newHeight);

		// Only the layout params change here; the layer's size field is not refreshed in this
		// method.
		elementViewLayoutParams.width = newWidth;
		elementViewLayoutParams.height = newHeight;
		elementView.setLayoutParams(elementViewLayoutParams);
	}

	/**
	 * Loads the temporary crop file in the background and makes it the working bitmap. The effect
	 * is reapplied only when isFromInnerCrop is true and an effect was chosen; the view is resized
	 * when auto-resize is on.
	 */
	public void updateThumbnailBasedOnCroppedImageFile(boolean isFromInnerCrop) {

		FileIconLoader fileIconLoader = new FileIconLoader(context, getTempFileTargetForCroppedImage(getParentActivity()), new FileIconLoader.OnFileIconLoaderListener() {
			@Override
			public void onFileIconLoadingComplete(Bitmap newBitmap) {
				log("updateThumbnailBasedOnCroppedImageFile : new bitmap : " + Size.from(newBitmap));
				// bitmap is set before the effect is applied, and applyEffectOfImageToBitmap
				// recycles the loaded bitmap once the filtered copy replaces it.
				bitmap = newBitmap;

				// If the effect was selected, apply it
				if (selectedEffectOfImageType != null && isFromInnerCrop) {
					applyEffectOfImageToBitmap(newBitmap);
				}
				// Otherwise show the plain bitmap
				else {
					elementView.setImageBitmap(newBitmap);
				}



				// Runs after bitmap has its final value, so the fitted size is computed from the
				// filtered or plain result actually shown.
				if (shallAutoResizeOnCropAndUpdateThumbnail) {
					updateElementViewSizeInAccordanceWithNewBitmap();
				}
			}

			@Override
			public void onFileIconLoadingError() {
				log("onFileIconLoadingError in updateThumbnailBasedOnCroppedImageFile : " + filePath);
			}
		}, true, getDefaultBitmapSize());
		fileIconLoader.executeOnPreferredExecutor();
	}

	/**
	 * Decodes filePath in the background and shows the result; an empty path does nothing, and a
	 * load error clears the image.
	 */
	protected void updateThumbnail() {

		if (!TextUtils.isEmpty(filePath)) {

			log("updateThumbnail in ImageLayer : " + filePath);
			// The listener variant also lets the loader ask whether to apply EXIF rotation while
			// decoding.
			FileIconLoader fileIconLoader = new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderWithExifRotateListener() {

				@Override
				public boolean shallDoExifRotate() {
					// Exif rotation only while the view still has the default size
					if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
						return true;
					}
					return false;
				}

				@Override
				public void onFileIconLoadingComplete(Bitmap bitmap) {
					// If the benchmark size is set we make sure the bitmap fits the size on screen
					if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
						// Only a view still at the shared default size is resized to the bitmap,
						// so restored or user-set sizes survive a reload.
						setElementViewSizeBasedOnBitmap(bitmap);
					}
					// Qualified with ImageLayer.this because the callback parameter shadows the
					// field.
					ImageLayer.this.bitmap = bitmap;
					removeImageIconIfNoImageIsSelected();
					elementView.setImageBitmap(bitmap);
				}

				@Override
				public void onFileIconLoadingError() {
					// A failed load leaves an empty view, and the bitmap field keeps whatever
					// value it had.
					elementView.setImageBitmap(null);
					log("onFileIconLoadingError in ImageLayer : " + filePath);

				}
			}, true, getDefaultBitmapSize());
			fileIconLoader.executeOnPreferredExecutor();
		}
	}
	///endregion Update GUI

	///region size
	@Override
	@CallSuper
	protected void updateSizeReferenceFromElementView() {
		// Reads the view's laid-out width and height, which Android updates on the next layout
		// pass after the layout params change.
		this.size = new Size(elementView.getWidth(), elementView.getHeight());
	}
	@Override
	public void updateElementViewUi() {
		// The thumbnail load is asynchronous, so the size read right after it comes from the
		// view's current layout and not from the image being loaded.
		super.updateElementViewUi();
		updateThumbnail();
		updateSizeReferenceFromElementView();
	}
	// endregion size

	///region Serialize Deserialize
	@Override
	protected JSONObject toTemplateJsonObject() throws JSONException {
		// Templates and saved state use the same JSON from toJsonObject.
		return this.toJsonObject();
	}

	// returns elements that should be stored in the draft
	@Override
	protected JSONObject toDraftJsonObject() {
		// Returns null when anything fails, including writing the PNG.
		JSONObject result = null;
		try {
			// The bitmap is stored in the draft directory under the layer's draft file name;
			// parseSavedInstanceStateConfiguration looks for the same name to reload it.
			File savedBitmapFile = new File(this.editor.getDraftDirectory(), getDraftPayloadFilename());
			// With no bitmap, or a recycled one, no PNG is written, but the JSON is still
			// produced.
			if (bitmap != null && !bitmap.isRecycled()) {
				FbbUtils.saveBitmapToFile(savedBitmapFile, bitmap, Bitmap.CompressFormat.PNG, 100);
			}

			// The JSON keeps filePath as it is; parseSavedInstanceStateConfiguration replaces it
			// with the saved PNG when that file exists.
			result = toJsonObject();
		} catch (Exception e) {
			log("Failed to toDraftJsonObject : " + e);
			e.printStackTrace();
		}
		return result;
	}

	@Override
	@CallSuper
	protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
		boolean result = false;
		// Runs only when the base parse succeeded; the path is resolved first so that the later
		// updateElementViewUi loads the right file.
		if (super.parseSavedInstanceStateConfiguration() == true) {
			JSONObject myInstanceStateJSON = this.savedInstanceStateConfiguration;
			// Path order: the saved filePath, then the PNG saved for the base draft when it
			// exists, then, when editing an exported sticker, that sticker's getOriginalImageFile.
			if (myInstanceStateJSON.has("filePath")) {
				this.filePath = myInstanceStateJSON.getString("filePath");
			}

			// See if file should be read from saved file instead
			if (this.editor.hasBaseDraftTemplate()) {
				// Draft PNGs are looked up in the directory of baseDraftTemplateId under the same
				// file name that toDraftJsonObject uses.
				File savedBitmapFile = new File(this.editor.getDraftDirectoryFor(this.editor.baseDraftTemplateId), getDraftPayloadFilename());
				if (savedBitmapFile.exists()) {
					this.filePath = savedBitmapFile.getAbsolutePath();
				}
				else {
					// This is a sticker item to edit and no saved bitmap was found
					// We therefore use the original image of the exported sticker
					if (editor.getStickerItemIdToEdit() != 0) {
						// A sticker id of 0 means no sticker is being edited; when the manager
						// finds no image for the id, the path from JSON stays.
						ExportedEditorImage exportedEditorImage = ExportedEditorImagesManager.getInstance(getParentActivity()).getExportedEditorImageFromId(editor.getStickerItemIdToEdit());
						if (exportedEditorImage != null) {
							this.filePath = exportedEditorImage.getOriginalImageFile().getAbsolutePath();
						}

					}
				}
			}

			// In case this was a sticker from an instant template that is being edited, we do not want to auto resize
			if (myInstanceStateJSON.optBoolean("isFromInstantTemplate", false)) {
				// Instant-template layers keep their stored size across crops and thumbnail
				// updates.
				shallAutoResizeOnCropAndUpdateThumbnail = false;
			}


			// These locals shadow the fields and start at the neutral value 0, so any key missing
			// from the JSON counts as no change.
			int selectedColorFilterBrightness = 0;
			int selectedColorFilterContrast = 0;
			int selectedColorFilterSaturation = 0;
			int selectedColorFilterHue = 0;
			// Any read error ends the restore quietly: values read before it are kept and the rest
			// stay 0.
			try {
				// Restore colorFilter settings
				if (myInstanceStateJSON.has("colorFilterBrightness"))
					selectedColorFilterBrightness = myInstanceStateJSON.getInt("colorFilterBrightness");
				if (myInstanceStateJSON.has("colorFilterContrast"))
					selectedColorFilterContrast = myInstanceStateJSON.getInt("colorFilterContrast");
				if (myInstanceStateJSON.has("colorFilterSaturation"))
					selectedColorFilterSaturation = myInstanceStateJSON.getInt("colorFilterSaturation");
				if (myInstanceStateJSON.has("colorFilterHue"))
					selectedColorFilterHue = myInstanceStateJSON.getInt("colorFilterHue");
			} catch (Exception e) {

			}

			// Applies the filter to the element view at once, which is why initialize creates the
			// view before parsing.
			setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);

			// Read as a nested JSON object through Size.from.
			if (myInstanceStateJSON.has("imageOriginalSize")) {
				Size imgSize = Size.from(myInstanceStateJSON.getJSONObject("imageOriginalSize"));
				this.imageOriginalSize = imgSize;
			}

			result = true;
		}
		return result;

	}

	@Override
	protected boolean parseTemplateConfiguration() throws JSONException {
		boolean result = false;
		// Template counterpart of the saved-state parse: it restores filePath, the
		// instant-template flag, the filter values and the image size, with no draft-file lookup.
		if (super.parseTemplateConfiguration() == true) {
			JSONObject myTemplateConfiguration = this.templateConfiguration;

			String layerClassName = myTemplateConfiguration.getString("className");
			// filePath is taken from the template only when className is not ImageLayer, or later
			// when the template is an instant template.
			if (!layerClassName.equals("ImageLayer") && myTemplateConfiguration.has("filePath")) {
				this.filePath = myTemplateConfiguration.getString("filePath");
			}

			// In case this was a sticker from an instant template that is being edited, we do not want to auto resize
			if (myTemplateConfiguration.optBoolean("isFromInstantTemplate", false)) {
				shallAutoResizeOnCropAndUpdateThumbnail = false;

				if (myTemplateConfiguration.has("filePath")) {
					this.filePath = myTemplateConfiguration.getString("filePath");
				}
			}
			// Same shadowing locals and 0 defaults as in the saved-state parse; a read error keeps
			// the values read so far.
			int selectedColorFilterBrightness = 0;
			int selectedColorFilterContrast = 0;
			int selectedColorFilterSaturation = 0;
			int selectedColorFilterHue = 0;
			try {
				// Restore colorFilter settings
				if (myTemplateConfiguration.has("colorFilterBrightness"))
					selectedColorFilterBrightness = myTemplateConfiguration.getInt("colorFilterBrightness");
				if (myTemplateConfiguration.has("colorFilterContrast"))
					selectedColorFilterContrast = myTemplateConfiguration.getInt("colorFilterContrast");
				if (myTemplateConfiguration.has("colorFilterSaturation"))
					selectedColorFilterSaturation = myTemplateConfiguration.getInt("colorFilterSaturation");
				if (myTemplateConfiguration.has("colorFilterHue"))
					selectedColorFilterHue = myTemplateConfiguration.getInt("colorFilterHue");
			} catch (Exception e) {

			}

			// Applies the restored filter to the element view right away.
			setSelectedColorFilter(selectedColorFilterBrightness, selectedColorFilterContrast, selectedColorFilterSaturation, selectedColorFilterHue);

			if (myTemplateConfiguration.has("imageOriginalSize")) {
				Size imgSize = Size.from(myTemplateConfiguration.getJSONObject("imageOriginalSize"));
				this.imageOriginalSize = imgSize;
			}

			result = true;
		}
		return result;
	}

	@Override
	protected JSONObject toJsonObject() throws JSONException {
		// The base JSON is extended with the keys the two parse methods read back: filePath,
		// imageOriginalSize and the four colorFilter values.
		JSONObject jsonObject = super.toJsonObject();
		jsonObject.put("filePath", filePath);
		// The Size object is put as it is; the parse methods read this key back with getJSONObject
		// and Size.from.
		jsonObject.put("imageOriginalSize", imageOriginalSize);

		// Save colorFilter settings
		jsonObject.put("colorFilterBrightness", selectedColorFilterBrightness);
		jsonObject.put("colorFilterContrast", selectedColorFilterContrast);
		jsonObject.put("colorFilterHue", selectedColorFilterHue);
		jsonObject.put("colorFilterSaturation", selectedColorFilterSaturation);

		// The effect key is written only when an effect has been chosen; the parse methods shown
		// here do not read it.
		if (selectedEffectOfImageType != null) {
			jsonObject.put("effectOfImageType", selectedEffectOfImageType);
		}

		return jsonObject;
	}

	///endregion Serialize Deserialize

	///region Tutorial
	@Override
	public void showTutorialsIfNecessary() {

	}
	///endregion Tutorial
}
