/*
 * Places one editable element on the editor canvas and keeps its look, position and saved state in
 * step. A subclass supplies the element view; it is wrapped in a FrameLayout root whose left and
 * top margins are the layer's position and whose rotation turns the whole layer. The constructor
 * only stores references, so initialize() must run before use: it builds the root view with its
 * drag listener, then the button panel and the option popups (opacity, rotation, border,
 * background, position). The sliders in those popups write the selected* fields and push them to
 * the views, and updateBackgroundAndBorder merges background, pattern, gradient and border into
 * one drawable. State round-trips through JSON, since toJsonObject writes the keys that the
 * template, saved-state and preset parsers read back.
 */
package com.alvolor.image_editor.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.fragments.ChooseShapeOfLayerFragment;
import com.alvolor.image_editor.fragments.CreateGradientFragment;
import com.alvolor.image_editor.fragments.SelectPatternFragment;
import com.alvolor.image_editor.layer_animations.LayerAnimation;
import com.alvolor.image_editor.models.PatternItem;
import com.alvolor.image_editor.models.ShapeOfLayerType;
import com.alvolor.image_editor.utils.GradientDrawableV2;
import com.alvolor.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.shapes.ArcViewV2;
import com.github.florent37.shapeofview.shapes.CircleViewV2;
import com.github.florent37.shapeofview.shapes.DiagonalViewV2;
import com.github.florent37.shapeofview.shapes.PolygonViewV2;
import com.github.florent37.shapeofview.shapes.StarViewV2;
import com.michael.easydialog.EasyDialog;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * All Layer objects have 1 element view inside which contains the content of layer.
 *   For eg, in ImageLayer, the elementView will be an ImageView
 *            in TextLayer, this view will be a TextView etc.
 *
 * This is enclosed inside a RootView, the positioning of layer is handled here by setting
 *   the margins of the root view. The rotation field in this root view is also used to
 *   rotate the whole layer.
 *
 * The size of this root view is the same as the element view
 */
public abstract class Layer implements FbbLogger {
	/**
	 * Also the value showBackgroundColorChooserDialog compares against to decide whether the color
	 * picker gets a different starting color.
	 */
	protected static final int DEFAULT_BACKGROUND_COLOR = 0x00591818; /* Amounts to 'transparent' */
	/**
	 * Pixel size of the rotate and resize inline buttons. It is static, so every constructor call
	 * rewrites the one value that all layers share, using 30dp converted for the current context.
	 */
	protected static int DEFAULT_SIZE_OF_INLINE_BUTTON;
	/**
	 * Shared by all layers: setSelectedBorderColor updates it, and each new layer's
	 * selectedBorderColor is initialised from its value at construction time, so a fresh layer
	 * starts with the border color last picked on any layer.
	 */
	public static int LATEST_BORDER_COLOR = Color.BLACK;
	/**
	 * Random value from generateNewId, replaced by the saved or template id when a configuration
	 * is parsed; equals compares layers by this value alone.
	 */
	protected int id;
	/**
	 * When true, doMovePositionTo skips its clamp to maxPosition; setPosition still raises
	 * negative margins to zero, so the layer can pass only the right and bottom edges.
	 */
	protected boolean canGoOutsideEditor = false;
	/**
	 * Read by the root touch listener: when false the listener still consumes every event, but it
	 * neither moves the layer nor reports clicks.
	 */
	boolean isSelectable = true;

	/* The editor that hosts this layer */
	Editor editor;
	/**
	 * Written into the JSON by toJsonObject and toStyleJsonObject and shown by toString.
	 */
	protected LayerType layerType;

	/**
	 * File name inside FbbFileSystem.BACKGROUND_PATTERNS. A non-empty value makes
	 * updateBackgroundAndBorder tile that image, unless a gradient is set, because the gradient is
	 * checked first.
	 */
	protected String selectedBackgroundPattern = null;

	/* Maximum position of the layer */
	Point maxPosition = null;
	/**
	 * Degrees applied to rootView, so the inline buttons turn along with the content. The rotation
	 * slider shows it shifted by 180, so 0 degrees is progress 180.
	 */
	float selectedRotation = 0;

	/* A list of items as seen on the popup to show the common options */
	protected LinearLayout llLayerCommonOptionsDialogView = null;
	protected SeekBar sbOpacity = null;
	/**
	 * Alpha of the element view, from 0 to 1. The slider holds it multiplied by 100, so 0.4 is
	 * progress 40.
	 */
	protected float selectedOpacity = 1.0f;

	/* Layout parameters of the element view */
	protected FrameLayout.LayoutParams elementViewLayoutParams;

	/* The options selected by the user in the RotationOptions popup */
	protected SeekBar sbRotation = null;
	protected SeekBar sbRotationX = null;
	/**
	 * Tilt in degrees around the horizontal axis, applied to the element view rather than to the
	 * root; the slider keeps it in -180..180.
	 */
	protected int selectedRotationX = 0;
	protected SeekBar sbRotationY = null;
	/**
	 * Tilt around the vertical axis, with the same range and slider mapping as the X tilt.
	 */
	protected int selectedRotationY = 0;
	/**
	 * 'Size' refers to original size of the element view.
	 * Changes to these variables should always be made with the purpose of initializing
	 *    sizes of element view or when element view is re-sized.
	 */

	protected Size maxElementViewSizeInDp;
	protected Size minElementViewSizeInDp;
	/**
	 * Last known element view size in pixels. Drag clamping, the full width and height actions and
	 * serialization all read it; subclasses refresh it in updateSizeReferenceFromElementView.
	 */
	protected Size size;
	/* The options selected by the user in the BackgroundOptions popup */
	protected int selectedBackgroundColor = DEFAULT_BACKGROUND_COLOR;
	/**
	 * Highest-priority background: while it is non-null, it is drawn instead of the pattern or the
	 * solid color.
	 */
	protected GradientDrawableV2 selectedBackgroundGradient = null;
	/* The options selected by the user in the BorderOptions popup */
	protected LinearLayout llLayerBorderOptionsDialogView = null;
	protected SeekBar sbBorderWidth = null;
	/**
	 * Stroke width in pixels, also used as the element view's padding on every side; at 0 no
	 * stroke drawable is built.
	 */
	protected int selectedBorderWidth = 0;
	protected SeekBar sbBorderCornerRadius = null;
	/**
	 * Corner radius in pixels. It shows only when the border width is non-zero, because every path
	 * without a stroke ignores it.
	 */
	protected int selectedBorderCornerRadius = 0;
	protected int selectedBorderColor = LATEST_BORDER_COLOR;
	/*
	 * Header button panel views that are present on all Layers
	 * The button panel is shown when the layer is selected
	 */
	protected View llLayerButtonPanel;
	protected LinearLayout llLayerButtonPanelControls;
	/**
	 * Row of popup buttons, inflated once and appended to the common options dialog. Its child at
	 * index 1 receives the rotation, position, duplicate and delete buttons, in that order.
	 */
	protected LinearLayout llLayerCommonOptionPopupControls;
	protected LinearLayout llLayerBackgroundOptionsDialogView = null;
	protected LinearLayout llLayerRotationOptionsDialogView = null;
	protected LinearLayout llLayerPositionOptionsDialogView = null;
	View imgButtonPanelDeleteButton;
	protected View llDuplicateLayerButton;
	protected View imgCommonOptionsPopupControlsDuplicateButton;
	protected View imgCommonOptionsPopupControlsDeleteButton;
	protected ImageView imgInlineCommonOptionsButton;
	protected ImageView imgInlineResizeButton;
	protected ImageView imgInlineRotateButton;
	/* List of popups shown by this layer */
	EasyDialog commonOptionsPopup;
	EasyDialog backgroundOptionsPopup;
	EasyDialog borderOptionsPopup;
	EasyDialog rotationOptionsPopup;
	EasyDialog positionOptionsPopup;
	protected View imgButtonPanelCommonOptionsButton;
	protected View imgButtonPanelBackgroundOptionsButton;
	protected View imgButtonPanelBorderOptionsButton;
	protected View imgButtonPanelRotationOptionsButton;
	protected View imgButtonPanelPositionOptionsButton;
	/**
	 * True while a move arrow is held. Both ACTION_UP and the dismissal of the position popup
	 * check it before they remove the repeating callback.
	 */
	boolean isLongClickRunnableOngoing = false;
	/**
	 * Drag and tap listener, built once in initializeRootView and attached to rootView only while
	 * the layer is selected.
	 */
	View.OnTouchListener rootViewOnTouchListener;
	FrameLayout rootView;
	/**
	 * The margins on these params are the layer position; getPosition and setPosition read and
	 * write them directly.
	 */
	FrameLayout.LayoutParams rootViewLayoutParams;
	SimpleLayerCallbacks simpleLayerCallbacks;
	protected Context context;
	View llLayerCommonOptionRotationX;
	View llLayerCommonOptionRotationY;
	View llLayerCommonOptionUseFullWidthOrHeight;
	public ShapeOfLayerType selectedShapeOfLayerType = null;
	/**
	 * Wrapper that clips the element view to a shape. When it is non-null it sits at index 0 of
	 * rootView and holds the element view as its child.
	 */
	ShapeOfViewV2 shapeOfViewInstance;
	protected String selectedShapeOfView = null;
	LayerAnimation selectedAnimation = null;
	/**
	 * -1 means the value is not yet resolved. getDefaultMarginOfElementViewInPx turns it into 0 on
	 * first read, unless a subclass has stored a different value first.
	 */
	protected int defaultMarginOfElementViewInPx = -1;
	protected int animationIndex; /* Default value : 1000 */
	protected int animationTimingMode;
	/**
	 * Set only by the five-argument constructor and read later by parseTemplateConfiguration; the
	 * delayed shape runnable reads it again when it runs.
	 */
	protected JSONObject templateConfiguration;
	protected JSONObject savedInstanceStateConfiguration;
	View imgButtonPanelShapeOfLayerButton;
	View imgButtonPanelAnimationSettingsButton;
	/**
	 * Last configuration accepted by setCurrentPreset; a null configuration leaves it unchanged.
	 */
	protected JSONObject selectedPreset;
	/**
	 * Stores references and defaults only; no view exists until initialize runs. generateNewId
	 * looks ids up through the editor, so the editor field has to be assigned before that call, as
	 * it is here.
	 */
	public Layer(Editor editor, LayerType layerType, SimpleLayerCallbacks simpleLayerCallbacks) {
		this.editor = editor;
		generateNewId();
		this.context = editor.getContext();
		this.layerType = layerType;
		this.simpleLayerCallbacks = simpleLayerCallbacks;
		this.canGoOutsideEditor = false;
		this.animationIndex = 1000;
		this.animationTimingMode = 0;
		DEFAULT_SIZE_OF_INLINE_BUTTON = FbbUtils.convertDpToPixels(context, 30);
	}

	/**
	 * Draws an id from FbbUtils.getRandomNumber(100, 10000). If a layer with that id already
	 * exists, a second draw replaces it, and the second value is kept without another lookup.
	 */
	public void generateNewId() {
		this.id = FbbUtils.getRandomNumber(100, 10000);
		if(editor.getLayerById(id) != null) {
			this.id = FbbUtils.getRandomNumber(100, 10000);
		}
	}

	/**
	 * Used when restoring a layer. The two configurations are only stored here; the parse methods
	 * apply them later.
	 */
	public Layer(Editor editor, LayerType layerType, JSONObject templateConfiguration, JSONObject savedInstanceStateConfig, SimpleLayerCallbacks simpleLayerCallbacks) {
		this(editor, layerType, simpleLayerCallbacks);
		this.templateConfiguration = templateConfiguration;
		this.savedInstanceStateConfiguration = savedInstanceStateConfig;
	}

	/**
	 * Subclasses must call through. The root view is built first because the inline controls and
	 * the shape wrappers are later added to rootView.
	 */
	@CallSuper
	protected void initialize() {
		initializeRootView();
		initializeButtonPanelControls();
	}

	public boolean isSelectable() {
		return isSelectable;
	}

	public void setIsSelectable(boolean newValue) {
		this.isSelectable = newValue;
	}
	/**
	 * Initialize the rootView of layer and its onTouch listeners
	 */
	@CallSuper
	protected void initializeRootView() {
		/* Initialize root view */
		rootView = new FrameLayout(context);
		// WRAP_CONTENT lets the root take the element view's size; moving the layer only ever
		// changes the margins.
		rootViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(rootViewLayoutParams);
		// Children are clipped to the root's bounds, so nothing drawn by the element view or a
		// shape wrapper spills past the layer frame.
		rootView.setClipChildren(true);
		rootView.setClipToPadding(true);
		// Moves and taps a selected layer. On DOWN it records the starting margins and the raw
		// touch point, on MOVE it shifts the layer by the finger's raw offset, and on UP a press
		// shorter than 200 ms counts as a click.
		rootViewOnTouchListener = new View.OnTouchListener() {
			private float initialTouchX;
			private float initialTouchY;
			private int initialX;
			private int initialY;
			// Wall-clock time of the last DOWN, or -1 before any touch.
			long lastTouchDown = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A layer that is not selectable falls through to return true, so the event is
				// consumed and nothing moves.
				if (isSelectable) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Raw screen coordinates are used so the finger offset does not change as
						// the root itself moves under the finger.
						initialX = rootViewLayoutParams.leftMargin;
						initialY = rootViewLayoutParams.topMargin;

						updateSizeReferenceFromElementView(); /* To avoid size mismatch when editor mode changes. */
						// Recomputed on each gesture, so the drag clamp uses the size that was
						// just refreshed.
						updateMaxPosition();

						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						lastTouchDown = new Date().getTime();
						return true;
					case MotionEvent.ACTION_UP:
						// Example: DOWN at 1000 ms and UP at 1150 ms gives 150, which is reported
						// as a click. A 300 ms press instead moves the floating button panel to
						// the layer's new place.
						long clickDuration = new Date().getTime() - lastTouchDown;
						if( clickDuration < 200 ) {
							simpleLayerCallbacks.onClick(Layer.this);
						} else {
							editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						// Example: DOWN at raw (500, 800) with margins (120, 60), then MOVE to
						// (530, 790), gives (150, 50) before doMovePositionTo clamps it.
						int newX = initialX + (int) (event.getRawX() - initialTouchX);
						int newY = initialY + (int) (event.getRawY() - initialTouchY);

						doMovePositionTo(newX, newY);
						return true;
					default:
						return false;
					}
				}
				return true;
			}
		};

		// Fires only while the touch listener is not attached, which means the layer is not
		// selected. While the layer is selected, the touch listener consumes the events and
		// reports short taps itself.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				simpleLayerCallbacks.onClick(Layer.this);
			}
		});
	}

	/**
	 * Largest margins that keep the layer inside the editor's padded area. Example: editor width
	 * 1080, layer width 400, padding 20 and margin 0 give 1080 - 400 - 40 - 0 = 640. When the
	 * layer is larger than the area the result is negative.
	 */
	protected void updateMaxPosition() {
		maxPosition = new Point(
				editor.getSize().getWidth() - getSize().getWidth() - editor.getLayerContainerPaddingInPx() * 2 - getDefaultMarginOfElementViewInPx() * 2,
				editor.getSize().getHeight() - getSize().getHeight() - editor.getLayerContainerPaddingInPx() * 2 - getDefaultMarginOfElementViewInPx() * 2);
	}

	/**
	 * Computes maxPosition on first use. Each axis is clamped to 0..maxPosition with the upper
	 * check first, so a negative maximum produces that negative value, which setPosition then
	 * raises to 0.
	 */
	protected void doMovePositionTo(int newLeftMargin, int newTopMargin) {
		if (maxPosition == null) updateMaxPosition();

		if (canGoOutsideEditor) {
			setPosition(new Point(newLeftMargin, newTopMargin));
		} else {
			if (newLeftMargin > maxPosition.x) {
				newLeftMargin = maxPosition.x;
			} else if (newLeftMargin < 0) {
				newLeftMargin = 0;
			}

			if (newTopMargin > maxPosition.y) {
				newTopMargin = maxPosition.y;
			} else if (newTopMargin < 0) {
				newTopMargin = 0;
			}
			setPosition(new Point(newLeftMargin, newTopMargin));
		}
	}
	public FbbAppCompatActivity getParentActivity() {
		return editor.getParentActivity();
	}
	/**
	 * Deselects first so the inline buttons, the panel and the touch listener go away. It then
	 * removes the click listener, zeroes the element view's margins so it sits flush in the root,
	 * and turns off clicks on both views. The isSelectable flag itself is not changed here.
	 */
	protected void setAsNonSelectable() {
		if (isSelected) {
			setSelected(false);
		}
		rootView.setOnClickListener(null);
		final View elementView = getElementView();

		elementViewLayoutParams.leftMargin = 0;
		elementViewLayoutParams.topMargin = 0;
		elementViewLayoutParams.rightMargin = 0;
		elementViewLayoutParams.bottomMargin = 0;
		elementView.setLayoutParams(elementViewLayoutParams);
		rootView.setClickable(false);
		elementView.setClickable(false);
	}

	/**
	 * Returns a new Point, so callers may change it before passing it to setPosition, as the full
	 * width and full height actions do.
	 */
	@CallSuper
	public Point getPosition() {
		return new Point(rootViewLayoutParams.leftMargin, rootViewLayoutParams.topMargin);
	}
	/**
	 * Screen coordinates of the visible part of the element view, used to decide which side a
	 * popup opens on.
	 */
	@CallSuper
	Rect getRectPositionOnScreen() {
		Rect rectf = new Rect();
		getElementView().getGlobalVisibleRect(rectf);
		return rectf;
	}
	/**
	 * Negative coordinates are raised to 0 in the caller's own Point. setLayoutParams is needed so
	 * that the changed margins trigger a new layout.
	 */
	@CallSuper
	public void setPosition(Point point) {
		if (point.x < 0) point.x = 0;
		if (point.y < 0) point.y = 0;
		rootViewLayoutParams.leftMargin = point.x;
		rootViewLayoutParams.topMargin = point.y;

		rootView.setLayoutParams(rootViewLayoutParams);
	}

	/**
	 * Called lazily from setSelected the first time. The three buttons are added to rootView after
	 * the element view, so they draw above it.
	 */
	@CallSuper
	protected void initializeInlineControls() {
		initializeInlineControls_CommonOptionsButton();
		initializeInlineControls_RotateButton();
		initializeInlineControls_ResizeButton();
	}

	/**
	 * The rotate button is kept GONE here; only the resize and common options buttons are shown.
	 */
	@CallSuper
	protected void showAllInlineButtons() {
		imgInlineRotateButton.setVisibility(View.GONE);
		imgInlineResizeButton.setVisibility(View.VISIBLE);
		imgInlineCommonOptionsButton.setVisibility(View.VISIBLE);
	}

	@CallSuper
	protected void hideAllInlineButtons() {
		imgInlineRotateButton.setVisibility(View.GONE);
		imgInlineResizeButton.setVisibility(View.GONE);
		imgInlineCommonOptionsButton.setVisibility(View.GONE);
	}

	/**
	 * Square button at the root's top-right corner that turns the whole layer in fixed steps while
	 * it is dragged.
	 */
	@CallSuper
	protected void initializeInlineControls_RotateButton() {
		/* Initialize rotate button */
		imgInlineRotateButton = new ImageView(context);
		FrameLayout.LayoutParams layoutParams_RotateButton = new FrameLayout.LayoutParams(DEFAULT_SIZE_OF_INLINE_BUTTON, DEFAULT_SIZE_OF_INLINE_BUTTON);
		layoutParams_RotateButton.gravity = Gravity.TOP | Gravity.RIGHT;
		imgInlineRotateButton.setLayoutParams(layoutParams_RotateButton);
		imgInlineRotateButton.setBackgroundResource(R.drawable.ic_rotate_black);
		rootView.addView(imgInlineRotateButton);
		imgInlineRotateButton.setOnTouchListener(new View.OnTouchListener() {
			private float lastTouchX;
			private float lastTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastTouchX = event.getRawX();
						lastTouchY = event.getRawY();
						return true;
					case MotionEvent.ACTION_UP:
						return true;
					case MotionEvent.ACTION_MOVE:

						// Each MOVE adds or subtracts 3 degrees, following the larger of the
						// horizontal and vertical movement since the last event. A change of 1
						// pixel or less on that axis leaves the angle unchanged.
						float newRotation = rootView.getRotation();
						int moveBy = 3;
						int deltaX = (int) (event.getRawX() - lastTouchX);
						int deltaY = (int) (event.getRawY() - lastTouchY);

						if (Math.abs(deltaX) > Math.abs(deltaY)) {
							if (deltaX > 1) {
								newRotation += moveBy;
							} else if (deltaX < -1) {
								newRotation -= moveBy;
							}
						} else {
							if (deltaY > 1) {
								newRotation += moveBy;
							} else if (deltaY < -1) {
								newRotation -= moveBy;
							}
						}

						log("ACTION_MOVE : " + newRotation + " => " + deltaX + "," + deltaY);


						// Normalises the angle to 0..360: a full turn in either direction resets
						// it to 0, and a negative angle has 360 added. Example: 1 degree dragged
						// left gives -2, which is stored as 358.
						if (newRotation >= 360 || newRotation <= -360) {
							newRotation = 0;
						}

						if (newRotation < 0) {
							newRotation = newRotation + 360;
						}

						rootView.setRotation(newRotation);
						// Read back from the view so that selectedRotation matches exactly what
						// was applied.
						selectedRotation = rootView.getRotation();
						// The deltas are measured per event, so the reference point moves forward
						// with each MOVE.
						lastTouchX = event.getRawX();
						lastTouchY = event.getRawY();
						return true;
					// Other actions are not consumed.
					default:

				}
				return false;
			}
		});
	}

	/**
	 * 24dp button at the top-left of the root that opens the common options popup.
	 */
	@CallSuper
	protected void initializeInlineControls_CommonOptionsButton() {
		/* Initialize common options button */
		imgInlineCommonOptionsButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_common_options_button, null, false);
		rootView.addView(imgInlineCommonOptionsButton);

		// getLayoutParams returns FrameLayout params only because the view was just added to
		// rootView; it was inflated with no parent, so addView has to come before this cast.
		FrameLayout.LayoutParams layoutParams_CommonOptionsButton = (FrameLayout.LayoutParams) imgInlineCommonOptionsButton.getLayoutParams();
		layoutParams_CommonOptionsButton.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams_CommonOptionsButton.width = FbbUtils.convertDpToPixels(context, 24);
		layoutParams_CommonOptionsButton.height = FbbUtils.convertDpToPixels(context, 24);
		layoutParams_CommonOptionsButton.leftMargin = 0;
		layoutParams_CommonOptionsButton.topMargin = 0;
		imgInlineCommonOptionsButton.setLayoutParams(layoutParams_CommonOptionsButton);

		imgInlineCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeCommonOptionsPopup();
			}
		});
	}

	/**
	 * Button at the bottom-right of the root that resizes the layer while it is dragged.
	 */
	@CallSuper
	protected void initializeInlineControls_ResizeButton() {
		/* Initialize resize button */
		imgInlineResizeButton = (ImageView) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_button, null, false);
		rootView.addView(imgInlineResizeButton);

		// As with the common options button, the layout params exist only after addView, because
		// the view was inflated with no parent.
		FrameLayout.LayoutParams layoutParams_ResizeButton = (FrameLayout.LayoutParams) imgInlineResizeButton.getLayoutParams();
		layoutParams_ResizeButton.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		layoutParams_ResizeButton.width = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeButton.rightMargin = FbbUtils.convertDpToPixels(context, 0);
		layoutParams_ResizeButton.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
		imgInlineResizeButton.setLayoutParams(layoutParams_ResizeButton);

		imgInlineResizeButton.setOnTouchListener(new View.OnTouchListener() {
			private float lastTouchX;
			private float lastTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					lastTouchX = event.getRawX();
					lastTouchY = event.getRawY();
					return true;
				}
				case MotionEvent.ACTION_MOVE: {

					// Only the axis with the larger movement is passed on. Example: a move of (+6,
					// -2) passes 6, and a move of (1, -4) passes -4.
					int deltaX = (int) (event.getRawX() - lastTouchX);
					int deltaY = (int) (event.getRawY() - lastTouchY);

					int deltaToPass = 0;
					if (Math.abs(deltaX) > Math.abs(deltaY)) {
						deltaToPass = deltaX;
					} else {
						deltaToPass = deltaY;
					}

					// The subclass decides how one signed delta changes the size. The reference
					// point then moves forward, so each delta covers one event.
					doResizeByDelta(deltaToPass);

					lastTouchX = event.getRawX();
					lastTouchY = event.getRawY();
					return true;
				}
				case MotionEvent.ACTION_UP: {
					// Only image layers move the floating panel to the layer's new place when a
					// resize drag ends.
					if(Layer.this instanceof  ImageLayer) {
						editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
					}
					return true;
				}
				default:
					return false;
				}
			}
		});
	}

	/**
	 * Single-value resize used by the inline resize button; the two-value form is left for
	 * subclasses to define.
	 */
	protected abstract void doResizeByDelta(int deltaValue);
	protected abstract void doResizeByDelta(int deltaX, int deltaY);

	/**
	 * Builds the layer's button panel hidden, then the popup control row before any method that
	 * adds to it. The common options items append that row to their dialog, and the four
	 * popup-control initialisers add their buttons to the row's child at index 1. The finished
	 * panel is added to the editor's shared button panel container.
	 */
	@CallSuper
	protected void initializeButtonPanelControls() {
		llLayerButtonPanel = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_button_panel, null);
		// Stays hidden until setSelected(true) calls showButtonPanel.
		llLayerButtonPanel.setVisibility(View.GONE);
		llLayerButtonPanelControls = (LinearLayout) llLayerButtonPanel.findViewById(R.id.llLayerButtonPanelControls);

		llLayerCommonOptionPopupControls = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_common_option_popup_controls_, null, false);
		initializeButtonPanelControls_DeleteButton();
		initializeButtonPanelControls_DuplicateButton();

		initializeButtonPanelControls_CommonOptionsButton();
		initializeButtonPanelControls_BorderOptionsButton();
		initializeButtonPanelControls_ShapeOfLayerButton();
		initializeButtonPanelControls_AnimationSettingsButton();
		initializeButtonPanelControls_BackgroundOptionItems();

		initializeCommonOptionsPopupControls_RotationOptionsButton();
		initializeCommonOptionsPopupControls_PositionOptionsButton();
		initializeCommonOptionsPopupControls_DuplicateButton();
		initializeCommonOptionsPopupControls_DeleteButton();

		editor.buttonPanel.addView(llLayerButtonPanel);
	}
	/**
	 * Quarter-width button in the popup control row. It closes the common options popup before it
	 * reports the deletion to the callbacks.
	 */
	@CallSuper
	protected void initializeCommonOptionsPopupControls_DeleteButton() {
		imgCommonOptionsPopupControlsDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button_inside_popup, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
		imgCommonOptionsPopupControlsDeleteButton.setLayoutParams(layoutParams);
		LinearLayout llApplyChangesToAllLayersOnThisPageButton = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
		llApplyChangesToAllLayersOnThisPageButton.addView(imgCommonOptionsPopupControlsDeleteButton);

		imgCommonOptionsPopupControlsDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideChangeCommonOptionsPopupIfVisible();
				simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
			}
		});
	}

	@CallSuper
	protected void initializeCommonOptionsPopupControls_DuplicateButton() {
		imgCommonOptionsPopupControlsDuplicateButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button_inside_popup, null);
		// Created GONE, so it takes no space in the row unless a subclass makes it visible.
		imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
		layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
		imgCommonOptionsPopupControlsDuplicateButton.setLayoutParams(layoutParams);
		LinearLayout llApplyChangesToAllLayersOnThisPageButton = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
		llApplyChangesToAllLayersOnThisPageButton.addView(imgCommonOptionsPopupControlsDuplicateButton);

		imgCommonOptionsPopupControlsDuplicateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideChangeCommonOptionsPopupIfVisible();
				simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
			}
		});
	}

	/* CommonOptions popup related methods */
	public static void showBackgroundPatternChooserDialog(final Layer layer) {
		// Preselects the current pattern when one is set; an empty or null name passes null
		// instead. Only the chosen file's name is stored, and setSelectedBackgroundPattern clears
		// any gradient.
		PatternItem toPass = null;
		if (!TextUtils.isEmpty(layer.selectedBackgroundPattern)) {
			toPass = PatternItem.fromFileName(layer.context, layer.selectedBackgroundPattern);
		}
		SelectPatternFragment selectPatternFragment = SelectPatternFragment.newInstance(toPass, new SelectPatternFragment.SelectPatternFragmentListener() {
			@Override
			public void onPatternSelected(PatternItem patternItem) {
				layer.setSelectedBackgroundPattern(patternItem.getOriginalImageFile().getName());
			}

			@Override
			public void onPatternCancelled() {
			}
		});
		selectPatternFragment.show(layer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
	}

	/**
	 * Clears the gradient, because a gradient would otherwise take priority over the pattern in
	 * updateBackgroundAndBorder. The solid color is kept for when the pattern is cleared again.
	 */
	protected void setSelectedBackgroundPattern(String patternName) {
		selectedBackgroundPattern = patternName;
		selectedBackgroundGradient = null;
		updateBackgroundAndBorder();
	}

	@CallSuper
	protected void initializeButtonPanelControls_CommonOptionsButton() {
		// Resets the opacity to fully opaque whenever the button is built.
		selectedOpacity = 1.0f;
		imgButtonPanelCommonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_common_options_button, null);
		llLayerButtonPanelControls.addView(imgButtonPanelCommonOptionsButton);

		imgButtonPanelCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				log("imgButtonPanelOpacityButtonClicked : " + Layer.this);
				showChangeCommonOptionsPopup();
			}
		});

		initializeButtonPanelControls_CommonOptionItems();
	}

	@CallSuper
	protected void initializeButtonPanelControls_CommonOptionItems() {
		// Items are added to the common options dialog in this order: opacity, bring to front and
		// send to back, full width and full height, then the popup control row.
		llLayerCommonOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_options, null);
		initializeButtonPanelControls_CommonOptionItem_Opacity();
		initializeButtonPanelControls_CommonOptionItem_BringToFrontAndSendToBack();
		initializeButtonPanelControls_CommonOptionItem_UseFullWidthOrHeight();
		llLayerCommonOptionsDialogView.addView(llLayerCommonOptionPopupControls);
	}

	protected void initializeButtonPanelControls_CommonOptionItem_BringToFrontAndSendToBack() {
		View llBringToFrontAndSendToBack = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_bring_to_front_and_send_to_back, null);
		llBringToFrontAndSendToBack.findViewById(R.id.tvLayerOptionItemBringToFront).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bringToFront();
			}
		});

		llBringToFrontAndSendToBack.findViewById(R.id.tvLayerOptionItemSendToBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendToBack();
			}
		});

		llLayerCommonOptionsDialogView.addView(llBringToFrontAndSendToBack);
	}
	public int getAnimationIndex() {
		return animationIndex;
	}

	public int getAnimationTimingMode() {
		return animationTimingMode;
	}

	/**
	 * Also records on the editor that an animation order has been set at least once.
	 */
	public void setAnimationIndexAndMode(int index, int orderTimingMode) {
		animationIndex = index;
		animationTimingMode = orderTimingMode;
		editor.isSetAnimationIndexDoneAtLeaseOnce = true;
	}

	public int getIndex() {
		return editor.getIndexOfLayer(Layer.this);
	}

	/**
	 * Moves the layer one slot up by removing it and inserting it again at currentIndex + 1, then
	 * selects it again so its controls come back. It returns early when the index equals
	 * layers.size() - 2. Example: with 5 layers, index 3 is left in place and index 2 moves to 3.
	 */
	public void bringToFront() {
		int currentIndex = editor.getIndexOfLayer(Layer.this);
		if (currentIndex == editor.layers.size() - 2) {
			return;
		}
		editor.removeLayer(Layer.this);
		editor.addLayer(Layer.this, currentIndex + 1);
		editor.setSelectedLayer(Layer.this);
	}

	/**
	 * Moves the layer one slot down; index 0 returns without change. Example: a layer at index 2
	 * is inserted again at index 1 and then selected.
	 */
	public void sendToBack() {
		int currentIndex = editor.getIndexOfLayer(Layer.this);
		if (currentIndex == 0) {
			return;
		}

		editor.removeLayer(Layer.this);
		editor.addLayer(Layer.this, currentIndex - 1);
		editor.setSelectedLayer(Layer.this);
	}

	/**
	 * Opacity row: a slider with a live label, a reset button and minus and plus buttons.
	 */
	protected void initializeButtonPanelControls_CommonOptionItem_Opacity() {
		final View llOpacity = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_opacity, null);

		final TextView tvDisplayNameAndValueLabel = (TextView) llOpacity.findViewById(R.id.tvDisplayNameAndValueLabel);
		// The label's original text is kept in its tag, so each update rebuilds "name (value)"
		// from that text instead of adding to text that was already changed.
		if (tvDisplayNameAndValueLabel != null) tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbOpacity = (SeekBar) llOpacity.findViewById(R.id.sbOpacity);
		sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows progress / 100, so progress 45 shows 0.45. Only user drags write
				// the value; the setProgress call in onCommonOptionsPopupShown updates the label
				// without applying the value again.
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress / 100f));
				if (fromUser) {
					setSelectedOpacity(progress / 100f);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While the thumb is dragged, the popup turns half transparent; stopping the drag
				// restores it.
				setOptionsPopupToImmersiveMode(commonOptionsPopup, llOpacity);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(commonOptionsPopup, llOpacity);
			}
		});

		// Progress 0..100 maps to alpha 0.0..1.0. incrementProgressBy moves the current progress,
		// while the minus and plus buttons step by getKeyProgressIncrement.
		sbOpacity.setMax(100);
		sbOpacity.incrementProgressBy(5);

		// Reset returns to fully opaque: progress 100 and alpha 1.
		llOpacity.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sbOpacity.setProgress(100);
				setSelectedOpacity(1);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbOpacity, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Minus does nothing at 0 and plus does nothing at the maximum. Otherwise the step
				// is applied and the alpha is set here directly, because a setProgress call from
				// code reaches the listener with fromUser false.
				int progress = sbOpacity.getProgress();
				if (progress != 0) {
					progress = progress - sbOpacity.getKeyProgressIncrement();
					sbOpacity.setProgress(progress);
					setSelectedOpacity(progress / 100f);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOpacity.getProgress();
				if (progress != sbOpacity.getMax()) {
					progress = progress + sbOpacity.getKeyProgressIncrement();
					sbOpacity.setProgress(progress);
					setSelectedOpacity(progress / 100f);
				}
			}
		});

		llLayerCommonOptionsDialogView.addView(llOpacity);
	}

	/**
	 * The alpha is set on the element view only, so the root's selection background and the inline
	 * buttons stay opaque.
	 */
	protected void setSelectedOpacity(float opacity) {
		selectedOpacity = opacity;
		log("Setting new alpha (" + opacity + ") : " + selectedOpacity);
		getElementView().setAlpha(selectedOpacity);
	}

	/**
	 * Rotation row. The slider runs 0..360 and stands for -180..180 degrees applied to the whole
	 * root.
	 */
	protected void initializeButtonPanelControls_RotationOptionItem_Rotation() {
		final View llRotation = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation, null);
		final TextView tvDisplayNameAndValueLabel = (TextView) llRotation.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbRotation = (SeekBar) llRotation.findViewById(R.id.sbRotation);
		sbRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shifts progress 0..360 to -180..180. Example: progress 270 shows and applies 90
				// degrees.
				progress = progress - 180;
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));

				if (fromUser) {
					setSelectedRotation(progress);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(rotationOptionsPopup, llRotation);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(rotationOptionsPopup, llRotation);
			}
		});
		sbRotation.setMax(360);
		sbRotation.incrementProgressBy(2);

		llRotation.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Progress 180 stands for 0 degrees.
				sbRotation.setProgress(180);
				setSelectedRotation(0);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbRotation, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbRotation.getProgress();
				if (progress != 0) {
					progress = progress - sbRotation.getKeyProgressIncrement();
					sbRotation.setProgress(progress);
					// Subtracts 180 to turn the new progress into degrees, the same mapping the
					// listener uses.
					setSelectedRotation(progress - 180);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbRotation.getProgress();
				if (progress != sbRotation.getMax()) {
					progress = progress + sbRotation.getKeyProgressIncrement();
					sbRotation.setProgress(progress);
					setSelectedRotation(progress - 180);
				}
			}
		});

		llLayerRotationOptionsDialogView.addView(llRotation);
	}

	/**
	 * Rotates rootView, unlike the X and Y tilts, which rotate only the element view.
	 */
	protected void setSelectedRotation(int newRotation) {
		selectedRotation = newRotation;
		log("Setting new rotation (" + newRotation + ") : " + newRotation);
		rootView.setRotation(newRotation);
	}

	/**
	 * X tilt row, with the same -180..180 mapping as the rotation slider. It is kept in a field,
	 * not a local variable, so the row can be reached outside this method.
	 */
	protected void initializeButtonPanelControls_RotationOptionItem_RotationX() {
		llLayerCommonOptionRotationX = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_x, null);

		final TextView tvDisplayNameAndValueLabel = (TextView) llLayerCommonOptionRotationX.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbRotationX = (SeekBar) llLayerCommonOptionRotationX.findViewById(R.id.sbRotationX);
		sbRotationX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progress = progress - 180;
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));
				if (fromUser) {
					setSelectedRotationX(progress);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(rotationOptionsPopup, llLayerCommonOptionRotationX);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(rotationOptionsPopup, llLayerCommonOptionRotationX);
			}
		});
		sbRotationX.setMax(360);
		sbRotationX.incrementProgressBy(2);

		llLayerCommonOptionRotationX.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sbRotationX.setProgress(180);
				setSelectedRotationX(0);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbRotationX, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbRotationX.getProgress();
				if (progress != 0) {
					progress = progress - sbRotationX.getKeyProgressIncrement();
					sbRotationX.setProgress(progress);
					setSelectedRotationX(progress - 180);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbRotationX.getProgress();
				if (progress != sbRotationX.getMax()) {
					progress = progress + sbRotationX.getKeyProgressIncrement();
					sbRotationX.setProgress(progress);
					setSelectedRotationX(progress - 180);
				}
			}
		});
		llLayerRotationOptionsDialogView.addView(llLayerCommonOptionRotationX);
	}

	/**
	 * The tilt goes on the element view, so the root frame and the inline buttons stay flat.
	 */
	protected void setSelectedRotationX(int newRotationX) {
		selectedRotationX = newRotationX;
		log("Setting new newRotationX (" + newRotationX + ") : " + newRotationX);
		getElementView().setRotationX(newRotationX);
	}

	/**
	 * Y tilt row; the same mapping, reset and step buttons as the X tilt.
	 */
	protected void initializeButtonPanelControls_RotationOptionItem_RotationY() {
		llLayerCommonOptionRotationY = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_rotation_y, null);

		final TextView tvDisplayNameAndValueLabel = (TextView) llLayerCommonOptionRotationY.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbRotationY = (SeekBar) llLayerCommonOptionRotationY.findViewById(R.id.sbRotationY);
		sbRotationY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progress = progress - 180;
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, String.valueOf(progress));
				if (fromUser) {
					setSelectedRotationY(progress);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(rotationOptionsPopup, llLayerCommonOptionRotationY);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(rotationOptionsPopup, llLayerCommonOptionRotationY);
			}
		});
		sbRotationY.setMax(360);
		sbRotationY.incrementProgressBy(2);

		llLayerCommonOptionRotationY.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sbRotationY.setProgress(180);
				setSelectedRotationY(0);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbRotationY, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbRotationY.getProgress();
				if (progress != 0) {
					progress = progress - sbRotationY.getKeyProgressIncrement();
					sbRotationY.setProgress(progress);
					setSelectedRotationY(progress - 180);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbRotationY.getProgress();
				if (progress != sbRotationY.getMax()) {
					progress = progress + sbRotationY.getKeyProgressIncrement();
					sbRotationY.setProgress(progress);
					setSelectedRotationY(progress - 180);
				}
			}
		});
		llLayerRotationOptionsDialogView.addView(llLayerCommonOptionRotationY);
	}

	protected void setSelectedRotationY(int newRotationY) {
		selectedRotationY = newRotationY;
		log("Setting new newRotationX (" + newRotationY + ") : " + newRotationY);
		getElementView().setRotationY(newRotationY);
	}

	/**
	 * Row with two actions that stretch the layer across the editor, one horizontally and one
	 * vertically.
	 */
	protected void initializeButtonPanelControls_CommonOptionItem_UseFullWidthOrHeight() {
		llLayerCommonOptionUseFullWidthOrHeight = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_common_option_use_full_width_or_height, null);

		llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerOptionItemUseFullWidth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setPositionAndSizeToUseFullWidth();
			}
		});

		llLayerCommonOptionUseFullWidthOrHeight.findViewById(R.id.tvLayerOptionItemUseFullHeight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setPositionAndSizeToUseFullHeight();
			}
		});
		llLayerCommonOptionsDialogView.addView(llLayerCommonOptionUseFullWidthOrHeight);
	}

	/**
	 * Moves the layer to the left edge and stretches it to the editor width minus both container
	 * paddings, keeping its height. Example: an editor 1080 wide with padding 20 gives a width of
	 * 1040. The default element margins are not subtracted here.
	 */
	public void setPositionAndSizeToUseFullWidth() {
		updateSizeReferenceFromElementView(); /* To avoid size mismatch when editor mode changes. */

		Point position = getPosition();
		position.x = 0;
		setPosition(position);

		Size size = getSize();
		Size newSize = new Size(editor.getSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2) , size.getHeight());
		updateElementViewSize(newSize);
	}

	/**
	 * Moves the layer to the top edge and stretches it to the editor height minus both container
	 * paddings, keeping its width. Example: an editor 1920 high with padding 20 gives a height of
	 * 1880.
	 */
	public void setPositionAndSizeToUseFullHeight() {
		updateSizeReferenceFromElementView(); /* To avoid size mismatch when editor mode changes. */

		Point position = getPosition();
		position.y = 0;
		setPosition(position);

		Size size = getSize();
		Size newSize = new Size(size.getWidth() , editor.getSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2)  );
		updateElementViewSize(newSize);
	}


	/* BackgroundColor related methods */

	public void showBackgroundColorChooserDialog() {
		// The default background value is swapped for a fixed opaque starting color in the picker.
		// onOk ignores a result equal to that starting color, so confirming the picker without a
		// change leaves the background as it was.
		int backgroundColorToPass = selectedBackgroundColor;
		if(backgroundColorToPass == DEFAULT_BACKGROUND_COLOR) {
			backgroundColorToPass = (int) 0xff2E94B8; /* Opaque blue color */
		}
		AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, backgroundColorToPass, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialogV1 dialog, int color) {
				if(color != (int) 0xff2E94B8)
				{
					// The confirmed color is added to the picker's list of recent colors, alpha
					// included, before it is applied.
					AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
					setSelectedBackgroundColor(color);
				}
			}

			@Override
			public void onCancel(AmbilWarnaDialogV1 dialog) {
				//do nothing
			}
		});
		dialog.show();

	}

	/**
	 * Opens the gradient editor for this layer; a finished gradient replaces the pattern and
	 * outranks the solid color.
	 */
	public void showBackgroundGradientChooserDialog() {
		CreateGradientFragment createGradientFragment = CreateGradientFragment.newInstance(this, new CreateGradientFragment.CreateGradientFragmentListener() {
			@Override
			public void onCreateGradientDone(GradientDrawableV2 gradientDrawableV2) {
				FbbUtils.log("onCreateGradientDone Simple : " + gradientDrawableV2);
				setSelectedBackgroundGradient(gradientDrawableV2);
			}

			@Override
			public void onCreateGradientCancelled() {
				log("onCreateGradientCancelled Simple");
			}
		});
		createGradientFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
		createGradientFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_create_gradient");

	}

	/**
	 * Clears both the pattern and the gradient, which would otherwise be drawn instead of a solid
	 * color.
	 */
	protected void setSelectedBackgroundColor(int color) {
		selectedBackgroundColor = color;
		selectedBackgroundPattern = null;
		selectedBackgroundGradient = null;
		updateBackgroundAndBorder();
	}

	public GradientDrawableV2 getSelectedBackgroundGradient() {
		return selectedBackgroundGradient;
	}

	/**
	 * Clears the pattern. The solid color is left as it is, but it is not drawn while a gradient
	 * is set.
	 */
	protected void setSelectedBackgroundGradient(GradientDrawableV2 gradientDrawableV2) {
		selectedBackgroundGradient = gradientDrawableV2;
		selectedBackgroundPattern = null;
		updateBackgroundAndBorder();
	}

	/**
	 * Fades the whole root in from invisible over 500 ms.
	 */
	public void showOnAddedAnimation() {
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(500);
		rootView.startAnimation(anim);
	}

	/**
	 * Returns whether a popup object existed and was dismissed. The field is set back to null by
	 * the dismiss callback, not here.
	 */
	protected boolean hideChangeCommonOptionsPopupIfVisible() {
		/* Check and hide 'change common options' popup if visible */
		if (commonOptionsPopup != null) {
			commonOptionsPopup.dismiss();
			return true;
		} else {
			return false; /* The popup wasn't visible, so we return false */
		}
	}

	/**
	 * Creates the popup only when none is open, so a second tap is ignored. The floating overlay
	 * panel is hidden first. The options view is reused each time it opens: the dismiss callback
	 * detaches it from the dialog, because a View can have only one parent, and sets the field to
	 * null so the next call builds a new dialog.
	 */
	protected void showChangeCommonOptionsPopup() {
		if (commonOptionsPopup == null) {
			editor.hideFloatingOverlayLayerButtonPanel();
			commonOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerCommonOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
				    .setAnimationAlphaShow(200, 0.3f, 1.0f)
				    .setAnimationAlphaDismiss(200,  1.0f,  0.0f)
				    .setTouchOutsideDismiss(true)
				    .setMatchParent(false)
				    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
						@Override
						public void onShow() {
							onCommonOptionsPopupShown();
						}
					})
				    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeOpacityPopup : onDismissed");
							/* Detach the options view from the dialog so it can be reused */
							((ViewGroup) llLayerCommonOptionsDialogView.getParent()).removeView(llLayerCommonOptionsDialogView);

							/* Set the popup to null here */
							commonOptionsPopup = null;
						}
					})
				    .setMarginLeftAndRight(0, 0)
				    .setMarginTopAndBottom(0, 0)
				    .setOutsideColor(context.getResources().getColor(R.color.transparent)) ;

			// 240dp is the space the popup needs above or below the layer.
			setEasyDialogGravityAndPosition(commonOptionsPopup, FbbUtils.convertDpToPixels(context, 240));
			commonOptionsPopup.show();
		} else {
			log("Ignoring double click on show common options popup ");
		}
	}

	/**
	 * Opens below the layer when the space under the root's visible rectangle exceeds the minimum,
	 * otherwise above it when the space over it does, and otherwise at a fixed point. Example:
	 * screen height 1920 px, rectangle bottom 1500 and minimum 600 px leave 420 below, which is
	 * too little; with a top of 700 it opens above.
	 */
	protected void setEasyDialogGravityAndPosition(EasyDialog easyDialog, int minimumHeightRequiredForPopupInPx) {
		Rect rectf = new Rect();
		rootView.getGlobalVisibleRect(rectf);

		int remainingHeightOnBottom = FbbApplication.getDeviceScreenInfo().heightPixels - rectf.bottom;
		if(remainingHeightOnBottom > minimumHeightRequiredForPopupInPx) {
			easyDialog.setGravity((EasyDialog.GRAVITY_BOTTOM));
			easyDialog.setLocationByAttachedView(getElementView());
		} else if(rectf.top > minimumHeightRequiredForPopupInPx) {
			easyDialog.setGravity((EasyDialog.GRAVITY_TOP));
			easyDialog.setLocationByAttachedView(getElementView());
		} else  { /* Here, the popup is taller than both top or bottom rect */
			easyDialog.setGravity((EasyDialog.GRAVITY_BOTTOM));
			// Fallback point: x is the layer's left margin plus two inline-button widths, and y is
			// one button height plus the minimum, both in pixels.
			easyDialog.setLocation(new int[]{getPosition().x + DEFAULT_SIZE_OF_INLINE_BUTTON * 2, DEFAULT_SIZE_OF_INLINE_BUTTON + minimumHeightRequiredForPopupInPx});
		}
	}

	/**
	 * Chooses the side by the screen's midline. A layer wholly in the lower half gets the popup
	 * above it, one wholly in the upper half gets it below, and one crossing the middle gets it at
	 * the midline. Example: with 1920 px, half is 960, so a top of 1000 gives GRAVITY_TOP.
	 */
	protected void setEasyDialogGravityAndPositionUsingScreenSize(EasyDialog easyDialog) {
		Rect rectf = new Rect();
		rootView.getGlobalVisibleRect(rectf);

		int halfScreenHeight = FbbApplication.getDeviceScreenInfo().heightPixels / 2;

		if(rectf.top >= halfScreenHeight) {
			easyDialog.setGravity(EasyDialog.GRAVITY_TOP);
			easyDialog.setLocationByAttachedView(getElementView());
		} else if(rectf.bottom <= halfScreenHeight) {
			easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
			easyDialog.setLocationByAttachedView(getElementView());
		} else  { /* Here, the layer spans the middle of the screen */
			easyDialog.setGravity((EasyDialog.GRAVITY_BOTTOM));
			easyDialog.setLocation(new int[]{getPosition().x + DEFAULT_SIZE_OF_INLINE_BUTTON * 2, halfScreenHeight});
		}
	}

	/**
	 * Sets the slider from the stored opacity each time the popup is shown; for example, 0.37
	 * becomes progress 37. Subclasses that add items must call through.
	 */
	@CallSuper
	protected void onCommonOptionsPopupShown() {
		log("sbOpacity : onShow : " + (int) (selectedOpacity * 100f));
		sbOpacity.setProgress((int) (selectedOpacity * 100f));
	}

	/**
	 * Button on the layer panel that opens the border popup; the popup's rows are built right
	 * after it.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_BorderOptionsButton() {
		imgButtonPanelBorderOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_border_options_button, null);
		llLayerButtonPanelControls.addView(imgButtonPanelBorderOptionsButton);
		imgButtonPanelBorderOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				log("showChangeBorderOptionsPopup : " + Layer.this);
				showChangeBorderOptionsPopup();
			}
		});
		initializeButtonPanelControls_BorderOptionItems();
	}

	@CallSuper
	protected void initializeButtonPanelControls_BorderOptionItems() {
		// Rows in the border popup: width, corner radius, then color.
		llLayerBorderOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_options, null);
		initializeButtonPanelControls_BorderOptionItem_Width();
		initializeButtonPanelControls_BorderOptionItem_CornerRadius();
		initializeButtonPanelControls_BorderOptionItem_Color();
	}

	protected void initializeButtonPanelControls_BorderOptionItem_Width() {
		final View llBorderWidth = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_width, null);

		final TextView tvDisplayNameAndValueLabel = (TextView) llBorderWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbBorderWidth = (SeekBar) llBorderWidth.findViewById(R.id.sbBorderWidth);
		sbBorderWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows the raw pixel count, unlike the opacity label, which divides by
				// 100.
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
				if (fromUser) {
					setSelectedBorderWidth(progress);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(borderOptionsPopup, llBorderWidth);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(borderOptionsPopup, llBorderWidth);
			}
		});

		// Border width runs from 0 to 24 px.
		sbBorderWidth.setMax(24);
		sbBorderWidth.incrementProgressBy(2);

		llBorderWidth.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sbBorderWidth.setProgress(0);
				setSelectedBorderWidth(0);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbBorderWidth, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbBorderWidth.getProgress();
				if (progress != 0) {
					progress = progress - sbBorderWidth.getKeyProgressIncrement();
					sbBorderWidth.setProgress(progress);
					setSelectedBorderWidth(progress);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbBorderWidth.getProgress();
				if (progress != sbBorderWidth.getMax()) {
					progress = progress + sbBorderWidth.getKeyProgressIncrement();
					sbBorderWidth.setProgress(progress);
					setSelectedBorderWidth(progress);
				}
			}
		});

		llLayerBorderOptionsDialogView.addView(llBorderWidth);
	}

	/**
	 * Every border change rebuilds the whole background drawable.
	 */
	protected void setSelectedBorderWidth(int newBorderWidth) {
		selectedBorderWidth = newBorderWidth;
		log("Setting newBorderWidth (" + newBorderWidth + ") : " + newBorderWidth);
		updateBackgroundAndBorder();
	}

	protected void initializeButtonPanelControls_BorderOptionItem_CornerRadius() {
		final View llBorderCornerRadius = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_border_option_corner_radius, null);
		final TextView tvDisplayNameAndValueLabel = (TextView) llBorderCornerRadius.findViewById(R.id.tvDisplayNameAndValueLabel);
		if (tvDisplayNameAndValueLabel != null) tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbBorderCornerRadius = (SeekBar) llBorderCornerRadius.findViewById(R.id.sbBorderCornerRadius);
		sbBorderCornerRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
				if (fromUser) {
					setSelectedBorderCornerRadius(progress);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(borderOptionsPopup, llBorderCornerRadius);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(borderOptionsPopup, llBorderCornerRadius);
			}
		});

		// Corner radius runs from 0 to 16 px.
		sbBorderCornerRadius.setMax(16);
		sbBorderCornerRadius.incrementProgressBy(2);

		llBorderCornerRadius.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sbBorderCornerRadius.setProgress(0);
				setSelectedBorderCornerRadius(0);
			}
		});

		addPlusAndMinusButtonsToSeekBar(sbBorderCornerRadius, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbBorderCornerRadius.getProgress();
				if (progress != 0) {
					progress = progress - sbBorderCornerRadius.getKeyProgressIncrement();
					sbBorderCornerRadius.setProgress(progress);
					setSelectedBorderCornerRadius(progress);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbBorderCornerRadius.getProgress();
				if (progress != sbBorderCornerRadius.getMax()) {
					progress = progress + sbBorderCornerRadius.getKeyProgressIncrement();
					sbBorderCornerRadius.setProgress(progress);
					setSelectedBorderCornerRadius(progress);
				}
			}
		});
		llLayerBorderOptionsDialogView.addView(llBorderCornerRadius);
	}

	protected void setSelectedBorderCornerRadius(int newCornerRadius) {
		selectedBorderCornerRadius = newCornerRadius;
		log("Setting newBorderWidth (" + newCornerRadius + ") : ");
		updateBackgroundAndBorder();
	}

	/**
	 * Rebuilds the element view's background from the selected state, in the order gradient, then
	 * pattern, then solid color. A non-zero border adds a rectangle stroke with the selected color
	 * and radius, and the padding equals the border width so the content sits inside the stroke.
	 * Example: width 6 with a pattern gives a tiled bitmap under a transparent rounded rectangle
	 * with a 6 px stroke, plus 6 px padding.
	 */
	private void updateBackgroundAndBorder() {
		if(selectedBackgroundGradient != null) {
			// With no border, the gradient is applied without setting its shape, stroke or radius.
			if (selectedBorderWidth == 0) {
				selectedBackgroundGradient.onBackgroundOf(getElementView());
			} else {
				// With a border, the gradient is made a stroked rectangle with the selected width,
				// color and radius before it is applied.
				selectedBackgroundGradient.setShape(GradientDrawable.RECTANGLE);
				selectedBackgroundGradient.setStroke(selectedBorderWidth, selectedBorderColor);
				selectedBackgroundGradient.setCornerRadius(selectedBorderCornerRadius);
				selectedBackgroundGradient.onBackgroundOf(getElementView());
			}
		} else {
			if (TextUtils.isEmpty(selectedBackgroundPattern)) {

				if (selectedBorderWidth == 0) {
					// No border: a plain color fill, which also replaces any drawable set earlier.
					getElementView().setBackgroundColor(selectedBackgroundColor);
				} else {
					// A GradientDrawable is used here only to get a stroke and rounded corners
					// around the solid color.
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setShape(GradientDrawable.RECTANGLE);
					gradientDrawable.setStroke(selectedBorderWidth, selectedBorderColor);
					gradientDrawable.setCornerRadius(selectedBorderCornerRadius);
					gradientDrawable.setColor(selectedBackgroundColor);
					getElementView().setBackground(gradientDrawable);
				}
			} else {
				// Pattern files live in FbbFileSystem.BACKGROUND_PATTERNS. If the named file is
				// missing, the patterns are extracted from the assets and the path is built again
				// before loading.
				File patternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, selectedBackgroundPattern);
				if (!patternFile.exists()) {
					FbbFileSystem.extractBackgroundPatternsFromAssets(getParentActivity());
					patternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, selectedBackgroundPattern);
				}
				Bitmap bitmap = FileIconLoader.getBitmapIcon(context, patternFile, true);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
				// Repeating in both directions fills the view with the pattern at its bitmap size
				// instead of stretching one copy.
				bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
				bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);


				if (selectedBorderWidth == 0) {
					getElementView().setBackground(bitmapDrawable);
				} else {
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setShape(GradientDrawable.RECTANGLE);
					gradientDrawable.setStroke(selectedBorderWidth, selectedBorderColor);
					gradientDrawable.setCornerRadius(selectedBorderCornerRadius);
					// Transparent fill, so only the stroke draws over the pattern; LayerDrawable
					// draws its layers in array order, pattern first.
					gradientDrawable.setColor(Color.TRANSPARENT);

					LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bitmapDrawable, gradientDrawable});
					getElementView().setBackground(layerDrawable);
				}
			}

		}

		// The padding keeps the content inside the stroke; with width 0 it removes any padding set
		// earlier.
		getElementView().setPadding(
				selectedBorderWidth,
				selectedBorderWidth,
				selectedBorderWidth,
				selectedBorderWidth);
	}

	/**
	 * Row that opens the border color picker when tapped.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_BorderOptionItem_Color() {
		View llBorderColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_border_option_color, null);
		llLayerBorderOptionsDialogView.addView(llBorderColor);
		llBorderColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBorderColorChooserDialog();
			}
		});
	}

	/**
	 * Starts from the current border color; unlike the background dialog, every confirmed color is
	 * applied.
	 */
	protected void showBorderColorChooserDialog() {
		int borderColorToPass = selectedBorderColor;
		AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, borderColorToPass, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialogV1 dialog, int color) {
				AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
				setSelectedBorderColor(color);
			}

			@Override
			public void onCancel(AmbilWarnaDialogV1 dialog) {
				//do nothing
			}
		});
		dialog.show();
	}

	/**
	 * Also updates the static LATEST_BORDER_COLOR, so layers created afterwards start with this
	 * color.
	 */
	protected void setSelectedBorderColor(int color) {
		selectedBorderColor = color;
		LATEST_BORDER_COLOR = color;
		updateBackgroundAndBorder();
	}

	/**
	 * Same reuse pattern as the common options popup: it is built only when none is open, and its
	 * options view is detached on dismiss. The show hook sets the sliders, and 140dp is the space
	 * required beside the layer.
	 */
	protected void showChangeBorderOptionsPopup() {
		if (borderOptionsPopup == null) {
			borderOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerBorderOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
				    .setAnimationAlphaShow(200, 0.3f, 1.0f)
				    .setAnimationAlphaDismiss(200,  1.0f,  0.0f)
				    .setTouchOutsideDismiss(true)
				    .setMatchParent(false)
				    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeOpacityPopup : onDismissed");
							/* Detach the options view from the dialog so it can be reused */
							((ViewGroup) llLayerBorderOptionsDialogView.getParent()).removeView(llLayerBorderOptionsDialogView);

							/* Set the popup to null here */
							borderOptionsPopup = null;
						}
					})
				    .setMarginLeftAndRight(24, 24)
				    .setOutsideColor(context.getResources().getColor(R.color.transparent)) ;

			borderOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
				@Override
				public void onShow() {
					onBorderOptionsPopupShown();
				}
			});

			setEasyDialogGravityAndPosition(borderOptionsPopup, FbbUtils.convertDpToPixels(context, 140));

			borderOptionsPopup.show();

		} else {
			log("Ignoring double click on show common options popup ");
		}
	}

	/**
	 * setProgress from code reaches the listeners with fromUser false, so the labels update
	 * without applying the values again.
	 */
	@CallSuper
	protected void onBorderOptionsPopupShown() {
		log("sbOpacity : onShow : " + selectedBorderWidth);
		sbBorderWidth.setProgress(selectedBorderWidth);

		log("sbRotation : onShow : " + selectedBorderCornerRadius);
		sbBorderCornerRadius.setProgress(selectedBorderCornerRadius);

	}

	/**
	 * Rows in the background popup: color, gradient, pattern, then transparent.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_BackgroundOptionItems() {
		llLayerBackgroundOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_background_options, null);
		initializeButtonPanelControls_BackgroundOptionItem_Color();
		initializeButtonPanelControls_BackgroundOptionItem_Gradient();
		initializeButtonPanelControls_BackgroundOptionItem_Pattern();
		initializeButtonPanelControls_BackgroundOptionItem_Transparent();
	}

	/**
	 * Sets the background color to 0, which is a fully transparent ARGB int on Android, and clears
	 * the pattern and the gradient.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_BackgroundOptionItem_Transparent() {
		View llTransparentBgColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_transparent, null);
		llLayerBackgroundOptionsDialogView.addView(llTransparentBgColor);
		llTransparentBgColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectedBackgroundColor(0);
			}
		});
	}

	@CallSuper
	protected void initializeButtonPanelControls_BackgroundOptionItem_Color() {
		View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_color, null);
		llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);
		llBackgroundColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBackgroundColorChooserDialog();
			}
		});
	}

	@CallSuper
	protected void initializeButtonPanelControls_BackgroundOptionItem_Gradient() {
		View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_gradient, null);
		llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);
		llBackgroundColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBackgroundGradientChooserDialog();
			}
		});
	}

	@CallSuper
	protected void initializeButtonPanelControls_BackgroundOptionItem_Pattern() {
		View llBackgroundColor = LayoutInflater.from(context).inflate(R.layout.dialog_ll_layer_background_option_pattern, null);
		llLayerBackgroundOptionsDialogView.addView(llBackgroundColor);
		llBackgroundColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBackgroundPatternChooserDialog(Layer.this);
			}
		});
	}

	/**
	 * Picks an anchor and a gravity from the space below or above the element view on screen,
	 * using 150dp, and falls back to the floating overlay's background options button.
	 * setEasyDialogGravityAndPosition then runs with a 140dp minimum and sets the gravity and
	 * location again from the root's rectangle before showing.
	 */
	protected void showChangeBackgroundOptionsPopup() {

		if (backgroundOptionsPopup == null) {
			final Rect rectPositionOnScreen = getRectPositionOnScreen();
			View locationForAttachedView;
			int gravityToUse;
			if((FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom) > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
				locationForAttachedView = getElementView();
				gravityToUse = EasyDialog.GRAVITY_BOTTOM;
			} else if(rectPositionOnScreen.top > FbbUtils.convertDpToPixels(getParentActivity(), 150)) {
				locationForAttachedView = getElementView();
				gravityToUse = EasyDialog.GRAVITY_TOP;
			} else  { /* Here, the popup is taller than both top or bottom rect */
				locationForAttachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showBackgroundOptions);
				gravityToUse = EasyDialog.GRAVITY_BOTTOM;
			}

			backgroundOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerBackgroundOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(locationForAttachedView)
					.setGravity(gravityToUse)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200,  1.0f,  0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeOpacityPopup : onDismissed");
							/* Detach the options view from the dialog so it can be reused */
							((ViewGroup) llLayerBackgroundOptionsDialogView.getParent()).removeView(llLayerBackgroundOptionsDialogView);
							/* Set the popup to null here */
							backgroundOptionsPopup = null;
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent)) ;

			backgroundOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
				@Override
				public void onShow() {
					onBackgroundOptionsPopupShown();
				}
			});

			setEasyDialogGravityAndPosition(backgroundOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
			backgroundOptionsPopup.show();
		} else {
			log("Ignoring double click on show common options popup ");
		}
	}

	@CallSuper
	protected void onBackgroundOptionsPopupShown() {
		/* Override this method in the subclass if required */
	}

	/**
	 * Quarter-width button in the popup row that closes the common options popup and opens the
	 * rotation popup. The rotation popup's view and its three sliders are built here too.
	 */
	@CallSuper
	protected void initializeCommonOptionsPopupControls_RotationOptionsButton() {
		imgButtonPanelRotationOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_rotation_options_button, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
		layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
		imgButtonPanelRotationOptionsButton.setLayoutParams(layoutParams);
		LinearLayout llApplyChangesToAllLayersOnThisPageButton = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
		llApplyChangesToAllLayersOnThisPageButton.addView(imgButtonPanelRotationOptionsButton);
		imgButtonPanelRotationOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideChangeCommonOptionsPopupIfVisible();
				showChangeRotationOptionsPopup();
			}
		});
		initializeButtonPanelControls_RotationOptionItems();
	}

	@CallSuper
	protected void initializeButtonPanelControls_RotationOptionItems() {
		llLayerRotationOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_rotation_options, null);
		initializeButtonPanelControls_RotationOptionItem_Rotation();
		initializeButtonPanelControls_RotationOptionItem_RotationX();
		initializeButtonPanelControls_RotationOptionItem_RotationY();
	}

	/**
	 * Same create-once and detach-on-dismiss pattern as the other popups; the rotation popup asks
	 * for 180dp of free space.
	 */
	protected void showChangeRotationOptionsPopup() {
		if (rotationOptionsPopup == null) {
			rotationOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerRotationOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
				    .setAnimationAlphaShow(200, 0.3f, 1.0f)
				    .setAnimationAlphaDismiss(200,  1.0f,  0.0f)
				    .setTouchOutsideDismiss(true)
				    .setMatchParent(false)
				    .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeOpacityPopup : onDismissed");
							/* Detach the options view from the dialog so it can be reused */
							((ViewGroup) llLayerRotationOptionsDialogView.getParent()).removeView(llLayerRotationOptionsDialogView);

							/* Set the popup to null here */
							rotationOptionsPopup = null;
						}
					})
				    .setMarginLeftAndRight(24, 24)
				    .setOutsideColor(context.getResources().getColor(R.color.transparent)) ;

			rotationOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
				@Override
				public void onShow() {
					onRotationOptionsPopupShown();
				}
			});

			setEasyDialogGravityAndPosition(rotationOptionsPopup, FbbUtils.convertDpToPixels(context, 180));
			rotationOptionsPopup.show();

		} else {
			log("Ignoring double click on show rotation options popup ");
		}
	}

	/**
	 * Turns the stored degrees back into slider progress by adding 180; for example, -45 becomes
	 * 135. The float rotation is truncated by the int cast.
	 */
	@CallSuper
	protected void onRotationOptionsPopupShown() {
		sbRotation.setProgress((int) (selectedRotation + 180f));
		sbRotationX.setProgress(selectedRotationX + 180);
		sbRotationY.setProgress(selectedRotationY + 180);
	}

	/**
	 * Quarter-width button in the popup row. It closes the common options popup and the floating
	 * panel before it opens the move pad.
	 */
	@CallSuper
	protected void initializeCommonOptionsPopupControls_PositionOptionsButton() {
		imgButtonPanelPositionOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_position_options_button, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
		layoutParams.rightMargin = FbbUtils.convertDpToPixels(context, 5);
		imgButtonPanelPositionOptionsButton.setLayoutParams(layoutParams);
		LinearLayout llApplyChangesToAllLayersOnThisPageButton = (LinearLayout) llLayerCommonOptionPopupControls.getChildAt(1);
		llApplyChangesToAllLayersOnThisPageButton.addView(imgButtonPanelPositionOptionsButton);
		imgButtonPanelPositionOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideChangeCommonOptionsPopupIfVisible();
				editor.hideFloatingOverlayLayerButtonPanel();
				showChangePositionOptionsPopup();
			}
		});
		initializeButtonPanelControls_PositionOptionItems();
	}

	@CallSuper
	protected void initializeButtonPanelControls_PositionOptionItems() {
		// Builds the move pad. Holding an arrow moves the layer one pixel per repeat, about every
		// 10 ms, until the finger lifts.
		llLayerPositionOptionsDialogView = (LinearLayout) editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_position_options, null);
		// A Handler created without a Looper argument uses the looper of the thread that runs this
		// initialiser.
		moveLongClickHandler = new Handler();
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each press builds a new runnable chosen by the id of the touched button. The
					// runnable reads the current position on each run, so the moves add up.
					moveLongClickRunnable = null;
					switch (view.getId()) {
					case R.id.imgMoveButton_Up: {
						moveLongClickRunnable = new Runnable() {
							@Override
							public void run() {
								Point position = getPosition();
								position.y = position.y - 1;
								// The runnable posts the field's current value again before
								// moving, so removing that value in ACTION_UP ends the chain. At
								// an edge, doMovePositionTo keeps the layer in place while the
								// repeats continue.
								moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
								doMovePositionTo(position.x, position.y);
							}
						};
						break;
					}
					case R.id.imgMoveButton_Left: {
						moveLongClickRunnable = new Runnable() {
							@Override
							public void run() {
								Point position = getPosition();
								position.x = position.x - 1;
								moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
								doMovePositionTo(position.x, position.y);
							}
						};
						break;
					}
					case R.id.imgMoveButton_Right: {
						moveLongClickRunnable = new Runnable() {
							@Override
							public void run() {
								Point position = getPosition();
								position.x = position.x + 1;
								moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
								doMovePositionTo(position.x, position.y);
							}
						};
						break;
					}
					case R.id.imgMoveButton_Down: {
						moveLongClickRunnable = new Runnable() {
							@Override
							public void run() {
								Point position = getPosition();
								position.y = position.y + 1;
								moveLongClickHandler.postDelayed(moveLongClickRunnable, 10);
								doMovePositionTo(position.x, position.y);
							}
						};
						break;
					}
					}
					isLongClickRunnableOngoing = true;
					// The first step runs on the next message, and then every 10 ms.
					moveLongClickHandler.post(moveLongClickRunnable);
					break;
				case MotionEvent.ACTION_UP:
					// Stops the repeating move when the finger lifts, then clears the field so a
					// later press starts fresh.
					if(isLongClickRunnableOngoing) {
						log("isLongClickRunnableOngoing is true : removing callbacks " + moveLongClickRunnable);
						isLongClickRunnableOngoing = false;
						moveLongClickHandler.removeCallbacks(moveLongClickRunnable);
						moveLongClickRunnable = null;
					}
					break;
				default:
					break;
				}
				// Returning true consumes every touch, so the arrows never go through click
				// handling.
				return true;
			}
		};

		llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Up).setOnTouchListener(onTouchListener);
		llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Down).setOnTouchListener(onTouchListener);
		llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Left).setOnTouchListener(onTouchListener);
		llLayerPositionOptionsDialogView.findViewById(R.id.imgMoveButton_Right).setOnTouchListener(onTouchListener);

	}

	/**
	 * Handler for the repeating move, and the runnable currently scheduled on it; the runnable is
	 * replaced on each press.
	 */
	Handler moveLongClickHandler;
	Runnable moveLongClickRunnable;

	/**
	 * At first the pad is anchored above the position button, then setEasyDialogGravityAndPosition
	 * places it by the layer's free space with 140dp. Dismissal also stops a move in progress.
	 */
	protected void showChangePositionOptionsPopup() {
		if (positionOptionsPopup == null) {
			positionOptionsPopup = new EasyDialog(editor.parentActivity)
					.setLayout(llLayerPositionOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(imgButtonPanelPositionOptionsButton)
					.setGravity(EasyDialog.GRAVITY_TOP)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200,  1.0f,  0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangePositionOptionsPopup (move) : onDismissed");
							/* Detach the options view from the dialog so it can be reused */
							((ViewGroup) llLayerPositionOptionsDialogView.getParent()).removeView(llLayerPositionOptionsDialogView);

							/* Set the popup to null here */
							positionOptionsPopup = null;
							if(isLongClickRunnableOngoing) {
								log("isLongClickRunnableOngoing is true : removing callbacks " + moveLongClickRunnable);
								isLongClickRunnableOngoing = false;
								moveLongClickHandler.removeCallbacks(moveLongClickRunnable);
							}
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent)) ;

			positionOptionsPopup.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
				@Override
				public void onShow() {
					onPositionOptionsPopupShown();
				}
			});
			setEasyDialogGravityAndPosition(positionOptionsPopup, FbbUtils.convertDpToPixels(context, 140));
			positionOptionsPopup.show();
		} else {
			log("Ignoring double click on show position (move) options popup ");
		}
	}

	/**
	 * Refreshes the drag bounds so the arrows clamp against the current size.
	 */
	@CallSuper
	protected void onPositionOptionsPopupShown() {
		log("onPositionOptionsPopupShown (move) : onShow : ");
		updateMaxPosition();
	}

	/**
	 * Panel delete button; it reports to the callbacks without closing any popup.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_DeleteButton() {
		imgButtonPanelDeleteButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_delete_button, null);
		llLayerButtonPanelControls.addView(imgButtonPanelDeleteButton);
		imgButtonPanelDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				simpleLayerCallbacks.onDeleteButtonClicked(Layer.this);
			}
		});
	}

	/**
	 * Created GONE, like the duplicate button in the popup.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_DuplicateButton() {
		llDuplicateLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_duplicate_button, null);
		llDuplicateLayerButton.setVisibility(View.GONE);
		llLayerButtonPanelControls.addView(llDuplicateLayerButton);
		llDuplicateLayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				simpleLayerCallbacks.onDuplicateButtonClicked(Layer.this);
			}
		});
	}

	/**
	 * The button is disabled while the chooser opens and enabled again by a posted runnable, so a
	 * second tap handled before that runnable runs hits a disabled view.
	 */
	@CallSuper
	protected void initializeButtonPanelControls_ShapeOfLayerButton() {
		imgButtonPanelShapeOfLayerButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_shape_of_layer_button, null);
		llLayerButtonPanelControls.addView(imgButtonPanelShapeOfLayerButton);
		imgButtonPanelShapeOfLayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				imgButtonPanelShapeOfLayerButton.setEnabled(false);
				showShapeOfLayerChooserDialog(Layer.this);
				imgButtonPanelShapeOfLayerButton.post(new Runnable() {
					@Override
					public void run() {
						imgButtonPanelShapeOfLayerButton.setEnabled(true);
					}
				});
			}
		});
	}

	public ShapeOfLayerType getSelectedShapeOfLayerType() {
		return selectedShapeOfLayerType;
	}

	public ShapeOfViewV2 getShapeOfViewInstance() {
		return shapeOfViewInstance;
	}

	/**
	 * Same rewrapping as the one-argument overload, but it uses a shape view built by the caller
	 * instead of creating one. It removes the old wrapper, then either returns the element view to
	 * index 0 of rootView (null type) or adds the new wrapper at index 0 with the default margin
	 * on every side and moves the element view into it.
	 */
	public void setSelectedShapeOfLayer(ShapeOfLayerType newShapeOfLayerType, ShapeOfViewV2 newShapeOfViewV2) {
		selectedShapeOfLayerType = newShapeOfLayerType;
		if(shapeOfViewInstance != null) {
			((ViewGroup) shapeOfViewInstance.getParent()).removeView(shapeOfViewInstance);
		}

		if(newShapeOfLayerType == null) {
			if(shapeOfViewInstance != null) {
				if(getElementView().getParent() != null) {
					((ViewGroup)getElementView().getParent()).removeView(getElementView());
				}
				// Index 0 draws the element view first in the FrameLayout, beneath any inline
				// buttons added later.
				rootView.addView(getElementView(), 0);
				shapeOfViewInstance = null;
			}
			selectedShapeOfLayerType = null;
		} else {
			shapeOfViewInstance = newShapeOfViewV2;
			rootView.addView(shapeOfViewInstance, 0);
			// -2 is WRAP_CONTENT, so the wrapper takes the element view's size.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
			layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
			layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
			layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
			shapeOfViewInstance.setLayoutParams(layoutParams);
			if(getElementView().getParent() != null) {
				((ViewGroup)getElementView().getParent()).removeView(getElementView());
			}
			shapeOfViewInstance.addView(getElementView());
		}
	}
	/**
	 * Builds the shape with its fixed starting values, then lets parseConfiguration replace them
	 * with the saved ones.
	 */
	public void setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType shapeOfLayerType, JSONObject configuration) {
		setSelectedShapeOfLayer(shapeOfLayerType);
		shapeOfViewInstance.parseConfiguration(configuration);
	}

	/**
	 * Creates a shape view for the type and moves the element view into it. Only CIRCLE copies the
	 * current border width and color; the other shapes get fixed starting parameters. The element
	 * view is detached from its current parent before it is moved, because a view can have only
	 * one parent.
	 */
	public void setSelectedShapeOfLayer(ShapeOfLayerType shapeOfLayerType) {
		selectedShapeOfLayerType = shapeOfLayerType;
		if(shapeOfViewInstance != null) {
			((ViewGroup) shapeOfViewInstance.getParent()).removeView(shapeOfViewInstance);
		}

		if(shapeOfLayerType == null) {
			if(shapeOfViewInstance != null) {
				if(getElementView().getParent() != null) {
					((ViewGroup)getElementView().getParent()).removeView(getElementView());
				}
				rootView.addView(getElementView(), 0);
				shapeOfViewInstance = null;
			}
			selectedShapeOfLayerType = null;
		} else {
			if(getElementView().getParent() != null) {
				((ViewGroup)getElementView().getParent()).removeView(getElementView());
			}
			switch (shapeOfLayerType) {
			case CIRCLE :
				shapeOfViewInstance = new CircleViewV2(context);
				CircleViewV2 circleView = (CircleViewV2) shapeOfViewInstance;
				circleView.setBorderWidthPx(selectedBorderWidth);
				circleView.setBorderColor(selectedBorderColor);
				break;
			case ARC :
				shapeOfViewInstance = new ArcViewV2(context);
				ArcViewV2 arcView = (ArcViewV2) shapeOfViewInstance;
				// Fixed starting values, which parseConfiguration can later replace.
				arcView.setArcHeight(40);
				arcView.setCropDirection(2);
				arcView.setArcPosition(1);
				break;
			case DIAGONAL :
				shapeOfViewInstance = new DiagonalViewV2(context);
				DiagonalViewV2 diagonalView = (DiagonalViewV2) shapeOfViewInstance;
				diagonalView.setDiagonalAngle(20);
				diagonalView.setDiagonalDirection(1);
				diagonalView.setDiagonalPosition(1);
				break;
			case POLYGON:
				shapeOfViewInstance = new PolygonViewV2(context);
				((PolygonViewV2)shapeOfViewInstance).setNoOfSides(4);
				break;
			case STAR:
				shapeOfViewInstance = new StarViewV2(context);
				((StarViewV2) shapeOfViewInstance).setNoOfPoints(5);
				break;
			}
			rootView.addView(shapeOfViewInstance, 0);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.leftMargin = getDefaultMarginOfElementViewInPx();
			layoutParams.topMargin = getDefaultMarginOfElementViewInPx();
			layoutParams.rightMargin = getDefaultMarginOfElementViewInPx();
			layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
			shapeOfViewInstance.setLayoutParams(layoutParams);
			shapeOfViewInstance.addView(getElementView());
		}

	}

	/**
	 * Shows the shape chooser for the given layer; both listener callbacks here only log.
	 */
	protected static void showShapeOfLayerChooserDialog(Layer layer) {
		ChooseShapeOfLayerFragment chooseShapeOfLayerFragment = ChooseShapeOfLayerFragment.newInstance(layer, new ChooseShapeOfLayerFragment.ChooseShapeLayerFragmentListener() {
			@Override
			public void onShapeOfLayerSelected() {
				FbbUtils.log("onShapeOfLayerSelected : " + String.valueOf(layer));
			}

			@Override
			public void onShapeOfLayerCancelled() {
				FbbUtils.log("onShapeOfLayerCancelled : " + String.valueOf(layer));
			}
		});
		chooseShapeOfLayerFragment.show(layer.getParentActivity().getSupportFragmentManager(), "fragment_choose_shape_of_layer");
	}

	/**
	 * Stores the name and rebuilds the background drawable.
	 */
	protected void setSelectedShapeOfView(String patternName) {
		selectedShapeOfView = patternName;
		updateBackgroundAndBorder();
	}

	/* Animation */
	@CallSuper
	protected void initializeButtonPanelControls_AnimationSettingsButton() {
		// Created GONE. It uses the same disable-until-posted guard as the shape button.
		imgButtonPanelAnimationSettingsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_animation_settings_button, null);
		llLayerButtonPanelControls.addView(imgButtonPanelAnimationSettingsButton);
		imgButtonPanelAnimationSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				imgButtonPanelAnimationSettingsButton.setEnabled(false);
				simpleLayerCallbacks.onAnimationSettingsButtonClicked(Layer.this);
				imgButtonPanelAnimationSettingsButton.post(new Runnable() {
					@Override
					public void run() {
						imgButtonPanelAnimationSettingsButton.setEnabled(true);
					}
				});
			}
		});

		imgButtonPanelAnimationSettingsButton.setVisibility(View.GONE);

	}

	/**
	 * Creates the default animation on first read, so callers never receive null.
	 */
	public LayerAnimation getSelectedAnimation() {
		if(selectedAnimation == null) {
			selectedAnimation = LayerAnimation.createDefault(this);
		}

		return selectedAnimation;
	}

	public void setSelectedAnimation(LayerAnimation animation) {
		selectedAnimation = animation;
	}

	/* Convenience methods to use in SeekBar.OnSeekBarChangeListener */

	protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
		String valueStr = String.valueOf(value);
		setTvDisplayNameAndValueLabelText(textView, valueStr);
	}

	/**
	 * Cuts the text to four characters. Example: 0.123 becomes "0.12", and 12.75 becomes "12.7".
	 */
	protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {
		String valueStr = String.valueOf(value);
		if (valueStr.length() > 4) {
			valueStr = valueStr.substring(0, 4);
		}

		setTvDisplayNameAndValueLabelText(textView, valueStr);
	}

	/**
	 * Builds "name (value)" with the tag text at 7dp and the value at 6dp. A null view is ignored,
	 * and a null tag shows as the text "null" because of the string concatenation.
	 */
	protected void setTvDisplayNameAndValueLabelText(TextView textView, String value) {
		if (textView != null) {
			String displayName = textView.getTag() + "";
			SpannableString displayNameSpan = new SpannableString(displayName);
			displayNameSpan.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 7)), 0, displayName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			String labelText = " (" + value + ") ";
			SpannableString valueSpan = new SpannableString(labelText);
			valueSpan.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 6)), 0, labelText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			CharSequence finalText = TextUtils.concat(displayNameSpan, " ", valueSpan);
			textView.setText(finalText);
		}
	}

	/* Callbacks that must be called from the Editor */
	protected void showButtonPanel() {
		llLayerButtonPanel.setVisibility(View.VISIBLE);
	}

	protected void hideButtonPanel() {
		llLayerButtonPanel.setVisibility(View.GONE);
	}

	/**
	 * Handles the two overlay buttons that every layer supports and returns false for any other
	 * id, leaving that click to an overriding method.
	 */
	@CallSuper
	protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {
		boolean isHandled = false;

		switch (clickedView.getId()) {
		case R.id.llLayerInlineCenteredButton_showBackgroundOptions: {
			showChangeBackgroundOptionsPopup();
			isHandled = true;
			break;
		}
		case R.id.llLayerInlineCenteredButton_showCommonOptions: {
			showChangeCommonOptionsPopup();
			isHandled = true;
			break;
		}
		}
		return isHandled;
	}

	/* Size, position and update related methods */
	public Size getSize() {
		return size;
	}

	protected abstract View getElementView();

	protected abstract void updateSizeReferenceFromElementView();

	/**
	 * Only stores the value; updateElementViewSize also applies it to the view.
	 */
	@CallSuper
	protected void setSize(Size size) {
		this.size = size;
	}

	/**
	 * elementViewLayoutParams must already be set by the subclass. The method updates both the
	 * stored size and the view's layout params.
	 */
	@CallSuper
	public void updateElementViewSize(Size size) {
		this.size = size;
		elementViewLayoutParams.width = size.getWidth();
		elementViewLayoutParams.height = size.getHeight();
		getElementView().setLayoutParams(elementViewLayoutParams);
	}
	
	/**
	 * Compares the right and bottom edges, margins included, with the editor size using strict
	 * less-than. Example: editor width 1000, x 600, width 400 and margin 0 give an end of 1000,
	 * which is not less than 1000, so the result is false. Container padding is not counted here.
	 */
	protected boolean isCompletelyInsideEditor() {
		Size editorSize = editor.getSize();
		Size layerSize = getSize();
		Point layerPosition = getPosition();
		
		int currentEndX = layerSize.getWidth() + layerPosition.x + getDefaultMarginOfElementViewInPx() * 2;
		int currentEndY = layerSize.getHeight() + layerPosition.y + getDefaultMarginOfElementViewInPx() * 2;
		
		if(currentEndX < editorSize.getWidth() 
				&& currentEndY < editorSize.getHeight()
				) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the layer left or up just far enough that its far edge meets the editor edge, but
	 * never past 0. Example: editor width 1000, layer width 400 and x 700 give an end of 1100, so
	 * x becomes 600. A layer wider than the editor goes to 0.
	 */
	protected void adjustPositionToFitInsideEditor() {
		Size editorSize = editor.getSize();
		Size layerSize = getSize();
		Point layerPosition = getPosition();
		
		int currentEndX = layerSize.getWidth() + layerPosition.x + getDefaultMarginOfElementViewInPx() * 2;
		int currentEndY = layerSize.getHeight() + layerPosition.y + getDefaultMarginOfElementViewInPx() * 2;
		
		int newX = layerPosition.x;
		int newY = layerPosition.y;
		
		log(" \n\n================================ ");
		log("editor size : " + editorSize + ", Layer size : " + layerSize);
		if(currentEndX > editorSize.getWidth()) {
			newX = editorSize.getWidth() - layerSize.getWidth() - getDefaultMarginOfElementViewInPx() * 2;
			if(newX < 0) newX = 0;
			
			log(" new X : " + currentEndX + " , " + editorSize.getWidth() + " -- " + newX);
		} else {
			log(" old X : " + currentEndX);
		}
		
		if(currentEndY > editorSize.getHeight()) {
			newY = editorSize.getHeight() - layerSize.getHeight() - getDefaultMarginOfElementViewInPx() * 2;
			if(newY < 0) newY = 0;
			
			log(" new Y : " + currentEndY + " , " + editorSize.getHeight() + " -- " + newY);
					
		} else {
			log(" old Y : " + currentEndY);
		}
		
		setPosition(new Point(newX,newY));
	}

	/* Getters and setters */
	public LayerType getLayerType() {
		return layerType;
	}

	public void setLayerType(LayerType layerType) {
		this.layerType = layerType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public SimpleLayerCallbacks getSimpleLayerCallbacks() {
		return simpleLayerCallbacks;
	}

	public void setSimpleLayerCallbacks(SimpleLayerCallbacks simpleLayerCallbacks) {
		this.simpleLayerCallbacks = simpleLayerCallbacks;
	}
	
	/**
	 * This method checks if obj is the same as this object. Since Layer has an ID, the comparison is made using
	 * the ID
	 */
	@Override
	public boolean equals(Object obj) {
		Layer other = (Layer) obj;
		return this.id == other.getId();
	};

	/**
	 * Override this method to change how the text appears in the log
	 */
	public String toString() {
		String textToReturn = "";

		textToReturn += "---" + this.layerType + " (" + this.id + ") ---" + this.getClass().getSimpleName();

		return textToReturn;
	}

	public FrameLayout getRootView() {
		return rootView;
	}

	/**
	 * Removes every child of rootView, including the element view and the inline buttons; rootView
	 * itself stays wherever the editor placed it.
	 */
	public void destroy() {
		rootView.removeAllViews();
	}

	/**
	 * Current selection state, written by setSelected and read by setAsNonSelectable and
	 * updateViewSelectionControls.
	 */
	protected boolean isSelected;

	/**
	 * Changes the selection state of the layer
	 *
	 * @param isSelected
	 */
	@CallSuper
	public void setSelected(boolean isSelected) {
		// The size is refreshed before the controls are shown, so drag bounds and later
		// serialization use the current dimensions.
		if(isSelected) {
			updateSizeReferenceFromElementView();
		}
		// The inline controls are created lazily on the first selection change, using the resize
		// button as the sign that they exist.
		if(imgInlineResizeButton == null) {
			initializeInlineControls();
		}
		this.isSelected = isSelected;
		updateViewSelectionControls();
	}

	/**
	 * The touch listener is attached only while the layer is selected, so an unselected layer's
	 * taps reach the root's plain click listener instead.
	 */
	@CallSuper
	protected void updateViewSelectionControls() {
		if (this.isSelected) {
			setRootViewBackgroundForSelection(true);
			rootView.setOnTouchListener(rootViewOnTouchListener);

			showAllInlineButtons();
			showButtonPanel();// Here we show the floating button panel
		} else {
			setRootViewBackgroundForSelection(false);
			rootView.setOnTouchListener(null);
			hideAllInlineButtons();
			hideButtonPanel();// Here we hide the floating button panel
		}
	}

	/**
	 * Resource 0 removes the selection frame drawable.
	 */
	public void setRootViewBackgroundForSelection(boolean isSelected) {
		if (isSelected) {
			rootView.setBackgroundResource(R.drawable.bg_selection_layer);
		} else {
			rootView.setBackgroundResource(0);
		}
	}

	/* Callback interface for layer events */
	public interface SimpleLayerCallbacks {
		/**
		 * Called for short taps on a selected layer and for clicks on an unselected one.
		 */
		void onClick(Layer layer);
		void onDoubleTap(Layer layer);
		void onDuplicateButtonClicked(Layer layer);
		void onDeleteButtonClicked(Layer layer);
		void onAnimationSettingsButtonClicked(Layer layer);
	}

	/**
	 * Saved in the JSON under the layerType key.
	 */
	public enum LayerType {
		IMAGE, TEXT, SMILEY, MEME
	}

	/* Abstract methods */

	protected abstract Size getMaxElementViewSizeInDp();

	protected abstract Size getMinElementViewSizeInDp();

	/**
	 * Lazily resolves the -1 sentinel to 0. A subclass that assigns the field beforehand keeps its
	 * own value, which then feeds drag bounds, shape margins and size limits.
	 */
	protected int getDefaultMarginOfElementViewInPx() {
		if (defaultMarginOfElementViewInPx == -1) {
			defaultMarginOfElementViewInPx = 0;
		}
		return defaultMarginOfElementViewInPx;
	}

	protected abstract void initializeElementView();

	/**
	 * The base version only redraws the background and border; subclasses extend it.
	 */
	@CallSuper
	public void updateElementViewUi() {
		updateBackgroundAndBorder();
	}

	/**
	 * Subtracts the default margin twice from each dimension. Example: with a margin of 8, a size
	 * of 400x300 becomes 384x284.
	 */
	public Size calculateMaxSizeForElementView(Size size) {
		Size newSize = new Size(
				size.getWidth() - getDefaultMarginOfElementViewInPx() /* Subtract layout garbage margin */
						- getDefaultMarginOfElementViewInPx(), size.getHeight()
						- getDefaultMarginOfElementViewInPx() /* Subtract layout garbage margin */
						- getDefaultMarginOfElementViewInPx());
		return newSize;
	}

	/**
	 * Template and draft output are the same as toJsonObject unless a subclass overrides either
	 * one.
	 */
	protected JSONObject toTemplateJsonObject() throws JSONException {
		return toJsonObject();
	}

	protected JSONObject toDraftJsonObject() throws JSONException {
		return toJsonObject();
	}

	/**
	 * Draft asset name built from the layer id, for example "4521.png" for id 4521, before its
	 * extension is changed by FileIconLoader.
	 */
	protected String getDraftPayloadFilename() throws JSONException {
		return FileIconLoader.changeFileExtensionToEditorAsset(id + ".png");
	}

	public JSONObject getSelectedPreset() {
		return selectedPreset;
	}

	/**
	 * Applies the style keys from a preset, each only if it is present; a null preset returns
	 * false. The background fields are assigned first and drawn once by updateBackgroundAndBorder,
	 * then opacity and rotations go through their setters so the views change as well.
	 */
	@CallSuper
	protected boolean setCurrentPreset(JSONObject layerConfiguration) throws JSONException {
		log("setCurrentPreset : " + layerConfiguration);
		if(layerConfiguration == null) return false;
		selectedPreset = layerConfiguration;

		if (layerConfiguration.has("selectedBackgroundColor")) {
			selectedBackgroundColor = layerConfiguration.getInt("selectedBackgroundColor");
		}

		if (layerConfiguration.has("selectedBackgroundPattern")) {
			selectedBackgroundPattern = layerConfiguration.getString("selectedBackgroundPattern");
		}

		if (layerConfiguration.has("selectedBorderCornerRadius")) {
			selectedBorderCornerRadius = layerConfiguration.getInt("selectedBorderCornerRadius");
		}

		if (layerConfiguration.has("selectedBorderColor")) {
			selectedBorderColor = layerConfiguration.getInt("selectedBorderColor");
		}

		if (layerConfiguration.has("selectedBorderWidth")) {
			selectedBorderWidth = layerConfiguration.getInt("selectedBorderWidth");
		}

		updateBackgroundAndBorder();
		if (layerConfiguration.has("selectedOpacity")) {
			setSelectedOpacity((float) layerConfiguration.getDouble("selectedOpacity"));
		}

		if (layerConfiguration.has("selectedRotation")) {
			// getInt truncates a stored fractional rotation; for example, 45.7 is applied as 45.
			setSelectedRotation(layerConfiguration.getInt("selectedRotation"));
		}

		if (layerConfiguration.has("selectedRotationX")) {
			setSelectedRotationX(layerConfiguration.getInt("selectedRotationX"));
		}

		if (layerConfiguration.has("selectedRotationY")) {
			setSelectedRotationY(layerConfiguration.getInt("selectedRotationY"));
		}

		return true;
	}

	/**
	 * Restores a layer from saved state and returns false when no saved configuration was given.
	 * id, size and position are required, and getInt or getJSONObject throws JSONException when
	 * one is missing; every other key is optional.
	 */
	@CallSuper
	protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
		log("parseSavedInstanceStateConfiguration : " + savedInstanceStateConfiguration);

		if(savedInstanceStateConfiguration == null) return false;

		// Replaces the random id from the constructor, so saved ids survive a restore.
		id = savedInstanceStateConfiguration.getInt("id");


		if (savedInstanceStateConfiguration.has("selectedBackgroundColor")) {
			selectedBackgroundColor = savedInstanceStateConfiguration.getInt("selectedBackgroundColor");
		}

		if (savedInstanceStateConfiguration.has("selectedBackgroundPattern")) {
			selectedBackgroundPattern = savedInstanceStateConfiguration.getString("selectedBackgroundPattern");
		}

		if (savedInstanceStateConfiguration.has("selectedBorderCornerRadius")) {
			selectedBorderCornerRadius = savedInstanceStateConfiguration.getInt("selectedBorderCornerRadius");
		}

		if (savedInstanceStateConfiguration.has("selectedBorderColor")) {
			selectedBorderColor = savedInstanceStateConfiguration.getInt("selectedBorderColor");
		}

		if (savedInstanceStateConfiguration.has("selectedBorderWidth")) {
			selectedBorderWidth = savedInstanceStateConfiguration.getInt("selectedBorderWidth");
		}

		// An explicit JSON null is skipped the same way as a missing key.
		if (savedInstanceStateConfiguration.has("selectedBackgroundGradient") && !savedInstanceStateConfiguration.isNull("selectedBackgroundGradient")) {
			selectedBackgroundGradient = GradientDrawableV2.from(savedInstanceStateConfiguration.getJSONObject("selectedBackgroundGradient"));
		}

		// Drawn once, after all background and border fields are set, instead of once per field.
		updateBackgroundAndBorder();
		if (savedInstanceStateConfiguration.has("selectedOpacity")) {
			setSelectedOpacity((float) savedInstanceStateConfiguration.getDouble("selectedOpacity"));
		}

		if (savedInstanceStateConfiguration.has("selectedRotation")) {
			setSelectedRotation(savedInstanceStateConfiguration.getInt("selectedRotation"));
		}

		if (savedInstanceStateConfiguration.has("selectedRotationX")) {
			setSelectedRotationX(savedInstanceStateConfiguration.getInt("selectedRotationX"));
		}

		if (savedInstanceStateConfiguration.has("selectedRotationY")) {
			setSelectedRotationY(savedInstanceStateConfiguration.getInt("selectedRotationY"));
		}

		if (savedInstanceStateConfiguration.has("canGoOutsideEditor")) {
			canGoOutsideEditor = savedInstanceStateConfiguration.getBoolean("canGoOutsideEditor");
		}

		if (savedInstanceStateConfiguration.has("animationIndex")) {
			animationIndex = savedInstanceStateConfiguration.getInt("animationIndex");
		}

		if (savedInstanceStateConfiguration.has("animationTimingMode")) {
			animationTimingMode = savedInstanceStateConfiguration.getInt("animationTimingMode");
		}

		if (savedInstanceStateConfiguration.has("selectedAnimation")) {
			selectedAnimation = LayerAnimation.from(this, savedInstanceStateConfiguration.getJSONObject("selectedAnimation"));
		}

		//////////////////
		/* Size updates */
		//////////////////
		Size newSize = Editor.DraftTemplateHelper.convertSizeUsingRatio(Size.from(savedInstanceStateConfiguration.getJSONObject("size")));
		// The saved size is converted with DraftTemplateHelper's ratio before it is applied to the
		// element view and the size field; the x and y below are converted the same way.
		updateElementViewSize(newSize);

		JSONObject position = savedInstanceStateConfiguration.getJSONObject("position");
		Point newPosition = new Point(
				Editor.DraftTemplateHelper.convertWidthUsingRatio(position.getInt("x")),
				Editor.DraftTemplateHelper.convertHeightUsingRatio(position.getInt("y"))
		);
		setPosition(newPosition);

		// The shape is applied on a delayed post using the editor's custom delay. The runnable
		// reads the configuration field when it runs, and a JSONException there is only printed.
		if (savedInstanceStateConfiguration.has("selectedShapeOfLayerType")) {
			/* The shape is applied after a delay */
			getElementView().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType.from(savedInstanceStateConfiguration.getString("selectedShapeOfLayerType"))
								, savedInstanceStateConfiguration.optJSONObject("selectedShapeOfLayerConfiguration")
						);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(getParentActivity()));
		}

		return true;
	}

	/**
	 * Works like the saved-state parser, but it needs both a template configuration and
	 * editor.template, converts with the template's own ratios, and does not read
	 * selectedBackgroundPattern.
	 */
	@CallSuper
	protected boolean parseTemplateConfiguration() throws JSONException {

		if(templateConfiguration == null
		|| editor.template == null
		) {
			return false;
		}

		// The template's id replaces the random one, so id is a required key here as well.
		id = templateConfiguration.getInt("id");

		if (templateConfiguration.has("selectedBackgroundColor")) {
			selectedBackgroundColor = templateConfiguration.getInt("selectedBackgroundColor");
		}

		if (templateConfiguration.has("selectedBorderCornerRadius")) {
			selectedBorderCornerRadius = templateConfiguration.getInt("selectedBorderCornerRadius");
		}

		if (templateConfiguration.has("selectedBorderColor")) {
			selectedBorderColor = templateConfiguration.getInt("selectedBorderColor");
		}

		if (templateConfiguration.has("selectedBorderWidth")) {
			selectedBorderWidth = templateConfiguration.getInt("selectedBorderWidth");
		}

		if (templateConfiguration.has("selectedBackgroundGradient") && !templateConfiguration.isNull("selectedBackgroundGradient")) {
			selectedBackgroundGradient = GradientDrawableV2.from(templateConfiguration.getJSONObject("selectedBackgroundGradient"));
		}

		updateBackgroundAndBorder();
		if (templateConfiguration.has("selectedOpacity")) {
			setSelectedOpacity((float) templateConfiguration.getDouble("selectedOpacity"));
		}

		if (templateConfiguration.has("selectedRotation")) {
			setSelectedRotation(templateConfiguration.getInt("selectedRotation"));
		}

		if (templateConfiguration.has("selectedRotationX")) {
			setSelectedRotationX(templateConfiguration.getInt("selectedRotationX"));
		}

		if (templateConfiguration.has("selectedRotationY")) {
			setSelectedRotationY(templateConfiguration.getInt("selectedRotationY"));
		}

		if (templateConfiguration.has("canGoOutsideEditor")) {
			canGoOutsideEditor = templateConfiguration.getBoolean("canGoOutsideEditor");
		}

		if (templateConfiguration.has("animationIndex")) {
			animationIndex = templateConfiguration.getInt("animationIndex");
		}

		if (templateConfiguration.has("animationTimingMode")) {
			animationTimingMode = templateConfiguration.getInt("animationTimingMode");
		}

		if (templateConfiguration.has("selectedAnimation")) {
			selectedAnimation = LayerAnimation.from(this, templateConfiguration.getJSONObject("selectedAnimation"));
		}

		//////////////////
		/* Size updates */
		//////////////////
		Size newSize = editor.template.convertSizeUsingRatio(Size.from(templateConfiguration.getJSONObject("size")));
		updateElementViewSize(newSize);

		JSONObject position = templateConfiguration.getJSONObject("position");
		Point newPosition = new Point(
				editor.template.convertWidthUsingRatio(position.getInt("x")),
				editor.template.convertHeightUsingRatio(position.getInt("y"))
		);
		setPosition(newPosition);

		if (templateConfiguration.has("selectedShapeOfLayerType")) {
			/* The shape is applied after a delay */
			getElementView().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						setSelectedShapeOfLayerWithConfiguration(ShapeOfLayerType.from(templateConfiguration.getString("selectedShapeOfLayerType"))
								, templateConfiguration.optJSONObject("selectedShapeOfLayerConfiguration")
						);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, Editor.getCustomDelayWhenMakingShapeOfLayerFromConfiguration(getParentActivity()));
		}

		return true;
	}

	/**
	 * Writes the full layer state after refreshing the size. The shape keys are written only when
	 * both the type and the view exist, and the animation and gradient only when they are
	 * non-null, so the parsers treat all of these as optional. className records the simple name
	 * of the runtime subclass.
	 */
	@CallSuper
	protected JSONObject toJsonObject() throws JSONException {
		updateSizeReferenceFromElementView(); /* To avoid size mismatch when editor mode changes. */
		JSONObject config = new JSONObject();
		config.put("id", id);
		config.put("layerType", layerType);
		config.put("selectedBackgroundColor", selectedBackgroundColor);
		config.put("selectedBackgroundPattern", selectedBackgroundPattern);
		config.put("selectedBorderCornerRadius", selectedBorderCornerRadius);
		config.put("selectedBorderColor", selectedBorderColor);
		config.put("selectedBorderWidth", selectedBorderWidth);
		config.put("selectedOpacity", selectedOpacity);
		// selectedRotation is a float here; the parsers read it back with getInt.
		config.put("selectedRotation", selectedRotation);
		config.put("selectedRotationX", selectedRotationX);
		config.put("selectedRotationY", selectedRotationY);
		config.put("size", getSize().toJsonObject());
		config.put("canGoOutsideEditor", canGoOutsideEditor);
		config.put("className", getClass().getSimpleName());
		JSONObject position = new JSONObject();
		position.put("x", getPosition().x);
		position.put("y", getPosition().y);
		config.put("position",  position);

		if(selectedShapeOfLayerType != null && shapeOfViewInstance != null) {
			config.put("selectedShapeOfLayerType", selectedShapeOfLayerType.toString());
			config.put("selectedShapeOfLayerConfiguration", shapeOfViewInstance.toJsonObject());
		}

		config.put("animationIndex", animationIndex);
		config.put("animationTimingMode", animationTimingMode);

		if(selectedAnimation != null) {
			config.put("selectedAnimation", selectedAnimation.toJsonObject());
		}

		if(selectedBackgroundGradient != null) {
			config.put("selectedBackgroundGradient", selectedBackgroundGradient.toJsonObject());
		}

		return config;
	}

	/**
	 * Style subset without id, size, position, shape or animation, plus a timestamp of when it was
	 * made; setCurrentPreset reads these keys back.
	 */
	@CallSuper
	protected JSONObject toStyleJsonObject() throws JSONException {
		updateSizeReferenceFromElementView();
		JSONObject config = new JSONObject();
		config.put("selectedBackgroundColor", selectedBackgroundColor);
		config.put("selectedBackgroundPattern", selectedBackgroundPattern);
		config.put("selectedBorderCornerRadius", selectedBorderCornerRadius);
		config.put("selectedBorderColor", selectedBorderColor);
		config.put("selectedBorderWidth", selectedBorderWidth);
		config.put("selectedOpacity", selectedOpacity);
		config.put("selectedRotation", selectedRotation);
		config.put("selectedRotationX", selectedRotationX);
		config.put("selectedRotationY", selectedRotationY);
		config.put("timestamp", new Date().getTime());
		config.put("layerType", layerType);

		if(selectedBackgroundGradient != null) {
			config.put("selectedBackgroundGradient", selectedBackgroundGradient.toJsonObject());
		}

		return config;
	}

	public void showTutorialsIfNecessary() {
		/* Override this to show tutorials from the subclass */
	}

	/**
	 * While a slider is dragged, the popup's window is drawn at half opacity, its content panel
	 * gets the lighter fill and the dragged row gets the darker one. A null dialog is ignored.
	 */
	protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View vLayerOptionItem) {
		if(easyDialog != null) {
			LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
			GradientDrawable drawableRound = (GradientDrawable) llContent.getBackground();
			if(drawableRound != null) {
				drawableRound.setColor(context.getResources().getColor(R.color.blackWithOpacity));
			} else {
				llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));
			}
			vLayerOptionItem.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
			easyDialog.getDialog().getWindow().getDecorView().setAlpha(0.5f);
		}
	}

	/**
	 * Reverses the immersive mode: darker panel fill, transparent row and full window opacity.
	 */
	protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View vLayerOptionItem) {
		if(easyDialog != null) {
			LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
			GradientDrawable drawableRound = (GradientDrawable) llContent.getBackground();
			if(drawableRound != null) {
				drawableRound.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
			} else {
				llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
			}
			vLayerOptionItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			easyDialog.getDialog().getWindow().getDecorView().setAlpha(1.0f);
		}
	}

	/**
	 * Puts a 24dp minus button to the left of the slider and a 24dp plus button to its right,
	 * shrinking the slider by 48dp. The plus button goes in first at index + 1; adding the minus
	 * button at the slider's index afterwards shifts both to the right, giving minus, slider,
	 * plus. The reverse order would place plus before the slider.
	 */
	protected void addPlusAndMinusButtonsToSeekBar(final SeekBar seekBar, final View.OnClickListener onMinusButtonClicked, final View.OnClickListener onPlusButtonClicked) {
		ViewGroup parent = (ViewGroup) seekBar.getParent();
		int indexOfSeekBar = parent.indexOfChild(seekBar);

		/* Shrink the SeekBar to make room for the two 24dp buttons */
		ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
		layoutParams.width = layoutParams.width - FbbUtils.convertDpToPixels(context, 48);
		seekBar.setLayoutParams(layoutParams);


		View plusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_plus_button, null, false);
		plusButton.setOnClickListener(onPlusButtonClicked);
		parent.addView(plusButton, indexOfSeekBar + 1); /* Right of SeekBar */
		// getLayoutParams is non-null because addView assigned the parent's default params.
		ViewGroup.LayoutParams plusButtonLayoutParams = plusButton.getLayoutParams();
		plusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
		plusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		plusButton.setLayoutParams(plusButtonLayoutParams);

		View minusButton = LayoutInflater.from(context).inflate(R.layout.partial_popup_seekbar_minus_button, null, false);
		minusButton.setOnClickListener(onMinusButtonClicked);
		parent.addView(minusButton, indexOfSeekBar); /* Left of SeekBar */
		ViewGroup.LayoutParams minusButtonLayoutParams = minusButton.getLayoutParams();
		minusButtonLayoutParams.width = FbbUtils.convertDpToPixels(context, 24);
		minusButtonLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		minusButton.setLayoutParams(minusButtonLayoutParams);
	}

	/**
	 * Exports the root view of the layer as a bitmap.
	 */
	public Bitmap exportAsBitmap() {
		// Draws the whole root at its current size, including the selection background and any
		// visible inline buttons. createBitmap throws when the root has zero width or height, as
		// it does before layout.
		Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		rootView.layout(0, 0, rootView.getWidth(), rootView.getHeight());
		rootView.draw(canvas);
		return bitmap;
	}

	/**
	 * Redraws the element view into a bitmap scaled by scalingFactor.
	 * Returns null if drawing fails.
	 */
    public Bitmap exportAsBitmap(float scalingFactor){
        // The output size is the root's size times scalingFactor. Example: a 200x100 root with a
        // factor of 1.5 gives 300x150, and the canvas is scaled so the element view fills it. Only
        // the element view is drawn, without the root background or the inline buttons.
        Bitmap bitmap = null;
		try {
			int width = rootView.getWidth();
			int height = rootView.getHeight();

			bitmap = Bitmap.createBitmap((int)(width * scalingFactor), (int)(height * scalingFactor), Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			View elementView = getElementView();
			// The element view is laid out at the root's full size before drawing.
			elementView.layout(0, 0, width, height);

			bitmapCanvas.scale(scalingFactor, scalingFactor);
			elementView.draw(bitmapCanvas);
			return bitmap;
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * The checks run in order and the first match wins, so a class that matches more than one of
	 * these types gets the earlier label.
	 */
	public String getFriendlyName() {
		String friendlyLayerName = "Layer";
		if(this instanceof ClipArtLayer) {
			friendlyLayerName = "Clip Art Layer";
		} else if(this instanceof  WatermarkLayer) {
			friendlyLayerName = "Watermark Layer";
		} else if(this instanceof  BackgroundFrameLayer) {
			friendlyLayerName = "Background Layer";
		} else if(this instanceof ImageLayer) {
			friendlyLayerName = "Image Layer";
		} else if(this instanceof  CharacterLayer) {
			friendlyLayerName = "Icon Layer";
		} else if(this instanceof PencilSketchLayer) {
			friendlyLayerName = "Sketch Layer";
		} else if(this instanceof  TextLayer) {
			friendlyLayerName = "Text Layer";
		}
		return friendlyLayerName;
	}
	/**
	 * Logger methods
	 */

	public void log(String data) {
		// Tags each message with the runtime subclass's simple name.
		FbbUtils.log(getClass().getSimpleName(), data);
	}

	public void logError(String data) {
		FbbUtils.logError(getClass().getSimpleName(), data);
	}

	public void logWarning(String data) {
		FbbUtils.logWarning(getClass().getSimpleName(), data);
	}
}
