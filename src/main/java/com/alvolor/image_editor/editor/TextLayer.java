/*
 * Implements a text layer for the image editor: a MagicTextView shows the layer's Unicode or ASCII
 * text in a chosen font, size, color, outline, outer shadow, alignment, spacing, curve and tiled
 * pattern. Construction calls initialize(), which creates the element view, fills the style fields
 * from the saved-instance JSON or the template JSON, then pushes every field to the view in
 * updateElementViewUi. Three popups (text options, outer shadow, advanced options) each reuse one
 * inflated container, and their seek bars, checkboxes and color pickers write into fields that are
 * then applied to the view. The static LATEST_* fields are shared by every text layer; the setters
 * update them, and the editor-side constructor copies them so a new layer starts with the last
 * choices. toJsonObject, toStyleJsonObject and setCurrentPreset use the same JSON keys that the
 * two parse methods read.
 */
package com.alvolor.image_editor.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.textview.MagicTextView;
import com.alvolor.image_editor.fragments.BrowseNewFontsFragment;
import com.alvolor.image_editor.fragments.SelectFontFamilyFragment;
import com.alvolor.image_editor.fragments.SelectPatternFragment;
import com.alvolor.image_editor.models.PatternItem;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.image_editor.widgets.colorpicker.AmbilWarnaDialogV2;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.michael.easydialog.EasyDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Specialises Layer for LayerType.TEXT by overriding its hooks for the element view, inline resize
 * handles, button panel and JSON round trip; most setters here dereference elementView, so they
 * may run only after initializeElementView has created it.
 */
public class TextLayer extends Layer {

	/**
	 * Bounds in dp for the text size, returned by getMinTextSizeInDp and getMaxTextSizeInDp; they
	 * clamp pinch resizing, and the maximum is also the text size seek bar's max.
	 */
	public static final int MIN_TEXT_SIZE_IN_DP = 14;
	public static final int MAX_TEXT_SIZE_IN_DP = 160;
	
	/**
	 * Process-wide "last used" values, shared by all TextLayer instances. The editor-side
	 * constructor copies the outline and shadow values into the new layer, and the matching
	 * setters write them back. Values restored from JSON that are assigned directly to fields,
	 * such as the shadow in the parse methods, do not update these statics.
	 */
	public static int LATEST_OUTER_SHADOW_COLOR = Color.BLACK;
	public static int LATEST_OUTER_SHADOW_RADIUS = 0;
	public static int LATEST_TEXT_COLOR = 0xFFC80B0B;
	public static int LATEST_OUTLINE_COLOR = Color.WHITE;
	public static int LATEST_STROKE_WIDTH = 20;
	public static int LATEST_OUTER_SHADOW_X = 0;
	public static int LATEST_OUTER_SHADOW_Y = 0;
	/**
	 * The file only assigns these two fonts, when a font is picked in the font chooser: HINDI
	 * fonts go to the locale slot and every other language to the English slot.
	 */
	public static CustomFont LATEST_CUSTOM_FONT_ENGLISH = null;
	public static CustomFont LATEST_CUSTOM_FONT_LOCALE = null;

	/**
	 * The view that draws this layer; it is created in initializeElementView and returned by
	 * getElementView as a TextView.
	 */
	MagicTextView elementView;
	/**
	 * Drag handles added to rootView by initializeInlineControls_ResizeWidthAndHeightButtons;
	 * show/hideAllInlineButtons toggle them together with the base class buttons.
	 */
	ImageView imgInlineResizeHeightButton;
	ImageView imgInlineResizeWidthButton;

	/**
	 * Inflated once and reused as the layout of every new text options EasyDialog; the dismiss
	 * callback detaches it so it can be attached again.
	 */
	protected LinearLayout llLayerTextOptionsDialogView = null;
	/****text pattern starts*/
	protected String textPattern = null;
    /**
     * Tiled drawable built from the pattern bitmap and set as the element view's foreground; it is
     * kept so getSelectedTextPatternBitmap can skip reloading the file.
     */
    protected BitmapDrawable textPatternDrawable;
    protected boolean isTextPatternAnimationEnabled;
    /**
     * Rotation values for the pattern animation; once set they always hold at least four entries,
     * and the getter lazily fills 0, 90, 180, 270.
     */
    protected ArrayList<Integer> textPatternAnimationSettings;
	/****text pattern ends*/
	EasyDialog textOptionsPopup;
	protected SeekBar sbTextSize = null;

    /**
     * These strings are also the tags of the RadioButtons in the alignment segmented groups, which
     * the advanced popup looks up with findViewWithTag when it opens.
     */
    protected String selectedTextAlignmentHorizontal = "center"; // can be either "left" or "center" or "right"
    protected String selectedTextAlignmentVertical = "center"; // can be either "top" or "center" or "bottom"

	protected LinearLayout llLayerOuterShadowOptionsDialogView = null;
	EasyDialog outerShadowOptionsPopup;
	/**
	 * Shadow color; together with radius and the X/Y offsets it is applied by
	 * updateShadowOfElement.
	 */
	int outerShadowColor = Color.BLACK;
	/**
	 * Blur radius in the range 0 to 20 set by its seek bar; 0 means no shadow is drawn.
	 */
	int outerShadowRadius = 0;
	protected SeekBar sbOuterShadowRadius = null;
	/**
	 * Shadow offsets in the range -20 to 20; their seek bars run 0 to 40, so progress equals
	 * offset plus 20.
	 */
	protected int outerShadowX = 0;
	protected SeekBar sbOuterShadowX = null;
	int outerShadowY = 0;
	protected SeekBar sbOuterShadowY = null;

	// advanced options popup
	protected LinearLayout llLayerAdvancedTextOptionsDialogView = null;
	EasyDialog advancedTextOptionsPopup;
	// advanced option - 1 - is underline
	public boolean isUnderline = false;
	View llLayerTextOption_SetUnderline;
	protected CheckBox cbSetUnderline = null;
	public boolean isStrikeThrough = false;
	View llLayerTextOption_SetStrikeThrough;
	protected CheckBox cbSetStrikeThrough = null;
	// advanced option - 2 - text alignment
	SegmentedGroup sgTextAlignmentHorizontal;
	View llLayerTextOption_SetTextAlignmentHorizontal;
	SegmentedGroup sgTextAlignmentVertical;
	View llLayerTextOption_SetTextAlignmentVertical;
	// advanced option = 3 - line spacing
	View llLayerTextOption_LineSpacing;
	protected SeekBar sbLineSpacing = null;
	/**
	 * Line spacing multiplier passed as the second argument of setLineSpacing with zero extra
	 * spacing; 1 means normal spacing.
	 */
	protected float selectedLineSpacing = 1;
	// advanced option = 4 - letter spacing
	View llLayerTextOption_LetterSpacing;
	protected SeekBar sbLetterSpacing = null;
	/**
	 * Letter spacing passed to TextView.setLetterSpacing on API 21 and later; it is stored on
	 * every API level so it survives serialization.
	 */
	protected float selectedLetterSpacing = 0; // no spacing as default
	// advanced option = 5 - curving
	View llLayerTextOption_CurvingAngle;
	protected SeekBar sbCurvingAngle = null;
	/**
	 * Curving angle from -360 to 360, passed to the element view's setCurvingAngle.
	 */
	protected int selectedCurvingAngle = 0;

	/**
	 * Starts from the last text color, but the editor-side constructor replaces it with
	 * LATEST_OUTLINE_COLOR; a layer built from JSON keeps this initial value unless the
	 * configuration has "outlineColor".
	 */
	int outlineColor = LATEST_TEXT_COLOR;
	/**
	 * Outline width from 0 to 30 set by its seek bar; 0 makes updateElementViewUi draw a 0.1
	 * stroke in the text color instead of an outline.
	 */
	protected int selectedOutlineWidth = 0;
	View llLayerTextOption_OutlineWidth;
	protected SeekBar sbOutlineWidth = null;

    protected int textColor;
    /**
     * Text size in dp, applied with COMPLEX_UNIT_DIP or converted to px before it is set on the
     * view.
     */
    protected int textSize;
    /**
     * The Unicode text is shown when the font supports Unicode, otherwise the ASCII text is shown;
     * both are serialized.
     */
    protected String textContentInUnicode;
    protected String textContentInAscii;

    public String getTextContentInUnicode() {
    	return textContentInUnicode;
    }
	public void setTextContent(String textContentInUnicode, String textContentInAscii) {
		// Only the ASCII form is trimmed, so a null ASCII string throws NullPointerException.
		// Nothing is redrawn here; callers rely on a later updateElementViewUi.
		this.textContentInUnicode = textContentInUnicode;
		this.textContentInAscii = textContentInAscii.trim();
        log("setTextContent : " + textContentInUnicode + ", -- ; ("  + textContentInAscii + ") ");
    }


	protected CustomFont customFont;

	public CustomFont getCustomFont() {
		return customFont;
	}
	public void setCustomFont(CustomFont customFont) {
		// Stores the font without redrawing; updateElementViewUi reads its typeface, language and
		// case rules.
		this.customFont = customFont;
	}

	public int getTextSize() {
		return textSize;
	}
    /**
     * @param textSize text size in dp
     */
	public void setTextSize(int textSize) {
		// Only stores the value; it reaches the view on the next updateElementViewUi.
		this.textSize = textSize;
	}

	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
        // Also records the color as the last used one. The view is not touched, so callers follow
        // this with updateElementViewUi.
        LATEST_TEXT_COLOR = textColor;
		this.textColor = textColor;
	}


	@Override
	public TextView getElementView() {
		return elementView;
	}
	@Override
	@CallSuper
	protected void updateSizeReferenceFromElementView() {
		// Uses the element view's laid-out size in pixels, which is 0 by 0 before the first layout
		// pass.
		size = new Size(elementView.getWidth(), elementView.getHeight());
	}



	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region :: initializeInlineControls

	@Override
	@CallSuper
	protected void initializeInlineControls() {
		// The base class runs first, then the element view is sized to the stored size, and
		// finally the resize handles are added; they go into rootView after the element view and
		// so draw on top of it.
		super.initializeInlineControls();

		updateElementViewSize(getSize());
		initializeInlineControls_ResizeWidthAndHeightButtons();
	}

	@Override
	@CallSuper
	protected void showAllInlineButtons() {
		super.showAllInlineButtons();

		// Both handles share visibility with the base class buttons so the whole control set
		// appears and disappears together.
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

	@CallSuper
	protected void initializeInlineControls_ResizeWidthAndHeightButtons() {
		// resize - width
		imgInlineResizeWidthButton = (ImageView)editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_width_button, null, false);
		rootView.addView(imgInlineResizeWidthButton);
		FrameLayout.LayoutParams layoutParams_ResizeWidthButton = (FrameLayout.LayoutParams) imgInlineResizeWidthButton.getLayoutParams();
		layoutParams_ResizeWidthButton.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layoutParams_ResizeWidthButton.width = layoutParams_ResizeWidthButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
		// A zero margin keeps the handle flush with the layer's right edge; the height handle
		// below does the same at the bottom edge.
		layoutParams_ResizeWidthButton.rightMargin = FbbUtils.convertDpToPixels(context, 0);
		imgInlineResizeWidthButton.setLayoutParams(layoutParams_ResizeWidthButton);
		imgInlineResizeWidthButton.setOnTouchListener(new View.OnTouchListener() {

			private float lastTouchX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchX = event.getRawX();
					break;
				case MotionEvent.ACTION_MOVE:
					final int deltaX = (int) (event.getRawX() - lastTouchX);
					final int widthDiff = deltaX;
					doResizeByDelta(widthDiff, 0);
					lastTouchX = event.getRawX();
					break;
				// The floating button panel is repositioned only once the drag ends, not on every
				// move.
				case MotionEvent.ACTION_UP:
					editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
					break;
				default:
					// Unhandled actions such as ACTION_CANCEL return false so the event is not
					// consumed.
					return false;
				}
				return true;
			}
		});


		// resize - Height
		imgInlineResizeHeightButton = (ImageView)editor.parentActivity.getLayoutInflater().inflate(R.layout.partial_layer_inline_resize_height_button, null, false);
		rootView.addView(imgInlineResizeHeightButton);
		FrameLayout.LayoutParams layoutParams_ResizeHeightButton = (FrameLayout.LayoutParams) imgInlineResizeHeightButton.getLayoutParams();
		layoutParams_ResizeHeightButton.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		layoutParams_ResizeHeightButton.width = layoutParams_ResizeHeightButton.height = DEFAULT_SIZE_OF_INLINE_BUTTON;
		layoutParams_ResizeHeightButton.bottomMargin = FbbUtils.convertDpToPixels(context, 0);
		imgInlineResizeHeightButton.setLayoutParams(layoutParams_ResizeHeightButton);
		imgInlineResizeHeightButton.setOnTouchListener(new View.OnTouchListener() {

			private float lastTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					final int deltaY = (int) (event.getRawY() - lastTouchY);
					final int heightDiff = deltaY;
					doResizeByDelta(0,  heightDiff);
					lastTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					editor.updateFloatingOverlayButtonPanelBasedOnSelectedLayerPosition();
					break;
				default:
					return false;
				}
				return true;
			}
		});

	}

	// end region :: initializeInlineControls
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////




	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region :: resize functionality

	@Override
	protected Size getMinElementViewSizeInDp() {
		// Lazily creates a 40 by 40 dp minimum and caches it; doResizeByDelta converts it to
		// pixels on each call.
		if (minElementViewSizeInDp == null)
			minElementViewSizeInDp = new Size(40, 40); // min size is 40 dp
		return minElementViewSizeInDp;
	};

	@Override
	protected Size getMaxElementViewSizeInDp() {
		// Computed once from the editor's max size minus the container padding on both sides, then
		// cached, so later editor size changes are not reflected.
		if (maxElementViewSizeInDp == null) {
			/*
			 * max size limit so that layer doesn't surpass
			 * the layer container view
			 */
			maxElementViewSizeInDp = new Size(
					editor.getMaxSize().getWidth() - (editor.getLayerContainerPaddingInPx() * 2),
					editor.getMaxSize().getHeight() - (editor.getLayerContainerPaddingInPx() * 2));
		}
		return maxElementViewSizeInDp;
	}

	@Override
	protected void doResizeByDelta(int deltaX, int deltaY) {
		// Adds the pixel deltas to the current size, raises each side to the minimum, then, unless
		// the layer may leave the editor, lowers it to the space left between the layer's position
		// and the container's far edge. Example: editor width 1000 px, padding 20, layer x 300
		// gives a max width of 1000 - 40 - 300 = 660. The max check runs second, so when less room
		// is left than the minimum, the max wins.
		int newWidth = getSize().getWidth(), newHeight = getSize().getHeight();
		newWidth = newWidth + deltaX;
		newHeight = newHeight + deltaY;

		/**
		 * check if width and height is less than min allowed size or bigger
		 * than max allowed size
		 */
		if (newWidth < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth()))
			newWidth = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getWidth());
		if (newHeight < FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight()))
			newHeight = FbbUtils.convertDpToPixels(context, getMinElementViewSizeInDp().getHeight());
		if (!canGoOutsideEditor) {
			Size maxSize = new Size(editor.getSize().getWidth() - editor.getLayerContainerPaddingInPx()*2 - getPosition().x, editor.getSize().getHeight() - editor.getLayerContainerPaddingInPx() *2 - getPosition().y);
			if (newWidth > maxSize.getWidth())
				newWidth = maxSize.getWidth();
			if (newHeight > maxSize.getHeight())
				newHeight = maxSize.getHeight();
		}

			updateElementViewSize(new Size(newWidth, newHeight));

	}
	@Override
	protected void doResizeByDelta(int delta) {
		// Any pinch delta above 1 grows the text by exactly 2 dp and any below -1 shrinks it by 2,
		// whatever its size; deltas of -1 to 1 leave it unchanged. The clamp then keeps it in
		// range: size 159 with delta 5 gives 161, clamped to 160.
		float newTextSize = textSize;
		if(delta > 1){
			newTextSize += 2;
		} else if(delta < -1){
			newTextSize -= 2;
		}

		if (newTextSize < getMinTextSizeInDp())
			newTextSize = getMinTextSizeInDp();
		else if (newTextSize > getMaxTextSizeInDp())
			newTextSize = getMaxTextSizeInDp();
		this.textSize = (int) newTextSize;
		// Applies the size directly in dp instead of calling updateElementViewUi, so only the size
		// is re-set during the gesture.
		elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize);

	}

	/**
	 * Overridable so subclasses can change the bounds used by pinch resizing and the text size
	 * seek bar.
	 */
	protected int getMinTextSizeInDp() {
		return MIN_TEXT_SIZE_IN_DP;
	}
	protected int getMaxTextSizeInDp() {
		return MAX_TEXT_SIZE_IN_DP;
	}

	// end region :: resize functionality
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region::button panel control items

	@Override
	protected void initializeButtonPanelControls() {

		// Each group inflates its own container before adding items to it. The change text button
		// goes in last at index 1 of llLayerButtonPanelControls, so the base class has to have
		// created that panel first.
		super.initializeButtonPanelControls();

		initializeButtonPanelControls_OuterShadowOptionItems();
		initializeButtonPanelControls_AdvancedTextOptionItems();
		initializeButtonPanelControls_TextOptionItems();
		initializeButtonPanelControls_TextPresetsButton();
		initializeButtonPanelControls_ChangeTextButton();
	}

	@Override
	protected void initializeCommonOptionsPopupControls_DuplicateButton() {
		super.initializeCommonOptionsPopupControls_DuplicateButton();
		// Text layers show the duplicate action in both the common options popup and the layer
		// button panel.
		imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
		llDuplicateLayerButton.setVisibility(View.VISIBLE);
	}
	@Override
	protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(
			View clickedView) {
		// The base class gets the first chance at the click; ids it does not handle fall through
		// to this switch, and unknown ids return false.
		boolean handled = false;
		if(super.handleFloatingOverlayLayerButtonPanelButtonClick(clickedView))
			handled = true;
		else {

			switch (clickedView.getId()) {
			case R.id.llLayerInlineCenteredButton_changeText: // edit the text content
				// Editing the text is delegated to the layer callbacks through the same double-tap
				// path that the change text button uses.
				simpleLayerCallbacks.onDoubleTap(this);
				handled = true;
				break;
			case R.id.llLayerInlineCenteredButton_changeFontFamily: // show font
				// popup
				showFontFamilyChooserDialog(this);
				handled = true;
				break;
			case R.id.llLayerInlineCenteredButton_changeFontColor: // show text
				// color chooser
				showTextColorChooserDialog();
				handled = true;

				break;
			case R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions:
				showChangeOuterShadowOptionsPopup();
				handled = true;
				break;
			case R.id.llLayerInlineCenteredButton_showChangeTextOptions:
				showChangeTextOptionsPopup();
				handled = true;
				break;
				case R.id.llLayerInlineCenteredButton_showAdvancedTextOptions:
					showChangeAdvancedTextOptionsPopup();
					handled = true;
					break;
			}
		}
		return handled;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// region::text popup operations
	@CallSuper
	protected void initializeButtonPanelControls_TextPresetsButton() {
		// OVERRIDE IN CHILD CLASSES
	}
	/**
	 * Preferences key under which the preset list is stored as a single JSON array string.
	 */
	public static final String LIST_OF_TEXTVIEW_PRESETS = "LIST_OF_TEXTVIEW_PRESETS_V1";

	/**
	 * Replaces the whole stored list with the given presets; no merging with what was saved
	 * before.
	 */
	protected static void saveListOfPresetsToDisk(Context context, ArrayList<JSONObject> listOfPresets){
		JSONArray jsonArray = new JSONArray();
		for(JSONObject jsonObject : listOfPresets){
			jsonArray.put(jsonObject);
		}
		FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, jsonArray.toString());
	}
	protected static ArrayList<JSONObject> getListOfPresets(Context context){
		// On the first call nothing is stored, so the bundled asset file is read and copied into
		// preferences, and later calls read the stored copy. Presets without "timestamp" get a
		// random number from FbbUtils between 100 and 100000; this is added only to the returned
		// objects and reaches storage only if the caller saves the list. Any failure is logged and
		// the presets parsed so far are returned, so the result may be empty but is never null.
		ArrayList<JSONObject> presets = new ArrayList<JSONObject>();
		try {
			String json = FbbUtils.getStringFromSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, null);
			if (TextUtils.isEmpty(json)) {
				// need to read from assets
				json = FbbUtils.getJsonFromAssets(context, "editor" + File.separator + "textPresets" + File.separator + "configuration.json");
				FbbUtils.saveToSharedPreferences(context, LIST_OF_TEXTVIEW_PRESETS, json);
			}
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (!jsonObject.has("timestamp"))
					jsonObject.put("timestamp", FbbUtils.getRandomNumber(100, 100000));
				presets.add(jsonObject);
			}

		} catch (Exception e){
			e.printStackTrace();
		}
		return presets;
	}


	protected void showChangeTextOptionsPopup() {
		// Placement rule: anchor below the layer if more than 180 dp is free under it, else above
		// it if more than 180 dp is free over it, else below the matching panel button. Example at
		// density 3, screen height 1920 px: 180 dp is 540 px; a layer with bottom 1500 leaves 420
		// px below, and a top of 600 px is more than 540, so the popup opens above the layer
		// (gravity 0).
		if (textOptionsPopup == null) {
			View locationForAttachedView;
			int gravityToUse;
			Rect rectPositionOnScreen = getRectPositionOnScreen();
			// 1 = below the attached view, 0 = above it
			if (
					(FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 180))){
				locationForAttachedView = getElementView();
				gravityToUse = 1;
			} else if (rectPositionOnScreen.top >  FbbUtils.convertDpToPixels(getParentActivity(), 180)){
				locationForAttachedView = getElementView();
				gravityToUse = 0;
			} else{
				locationForAttachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showChangeTextOptions);
				gravityToUse = 1;
			}
			// The dismiss callback removes the shared container from its parent because an Android
			// view can have only one parent; without this the next show would try to attach an
			// already attached view. Clearing textOptionsPopup lets the next tap open a new
			// dialog.
			textOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerTextOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(locationForAttachedView).setGravity(gravityToUse)
					.setAnimationAlphaShow(200, 0.3f, 1.0f).setAnimationAlphaDismiss(200, 1.0f, 0.0f)
					.setTouchOutsideDismiss(true).setMatchParent(false)
					.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
						@Override
						public void onShow() {
							onTextOptionsPopupShown();
						}
					}).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeTextOptionsPopup : onDismissed");
							((ViewGroup) llLayerTextOptionsDialogView.getParent()).removeView(llLayerTextOptionsDialogView);
							textOptionsPopup = null;
						}
					}).setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent)).show();
		} else {
			log("Ignoring double click on show textOptionsPopup  popup ");
		}
	}

	@CallSuper
	protected void onTextOptionsPopupShown() {
		// Runs on every show to sync the controls with the current fields. Programmatic
		// setProgress reports fromUser false, so the listeners only refresh labels and do not
		// write values back.
		log("onTextOptionsPopupShown textSize : " + textSize);
		sbOutlineWidth.setProgress(selectedOutlineWidth);
		sbTextSize.setProgress(textSize);

		// The remove pattern button is visible only while a pattern is applied.
		if(textPattern == null)
			llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.GONE);
		else
			llLayerTextOptionsDialogView.findViewById(R.id.tvRemoveSelectedTextPatternButton).setVisibility(View.VISIBLE);

	}
	@Override
	public void showTutorialsIfNecessary() {
		// text layer shows no layer control tutorials
	}

	public TextLayer(final Editor editor, final String textContentInUnicode, final String textContentInAscii, final int textColor, final int textSize, final CustomFont customFont, SimpleLayerCallbacks simpleLayerCallbacks) {
		// Fields are assigned before initialize() because initialize ends with
		// updateElementViewUi, which reads all of them, customFont included. The outline and
		// shadow settings come from the static last-used values rather than from parameters.
		super(editor, LayerType.TEXT, simpleLayerCallbacks);

		this.textColor = textColor;
		this.textSize = textSize;
		this.textContentInUnicode = textContentInUnicode;
		this.textContentInAscii = textContentInAscii;
		this.customFont = customFont;
		log("TextLayer textSize : " + textSize + " ,, " + textContentInAscii + " ,, " + textContentInUnicode);

		outlineColor = LATEST_OUTLINE_COLOR;
		selectedOutlineWidth = LATEST_STROKE_WIDTH;

		outerShadowRadius = LATEST_OUTER_SHADOW_RADIUS;
		outerShadowColor = LATEST_OUTER_SHADOW_COLOR;
		outerShadowX = LATEST_OUTER_SHADOW_X;
		outerShadowY = LATEST_OUTER_SHADOW_Y;

		initialize();
	}
	public TextLayer(final Editor editor, JSONObject configuration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
		// All text fields come from the JSON parsed inside initialize(); updateElementViewUi then
		// dereferences customFont, so the configuration has to supply one.
		super(editor, LayerType.TEXT, configuration, savedInstanceStateConfiguration, simpleLayerCallbacks);
		initialize();
	}


	@CallSuper
	protected void initializeButtonPanelControls_TextOptionItems() {
		// The container must exist before the item methods run, since each adds itself to it; the
		// call order here is the order of the rows in the popup.
		llLayerTextOptionsDialogView = (LinearLayout)editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_options, null);
		initializeButtonPanelControls_TextOptionItem_TextPattern();
		initializeButtonPanelControls_TextOptionItem_OutlineColor();
		initializeButtonPanelControls_TextOptionItem_SetOutlineWidth();
		initializeButtonPanelControls_TextOptionItem_TextSize();
	}

	protected void showTextColorChooserDialog() {
		// The picker opens on the current text color; OK records the color as recent, stores it
		// and redraws everything, while cancel changes nothing.
		AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, textColor, true,
				new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialogV1 dialog, int color) {
						AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);

						TextLayer.this.setTextColor(color);
						updateElementViewUi();
					}

					@Override
					public void onCancel(AmbilWarnaDialogV1 dialog) {
					}
				});

		dialog.show();
	}
	public BitmapDrawable getTextPatternDrawable(){
		return textPatternDrawable;
	}
	protected void initializeButtonPanelControls_TextOptionItem_TextPattern() {
		View llTextPattern = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_pattern, null);
		llTextPattern.findViewById(R.id.tvRemoveSelectedTextPatternButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The text color is set again before the pattern is cleared, with the foreground
                // drawable removed and the button then hidden.
                setTextColor(getTextColor()); // work around - to force color back to the textview if any pattern was applied
                updateTextPattern(null);
                v.setVisibility(View.GONE);
			}
		});
		// Tapping anywhere else on the row opens the pattern chooser for this layer.
		llTextPattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTextPatternChooserDialog(TextLayer.this);
			}
		});
		llLayerTextOptionsDialogView.addView(llTextPattern);
	}
	protected static void showTextPatternChooserDialog(final TextLayer textLayer) {
		// The current pattern, if any, is rebuilt from its file name and passed so the chooser can
		// start from it; a null or empty name passes null.
		PatternItem toPass = null;
		if (!TextUtils.isEmpty(textLayer.textPattern))
			toPass = PatternItem.fromFileName(textLayer.getParentActivity(), textLayer.textPattern);
		SelectPatternFragment selectPatternFragment = SelectPatternFragment.newInstance(toPass, new SelectPatternFragment.SelectPatternFragmentListener() {
			@Override
			public void onPatternSelected(PatternItem patternItem) {
				textLayer.updateTextPattern(patternItem);
			}

			@Override
			public void onPatternCancelled() {

			}
		});
		selectPatternFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_pattern");
	}

    public void setTextPatternAnimationEnabled(final boolean newValue){
        isTextPatternAnimationEnabled = newValue;
    }
    public boolean isTextPatternAnimationEnabled(){
        return isTextPatternAnimationEnabled;
    }

    public void setTextPatternAnimationSettings(JSONArray jsonArray){
    	// Entries that are not numbers become 0 through optInt, and a null array gives an empty
    	// list; the other overload then pads it, so [90] becomes [90, 0, 0, 0].
    	ArrayList<Integer> temp = new ArrayList<Integer>();
		if(jsonArray != null) {
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				temp.add(jsonArray.optInt(i, 0));
			}
		}
		setTextPatternAnimationSettings(temp);
    }
    public void setTextPatternAnimationSettings(final ArrayList<Integer> newValue){
		// The existing list is cleared and refilled rather than replaced, so a list obtained
		// earlier from the getter sees the new values. Shorter input is padded with zeros to four
		// entries; longer input is kept whole.
		if(textPatternAnimationSettings == null)
			textPatternAnimationSettings = new ArrayList<Integer>();
		textPatternAnimationSettings.clear();
		textPatternAnimationSettings.addAll(newValue);
		// need to have 4 elements for rotation settings

		while(textPatternAnimationSettings.size() < 4)
			textPatternAnimationSettings.add(0);
    }
    public ArrayList<Integer> getTextPatternAnimationSettings(){
        // Lazy default of 0, 90, 180 and 270 for a layer that never had settings; note it differs
        // from the zero padding used by the setter.
        if(textPatternAnimationSettings == null) {
            textPatternAnimationSettings = new ArrayList<Integer>();
            textPatternAnimationSettings.add(0);
            textPatternAnimationSettings.add(90);
            textPatternAnimationSettings.add(180);
            textPatternAnimationSettings.add(270);
        }
        return textPatternAnimationSettings;
    }
	public String getSelectedTextPattern() {
		return textPattern;
	}
	public Bitmap getSelectedTextPatternBitmap() {
        // Uses the bitmap of the cached drawable when one exists, otherwise loads the image
        // through PatternItem from the stored file name.
        Bitmap bitmap;
        if(textPatternDrawable != null)
            bitmap = textPatternDrawable.getBitmap();
        else {
            PatternItem patternItem = PatternItem.fromFileName(getParentActivity(), getSelectedTextPattern());
            bitmap = patternItem.getOriginalImageSync(getParentActivity());
        }
        return bitmap;
	}

	public void updateTextPatternUsingFilename(String fileName){
        // A null or empty name removes the pattern; otherwise the name is turned into a
        // PatternItem the same way the parse methods do it.
        if(TextUtils.isEmpty(fileName))
            updateTextPattern(null);
        else
            updateTextPattern(PatternItem.fromFileName(context, fileName));
    }
	public void updateTextPattern(PatternItem patternItem) {
        // With null, both the name and the drawable are cleared and the view's foreground is
        // removed. Otherwise only the file name is kept, so it serializes as a plain string, and
        // the bitmap is wrapped in a drawable that repeats on both axes so a small tile fills the
        // whole text area.
        if (patternItem == null) {
            textPattern = null;
            textPatternDrawable = null;
            log("removed textPattern : " + patternItem);
			elementView.setForegroundDrawable(null);

		} else {
            // using file name to keep it consistent in code
            textPattern = patternItem.getOriginalImageFile().getName();
            Bitmap patternBitmap = patternItem.getOriginalImageSync(getParentActivity());
            textPatternDrawable = new BitmapDrawable(getParentActivity().getResources(),
                    patternBitmap);
            textPatternDrawable.setTileModeX(Shader.TileMode.REPEAT);
            textPatternDrawable.setTileModeY(Shader.TileMode.REPEAT);
            log("updateTextPattern textPattern : " + patternItem);
			elementView.setForegroundDrawable(textPatternDrawable);
		}
	}
	/**
	 * Static and so shared by all text layers: set when a font chooser opens, cleared on cancel,
	 * and read by the downloaded fonts dialog to refresh the chooser if it is still showing.
	 */
	static SelectFontFamilyFragment selectFontFamilyFragment;
	protected static void showFontFamilyChooserDialog(final TextLayer textLayer) {
		// The chooser lists fonts of the current font's language. Preview strings are cut to 40
		// characters plus "..": a 45-character text shows its first 40 characters and then "..",
		// 42 characters in all.
		CustomFontLanguage languageToUse = textLayer.customFont.getLanguage();
		String textContentInUnicode = textLayer.textContentInUnicode;
		String textContentInAscii = textLayer.textContentInAscii;
		
		String displayTextInUnicode = textContentInUnicode.toString();
		if(displayTextInUnicode.length() > 40)
			displayTextInUnicode = displayTextInUnicode.substring(0, 40) + "..";
		
		
		String displayTextInAscii = textContentInAscii.toString();
		if(displayTextInAscii.length() > 40)
			displayTextInAscii = displayTextInAscii.substring(0, 40) + "..";
		
		selectFontFamilyFragment = SelectFontFamilyFragment.newInstance(
				languageToUse, 
				displayTextInUnicode,
				displayTextInAscii,
				new SelectFontFamilyFragment.SelectFontFamilyFragmentListener() {
					@Override
					public void onFontFamilySelected(CustomFont customFont) {
						// After a pick the font is stored on the layer, saved as the last used
						// font for its language slot, and the whole view is redrawn.
						textLayer.setCustomFont(customFont);
						if (customFont.getLanguage() == CustomFontLanguage.HINDI) 
							LATEST_CUSTOM_FONT_LOCALE = customFont;
						else
							LATEST_CUSTOM_FONT_ENGLISH = customFont;
						textLayer.updateElementViewUi();
					}
					@Override
					public void onGetMoreFontsClicked() {
						// From the chooser the user can open the download dialog; it reloads the
						// chooser when it finishes.
						showDownloadedFontsManagerDialog(textLayer);
					}
					@Override
					public void onFontFamilyCancelled() {
						selectFontFamilyFragment = null;
					}
				});
		selectFontFamilyFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_select_font_family");
	}
	protected void initializeButtonPanelControls_TextOptionItem_TextSize() {
		View llTextSize = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_text_size, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llTextSize.findViewById(R.id.tvDisplayNameAndValueLabel);
		// The layout's initial label text is kept as the view's tag before any value is shown;
		// every seek bar item in this file does the same.
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbTextSize = (SeekBar)llTextSize.findViewById(R.id.sbTextSize);
		sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
				// Only user drags change the size. A drag below the minimum snaps the bar back to
				// the minimum, and that programmatic change reports fromUser false, so the stored
				// size keeps its previous value. Otherwise progress is taken as dp, converted to
				// px and set with COMPLEX_UNIT_PX.
				if (fromUser) {
					if (progress < getMinTextSizeInDp()){
						sbTextSize.setProgress(getMinTextSizeInDp());
					} else {
						int newTextSizeInPx = FbbUtils.convertDpToPixels(context, progress);
                        TextLayer.this.textSize = progress;
                        elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);
                    }
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While the thumb is dragged the popup switches to immersive mode, and back to
				// normal when it is released, so the user can see the text change underneath.
				setOptionsPopupToImmersiveMode(textOptionsPopup, llTextSize);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(textOptionsPopup, llTextSize);
			}
		});
		// The bar's max is the maximum text size in dp, so progress is read directly as dp.
		// incrementProgressBy only moves the current progress by 2; the plus and minus buttons
		// step by getKeyProgressIncrement instead.
		sbTextSize.setMax(getMaxTextSizeInDp());
		sbTextSize.incrementProgressBy(2);
		llTextSize.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reset goes back to the font's own default size rather than a fixed
						// value, and moves the bar to match.
						int newTextSizeInPx = FbbUtils.convertDpToPixels(context, getCustomFont().getDefaultFontSize());
						TextLayer.this.textSize = getCustomFont().getDefaultFontSize();
                        elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);
                        sbTextSize.setProgress(TextLayer.this.textSize);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbTextSize, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Minus acts only while the bar is above the minimum size; plus, below, acts only
				// while it is below its max. Both write the new progress to textSize and apply it
				// in pixels.
				int progress = sbTextSize.getProgress();
				if (progress > getMinTextSizeInDp()) {
					int newProgress =  progress - sbTextSize.getKeyProgressIncrement();
					sbTextSize.setProgress(newProgress);
                    TextLayer.this.textSize = newProgress;
					int newTextSizeInPx = FbbUtils.convertDpToPixels(context, newProgress);
					elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbTextSize.getProgress();
				if (progress != sbTextSize.getMax()) {
					int newProgress = progress +  sbTextSize.getKeyProgressIncrement();
					sbTextSize.setProgress(newProgress);
                    TextLayer.this.textSize = newProgress;
					int newTextSizeInPx = FbbUtils.convertDpToPixels(context, newProgress);
					elementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeInPx);
				}
			}
		});
		llLayerTextOptionsDialogView.addView(llTextSize);
	}

	protected static void showDownloadedFontsManagerDialog(final TextLayer textLayer) {
		// Opens the font download dialog full screen and not cancelable; when the user finishes,
		// the shared chooser reloads its downloaded fonts, but only if it is still visible.
		BrowseNewFontsFragment browseNewFontsFragment = BrowseNewFontsFragment.newInstance(new BrowseNewFontsFragment.BrowseNewFontsFragmentListener() {
			@Override
			public void onBrowseNewFontsFragmentDone() {
				if (selectFontFamilyFragment != null && selectFontFamilyFragment.isVisible())
					selectFontFamilyFragment.reloadDownloadedFonts();
			}
		});
		browseNewFontsFragment.setCancelable(false);
		browseNewFontsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
		browseNewFontsFragment.show(textLayer.getParentActivity().getSupportFragmentManager(), "fragment_browse_new_fonts");
	}


    // Set text align horizontal

    protected void  initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal() {
        // Each radio button's tag holds the alignment string that is stored. A checkedId of -1
        // arrives when the group is cleared, such as by clearCheck when the advanced popup opens,
        // and is ignored.
        llLayerTextOption_SetTextAlignmentHorizontal = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_horizontal, null);
        sgTextAlignmentHorizontal = (SegmentedGroup)llLayerTextOption_SetTextAlignmentHorizontal.findViewById(R.id.sgTextAlignment);
        sgTextAlignmentHorizontal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId > -1){
                    RadioButton rb = (RadioButton)radioGroup.findViewById(checkedId);
                    if(rb != null) {
                        String textAlignment = rb.getTag().toString();
                        setSelectedTextAlignmentHorizontal(textAlignment);
                    }
                }
            }
        });
        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetTextAlignmentHorizontal);
    }

    protected void setSelectedTextAlignmentHorizontal(String newValue) {
        // Alignment changes redraw the whole view, because gravity is chosen from both alignment
        // fields in updateElementViewUi.
        this.selectedTextAlignmentHorizontal = newValue;
        updateElementViewUi();
    }
    // Set text align vertical

	protected void  initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical() {
		// Same pattern as the horizontal group; the tags here must be "top", "center" or "bottom"
		// to match the gravity switch.
		llLayerTextOption_SetTextAlignmentVertical = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_text_alignment_vertical, null);
		sgTextAlignmentVertical = (SegmentedGroup)llLayerTextOption_SetTextAlignmentVertical.findViewById(R.id.sgTextAlignment);
		sgTextAlignmentVertical.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if(checkedId > -1){
					RadioButton rb = (RadioButton)radioGroup.findViewById(checkedId);
					if(rb != null) {
						String textAlignment = rb.getTag().toString();
						setSelectedTextAlignmentVertical(textAlignment);
					}
				}
			}
		});
		llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetTextAlignmentVertical);
	}

	protected void setSelectedTextAlignmentVertical(String newValue) {
		this.selectedTextAlignmentVertical = newValue;
		updateElementViewUi();
	}

	// outer shadow
	protected void showChangeOuterShadowOptionsPopup() {
		// Uses the same 180 dp placement rule and the same reuse of one container as the text
		// options popup, anchored to the shadow button as a last resort.
		if(outerShadowOptionsPopup == null) {
			View locationForAttachedView;
			int gravityToUse;
			Rect rectPositionOnScreen = getRectPositionOnScreen();
			if (
					(FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 180))){
				locationForAttachedView = getElementView();
				gravityToUse = 1;
			} else if (rectPositionOnScreen.top >  FbbUtils.convertDpToPixels(getParentActivity(), 180)){
				locationForAttachedView = getElementView();
				gravityToUse = 0;
			} else{
				locationForAttachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showTextOuterShadowOptions);
				gravityToUse = 1;
			}

			// code for easy dialog
			outerShadowOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerOuterShadowOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(locationForAttachedView)
					.setGravity(gravityToUse)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200, 1.0f, 0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
						@Override
						public void onShow() {
							initializeButtonPanelControls_OuterShadowOptionsPopupShown();
						}
					})
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("outerShadowOptionsPopup : onDismissed");
							((ViewGroup)llLayerOuterShadowOptionsDialogView.getParent()).removeView(llLayerOuterShadowOptionsDialogView);
							outerShadowOptionsPopup = null;
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent))
					.show();
		} else {
			log("Ignoring double click on show outerShadowOptionsPopup  popup ");
		}
	}

	@CallSuper
	protected void initializeButtonPanelControls_OuterShadowOptionsPopupShown() {
		// The stored offsets are moved into the 0 to 40 range of the bars: an X offset of -5
		// becomes progress 15. These programmatic changes do not write values back.
		log("outerShadowOptionsPopup textSize : " + outerShadowRadius);
		sbOuterShadowRadius.setProgress(outerShadowRadius);
		sbOuterShadowX.setProgress(outerShadowX + 20);
		sbOuterShadowY.setProgress(outerShadowY + 20);

	}
	@CallSuper
	protected void initializeButtonPanelControls_OuterShadowOptionItems() {
		// The container is filled in row order: color, radius, X offset, Y offset.
		llLayerOuterShadowOptionsDialogView = (LinearLayout)editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_storke_options, null);
        initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor();
		initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius();
		initializeButtonPanelControls_OuterShadowOptionItem_ShadowX();
		initializeButtonPanelControls_OuterShadowOptionItem_ShadowY();
	}

	protected void setSelectedOuterShadowColor(int color){
		// Only the shadow is redrawn, not the rest of the view.
		outerShadowColor = color;
		LATEST_OUTER_SHADOW_COLOR = color;
		updateShadowOfElement();
	}

	protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowColor() {
		View llShadowColor = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_color, null);
		llShadowColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOuterShadowColorChooserDialog();
			}
		});
		llLayerOuterShadowOptionsDialogView.addView(llShadowColor);
	}
	protected void showOuterShadowColorChooserDialog() {

		// The picker opens on the current shadow color; OK records it as recent and applies it,
		// while cancel does nothing.
		AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, outerShadowColor, true,
				new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialogV1 dialog, int color) {
						AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
						setSelectedOuterShadowColor(color);
					}

					@Override
					public void onCancel(AmbilWarnaDialogV1 dialog) {
					}
				});

		dialog.show();
	}

	protected void setSelectedOuterShadowRadius(int outerShadowRadius) {
		// Unlike the color and offset setters, this one redraws the whole view, which also
		// re-applies the shadow.
		this.outerShadowRadius = outerShadowRadius;
		LATEST_OUTER_SHADOW_RADIUS = outerShadowRadius;
		updateElementViewUi();
	}
	protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowRadius() {
		View llRadius = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_radius, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llRadius.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbOuterShadowRadius = (SeekBar)llRadius.findViewById(R.id.sbRadius);
		sbOuterShadowRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);
				if(fromUser) {
					setSelectedOuterShadowRadius(progress);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, llRadius);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(outerShadowOptionsPopup, llRadius);
			}
		});
		// The blur radius runs from 0 to 20 in steps of 1.
		sbOuterShadowRadius.setMax(20);
		sbOuterShadowRadius.incrementProgressBy(1);
		llRadius.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reset sets the radius to 0, which removes the shadow, then moves the bar
						// to the stored value.
						setSelectedOuterShadowRadius(0);
						sbOuterShadowRadius.setProgress(outerShadowRadius);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbOuterShadowRadius, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOuterShadowRadius.getProgress();
				// Minus stops at 0; plus, below, stops at the bar's max.
				if (progress != 0) {
					int newProgress =  progress - sbOuterShadowRadius.getKeyProgressIncrement();
					sbOuterShadowRadius.setProgress(newProgress);
					setSelectedOuterShadowRadius(newProgress);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOuterShadowRadius.getProgress();
				if (progress != sbOuterShadowRadius.getMax()) {
					int newProgress = progress +  sbOuterShadowRadius.getKeyProgressIncrement();
					sbOuterShadowRadius.setProgress(newProgress);
					setSelectedOuterShadowRadius(newProgress);
				}
			}
		});
		llLayerOuterShadowOptionsDialogView.addView(llRadius);
	}
	
	protected void setSelectedOuterShadowX(int outerShadowX) {
		// Stores the horizontal offset, records it as the last used value and redraws only the
		// shadow.
		this.outerShadowX = outerShadowX;
		LATEST_OUTER_SHADOW_X = outerShadowX;
		updateShadowOfElement();
	}
	protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowX() {
		View llShadowX = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_x, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llShadowX.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbOuterShadowX = (SeekBar)llShadowX.findViewById(R.id.sbValue);
		sbOuterShadowX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// seek bar range 0..40 maps to offset -20..20
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 20);
				log("sbOuterShadowX onProgressChanged : " + progress + " , " + fromUser);
				if(fromUser) {
					setSelectedOuterShadowX(progress - 20);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, llShadowX);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(outerShadowOptionsPopup, llShadowX);
			}
		});
		// A bar of 0 to 40 gives offsets of -20 to 20; reset returns to offset 0, which is
		// progress 20.
		sbOuterShadowX.setMax(40);
		sbOuterShadowX.incrementProgressBy(1);
		llShadowX.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setSelectedOuterShadowX(0);
						sbOuterShadowX.setProgress(20);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbOuterShadowX, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new progress is changed back to an offset before it is stored: progress 20
				// minus one step gives 19, an offset of -1.
				int progress = sbOuterShadowX.getProgress();
				if (progress != 0) {
					int newProgress =  progress - sbOuterShadowX.getKeyProgressIncrement();
					sbOuterShadowX.setProgress(newProgress);
					setSelectedOuterShadowX(newProgress - 20);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOuterShadowX.getProgress();
				if (progress != sbOuterShadowX.getMax()) {
					int newProgress = progress +  sbOuterShadowX.getKeyProgressIncrement();
					sbOuterShadowX.setProgress(newProgress);
					setSelectedOuterShadowX(newProgress - 20);
				}
			}
		});
		llLayerOuterShadowOptionsDialogView.addView(llShadowX);
	}
	
	protected void setSelectedOuterShadowY(int outerShadowY) {
		// Stores the vertical offset, records it as the last used value and redraws only the
		// shadow.
		this.outerShadowY = outerShadowY;
		LATEST_OUTER_SHADOW_Y = outerShadowY;
		updateShadowOfElement();
	}
	protected void initializeButtonPanelControls_OuterShadowOptionItem_ShadowY() {
		View llShadowY = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_outer_shadow_option_shadow_y, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llShadowY.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbOuterShadowY = (SeekBar)llShadowY.findViewById(R.id.sbValue);
		sbOuterShadowY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// seek bar range 0..40 maps to offset -20..20
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress - 20);
				log("sbOuterShadowY onProgressChanged : " + progress + " , " + fromUser);
				if(fromUser) {
					setSelectedOuterShadowY(progress - 20);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(outerShadowOptionsPopup, llShadowY);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(outerShadowOptionsPopup, llShadowY);
			}
		});
		// Same mapping as the X bar: progress 0 to 40 gives offsets -20 to 20, and reset returns
		// to progress 20.
		sbOuterShadowY.setMax(40);
		sbOuterShadowY.incrementProgressBy(1);
		llShadowY.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setSelectedOuterShadowY(0);
						sbOuterShadowY.setProgress(20);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbOuterShadowY, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Minus stops at progress 0 and plus stops at the max; both store progress minus
				// 20.
				int progress = sbOuterShadowY.getProgress();
				if (progress != 0) {
					int newProgress =  progress - sbOuterShadowY.getKeyProgressIncrement();
					sbOuterShadowY.setProgress(newProgress);
					setSelectedOuterShadowY(newProgress - 20);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOuterShadowY.getProgress();
				if (progress != sbOuterShadowY.getMax()) {
					int newProgress = progress +  sbOuterShadowY.getKeyProgressIncrement();
					sbOuterShadowY.setProgress(newProgress);
					setSelectedOuterShadowY(newProgress - 20);
				}
			}
		});
		llLayerOuterShadowOptionsDialogView.addView(llShadowY);
	}

	protected void updateShadowOfElement() {
		// Existing shadows are cleared first so repeated calls do not stack them; a shadow is
		// added again only when the radius is above 0, with X and Y as offsets.
		elementView.clearOuterShadows();
		if (outerShadowRadius > 0) {
			elementView.addOuterShadow(outerShadowRadius, outerShadowX, outerShadowY, outerShadowColor);
			elementView.invalidate();
		}
    }

	// advanced options[underline/strike-through, text-alignment ]

	protected void showChangeAdvancedTextOptionsPopup() {
		// Same placement logic as the other popups, but with a 260 dp threshold, since this popup
		// holds more rows.
		if(advancedTextOptionsPopup == null) {
			View locationForAttachedView;
			int gravityToUse;
			Rect rectPositionOnScreen = getRectPositionOnScreen();
			if (
					(FbbApplication.getDeviceScreenInfo().heightPixels - rectPositionOnScreen.bottom > FbbUtils.convertDpToPixels(getParentActivity(), 260))){
				locationForAttachedView = getElementView();
				gravityToUse = 1;
			} else if (rectPositionOnScreen.top >  FbbUtils.convertDpToPixels(getParentActivity(), 260)){
				locationForAttachedView = getElementView();
				gravityToUse = 0;
			} else{
				locationForAttachedView = editor.floatingOverlayLayerButtonPanel.findViewById(R.id.llLayerInlineCenteredButton_showAdvancedTextOptions);
				gravityToUse = 1;
			}
			advancedTextOptionsPopup = new EasyDialog(editor.parentActivity).setLayout(llLayerAdvancedTextOptionsDialogView)
					.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
					.setLocationByAttachedView(locationForAttachedView)
					.setGravity(gravityToUse)
					.setAnimationAlphaShow(200, 0.3f, 1.0f)
					.setAnimationAlphaDismiss(200, 1.0f, 0.0f)
					.setTouchOutsideDismiss(true)
					.setMatchParent(false)
					.setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
						@Override
						public void onShow() {
							onAdvancedTextOptionsPopupShown();
						}
					})
					.setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
						@Override
						public void onDismissed() {
							log("showChangeAdvancedTextOptionsPopup : onDismissed");
							((ViewGroup) llLayerAdvancedTextOptionsDialogView.getParent()).removeView(llLayerAdvancedTextOptionsDialogView);
							advancedTextOptionsPopup = null;
						}
					})
					.setMarginLeftAndRight(24, 24)
					.setOutsideColor(context.getResources().getColor(R.color.transparent))
					.show();
		} else {
			log("Ignoring double click on show advancedTextOptionsPopup  popup ");
		}
	}

	@CallSuper
	protected void onAdvancedTextOptionsPopupShown() {
		// Radio groups are cleared and the stored value's button is checked again. The change
		// listener fires and stores the same string.
		log("onAdvancedTextOptionsPopupShown textSize : " + textSize);
		
		sgTextAlignmentHorizontal.clearCheck();
		((RadioButton)sgTextAlignmentHorizontal.findViewWithTag(selectedTextAlignmentHorizontal)).setChecked(true);
		
		sgTextAlignmentVertical.clearCheck();
		((RadioButton)sgTextAlignmentVertical.findViewWithTag(selectedTextAlignmentVertical)).setChecked(true);
		
		cbSetStrikeThrough.setChecked(isStrikeThrough);
		cbSetUnderline.setChecked(isUnderline);
		
		// These invert the bar mappings: line spacing progress is (s - 1) * 10 + 10, so 1.5 gives
		// 15, and letter spacing progress is s * 100 + 10, so 0.05 gives 15. The int cast
		// truncates, so 1.25 gives 12.
		float lineSpacingProgress  = (selectedLineSpacing - 1);
		lineSpacingProgress = lineSpacingProgress * 10;
		lineSpacingProgress += 10; 
		sbLineSpacing.setProgress((int)(lineSpacingProgress));
		float letterSpacingProgress = selectedLetterSpacing;
		letterSpacingProgress = letterSpacingProgress * 100;
		letterSpacingProgress += 10;
		sbLetterSpacing.setProgress((int) (letterSpacingProgress));
		
	}


	@CallSuper
	protected void initializeButtonPanelControls_AdvancedTextOptionItems() {

		// The container must exist before the item methods add their rows; the call order sets the
		// row order.
		llLayerAdvancedTextOptionsDialogView = (LinearLayout)editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_advanced_text_options, null);

		// 1 - text underline / strikeThrough
		initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough();
        initializeButtonPanelControls_TextOptionItem_SetTextAlignmentHorizontal();
        initializeButtonPanelControls_TextOptionItem_SetTextAlignmentVertical();
        initializeButtonPanelControls_TextOptionItem_SetLineSpacing();
        initializeButtonPanelControls_TextOptionItem_SetLetterSpacing();
        initializeButtonPanelControls_TextOptionItem_SetCurvingAngle();
        // The letter spacing row is hidden before Lollipop because TextView.setLetterSpacing
        // exists only from API 21.
        if(!FbbApplication.isAndroidLollipop5_0OrGreater)
        	llLayerTextOption_LetterSpacing.setVisibility(View.GONE);
	}

	protected void initializeButtonPanelControls_TextOptionItem_SetUnderlinePlusStrikeThrough() {
        // The underline and strike-through rows share one inflated layout; a tap anywhere on a row
        // toggles its value.
        View llLayerTextOption_SetUnderlinePlusStrikeThrough = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_underline_plus_strike_through, null);

		llLayerTextOption_SetUnderline = llLayerTextOption_SetUnderlinePlusStrikeThrough.findViewById(R.id.llLayerTextOption_SetUnderline);
		cbSetUnderline = (CheckBox)llLayerTextOption_SetUnderline.findViewById(R.id.cbSetUnderline);
		llLayerTextOption_SetUnderline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setIsUnderline(!isUnderline);
			}
		});
        TextView tvSampleUnderlined = (TextView)llLayerTextOption_SetUnderline.findViewById(R.id.tvSampleUnderlined) ;
        // The sample labels get the matching paint flag so each row previews its effect.
        tvSampleUnderlined.setPaintFlags(tvSampleUnderlined.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		llLayerTextOption_SetStrikeThrough = llLayerTextOption_SetUnderlinePlusStrikeThrough.findViewById(R.id.llLayerTextOption_SetStrikeThrough);
		cbSetStrikeThrough = (CheckBox)llLayerTextOption_SetStrikeThrough.findViewById(R.id.cbSetStrikeThrough);
		llLayerTextOption_SetStrikeThrough.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setIsStrikeThrough(!isStrikeThrough);
			}
		});
        TextView tvSampleStrikeThrough = (TextView)llLayerTextOption_SetStrikeThrough.findViewById(R.id.tvSampleStrikeThrough) ;
        tvSampleStrikeThrough.setPaintFlags(tvSampleStrikeThrough.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_SetUnderlinePlusStrikeThrough);
	}
	protected void setIsUnderline(final boolean newValue) {
		// OR-ing adds only the underline bit and AND-ing with its complement removes only that
		// bit, so other paint flags such as strike-through are untouched. The checkbox is updated
		// too, so the advanced options controls must have been built before this is called.
		this.isUnderline = newValue;

		if (this.isUnderline)
			elementView.setPaintFlags(elementView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			elementView.setPaintFlags(elementView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

		cbSetUnderline.setChecked(isUnderline);
	}
	protected void setIsStrikeThrough(final boolean newValue) {
		// Same bitwise toggle for the strike-through bit; it also needs the checkbox to exist.
		this.isStrikeThrough = newValue;
		
		if (this.isStrikeThrough)
			elementView.setPaintFlags(elementView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			elementView.setPaintFlags(elementView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		
		cbSetStrikeThrough.setChecked(isStrikeThrough);
	}

	

	protected void initializeButtonPanelControls_TextOptionItem_OutlineColor() {
		// Tapping the row opens a color picker seeded with the current outline color.
		View llOutlineColor = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_outline_color, null);
		llOutlineColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOutlineColorChooserDialog();
			}
		});
		llLayerTextOptionsDialogView.addView(llOutlineColor);
	}
	protected void showOutlineColorChooserDialog() {

		// OK records the color as recent and applies it; cancel does nothing.
		AmbilWarnaDialogV2 dialog = new AmbilWarnaDialogV2(editor, outlineColor, true,
				new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialogV1 dialog, int color) {
						AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
						setSelectedOutlineColor(color);
					}

					@Override
					public void onCancel(AmbilWarnaDialogV1 dialog) {
					}
				});

		dialog.show();
	}
	public void setSelectedOutlineColor(int color){
		// Records the color as last used and redraws the whole view, because the stroke is set in
		// updateElementViewUi.
		LATEST_OUTLINE_COLOR = color;
		outlineColor = color;
		updateElementViewUi();
	}

	protected void initializeButtonPanelControls_TextOptionItem_SetOutlineWidth() {
		// The outline width bar runs 0 to 30 and starts at 0; each show moves it to
		// selectedOutlineWidth.
		llLayerTextOption_OutlineWidth = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_outline_width, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llLayerTextOption_OutlineWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbOutlineWidth = (SeekBar)llLayerTextOption_OutlineWidth.findViewById(R.id.sbOutlineWidth);
		sbOutlineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A negative progress is neither shown in the label nor stored; the bar is snapped
				// to 0 instead.
				if(progress >= 0)
					setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

				if (fromUser) {
					if (progress < 0){
						sbOutlineWidth.setProgress(0);
					} else {
						setSelectedOutlineWidth(progress);
					}
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(textOptionsPopup, llLayerTextOption_OutlineWidth);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(textOptionsPopup, llLayerTextOption_OutlineWidth);
			}
		});
		sbOutlineWidth.setMax(30);
		sbOutlineWidth.incrementProgressBy(1);
		sbOutlineWidth.setProgress(0);
		llLayerTextOption_OutlineWidth.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reset moves the bar to 0 and stores 0, which makes updateElementViewUi
						// use the thin stroke in the text color.
						sbOutlineWidth.setProgress(0);
						setSelectedOutlineWidth(0);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbOutlineWidth, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOutlineWidth.getProgress();
				// Minus stops at 0 and plus stops at the max; each stores the new progress
				// directly as the width.
				if (progress != 0) {
					int newProgress =  progress - sbOutlineWidth.getKeyProgressIncrement();
					sbOutlineWidth.setProgress(newProgress);
					setSelectedOutlineWidth(newProgress);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbOutlineWidth.getProgress();
				if (progress != sbOutlineWidth.getMax()) {
					int newProgress = progress +  sbOutlineWidth.getKeyProgressIncrement();
					sbOutlineWidth.setProgress(newProgress);
					setSelectedOutlineWidth(newProgress);
				}
			}
		});
		llLayerTextOptionsDialogView.addView(llLayerTextOption_OutlineWidth);
	}
	public void setSelectedOutlineWidth(int newValue) {
		// Records the width as last used and redraws the whole view so the stroke is set again.
		LATEST_STROKE_WIDTH = newValue;
		selectedOutlineWidth = newValue;
		updateElementViewUi();
	}

	
	protected void initializeButtonPanelControls_TextOptionItem_SetLineSpacing() {
		// Progress p maps to a multiplier of 1 + (p - 10) / 10, so 10 gives 1.0, 13 gives 1.3 and
		// 20 gives 2.0. Progress below 1 is snapped up, so the smallest value is 0.1.
		llLayerTextOption_LineSpacing = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_line_spacing, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llLayerTextOption_LineSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbLineSpacing = (SeekBar)llLayerTextOption_LineSpacing.findViewById(R.id.sbLineSpacing);
		sbLineSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress >= 1)
					setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, 1 + ((progress -10) / 10f));

				if (fromUser) {
					if (progress < 1){
						sbLineSpacing.setProgress(1);
					} else {
						setSelectedLineSpacing(1 + ((progress - 10) / 10f));
					}
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_LineSpacing);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_LineSpacing);
			}
		});
		
		sbLineSpacing.setMax(20);
		sbLineSpacing.incrementProgressBy(1);
		// The bar starts at progress 10, which is the normal spacing of 1.0; reset returns to it.
		sbLineSpacing.setProgress(10);
		llLayerTextOption_LineSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sbLineSpacing.setProgress(10);
						setSelectedLineSpacing(1);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbLineSpacing, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbLineSpacing.getProgress();
				// Minus stops at progress 1 to match the snap rule of the drag listener; plus
				// stops at the max.
				if (progress != 1) {
					int newProgress =  progress - sbLineSpacing.getKeyProgressIncrement();
					sbLineSpacing.setProgress(newProgress);
					setSelectedLineSpacing(1 + ((newProgress - 10) / 10f));
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbLineSpacing.getProgress();
				if (progress != sbLineSpacing.getMax()) {
					int newProgress = progress +  sbLineSpacing.getKeyProgressIncrement();
					sbLineSpacing.setProgress(newProgress);
					setSelectedLineSpacing(1 + ((newProgress - 10) / 10f));
				}
			}
		});
		llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_LineSpacing);
	}
	protected void setSelectedLineSpacing(float newValue) {
		// Applied straight to the view without a full redraw; the extra spacing argument is always
		// 0.
		selectedLineSpacing = newValue;
		elementView.setLineSpacing(0, newValue);
	}


	protected void initializeButtonPanelControls_TextOptionItem_SetLetterSpacing() {
		// Progress p maps to (p - 10) / 100, so 13 gives 0.03, 20 gives 0.10 and the smallest
		// allowed progress of 1 gives -0.09.
		llLayerTextOption_LetterSpacing = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_letter_spacing, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llLayerTextOption_LetterSpacing.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbLetterSpacing = (SeekBar)llLayerTextOption_LetterSpacing.findViewById(R.id.sbLetterSpacing);
		sbLetterSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, (progress -10) / 100f);

				if (fromUser) {
					if (progress < 1){
						sbLetterSpacing.setProgress(1);
					} else {
						setSelectedLetterSpacing((progress -10) / 100f);
					}
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_LetterSpacing);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_LetterSpacing);
			}
		});
		sbLetterSpacing.setMax(20);
		sbLetterSpacing.incrementProgressBy(1);
		// Progress 10 is zero letter spacing, the default; reset returns to it.
		sbLetterSpacing.setProgress(10);
		llLayerTextOption_LetterSpacing.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sbLetterSpacing.setProgress(10);
						setSelectedLetterSpacing(0);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbLetterSpacing, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbLetterSpacing.getProgress();
				// Minus stops at progress 1 and plus at the max, matching the snap used during
				// drags.
				if (progress != 1) {
					int newProgress =  progress - sbLetterSpacing.getKeyProgressIncrement();
					sbLetterSpacing.setProgress(newProgress);
					setSelectedLetterSpacing((newProgress -10) / 100f);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbLetterSpacing.getProgress();
				if (progress != sbLetterSpacing.getMax()) {
					int newProgress = progress +  sbLetterSpacing.getKeyProgressIncrement();
					sbLetterSpacing.setProgress(newProgress);
					setSelectedLetterSpacing((newProgress -10) / 100f);
				}
			}
		});
		llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_LetterSpacing);
	}
	@TargetApi(21)
	protected void setSelectedLetterSpacing(float newValue) {
		selectedLetterSpacing = newValue;
		// The value is stored on every API level so it is kept in JSON, but it is only applied on
		// Lollipop and later; @TargetApi marks the guarded call for lint.
		if (FbbApplication.isAndroidLollipop5_0OrGreater) {
			elementView.setLetterSpacing(newValue);
		}
	}

	// curving angle
	protected void initializeButtonPanelControls_TextOptionItem_SetCurvingAngle() {
		// The bar's 720 units give one degree each; its default of 360 is angle 0. For example,
		// progress 450 gives an angle of 90.
		llLayerTextOption_CurvingAngle = editor.parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_layer_text_option_set_curving_angle, null);
		final TextView tvDisplayNameAndValueLabel = (TextView)llLayerTextOption_CurvingAngle.findViewById(R.id.tvDisplayNameAndValueLabel);
		if(tvDisplayNameAndValueLabel != null)
			tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
		sbCurvingAngle = (SeekBar)llLayerTextOption_CurvingAngle.findViewById(R.id.sbCurvingAngle);
		sbCurvingAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// seek bar range 0..720 maps to angle -360..360
				int newCurving = progress - 360;
					setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, newCurving);

				if (fromUser) {
					setSelectedCurvingAngle(newCurving);
					editor.showResetDefaultValueOfLayerOptionTutorialIfRequired();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToImmersiveMode(advancedTextOptionsPopup, llLayerTextOption_CurvingAngle);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setOptionsPopupToNormalMode(advancedTextOptionsPopup, llLayerTextOption_CurvingAngle);
			}
		});
		sbCurvingAngle.setMax(720);
		// This moves the progress by 10 before it is set to 360; the plus and minus buttons use
		// the key increment.
		sbCurvingAngle.incrementProgressBy(10);
		sbCurvingAngle.setProgress(360);
		llLayerTextOption_CurvingAngle.findViewById(R.id.imgResetToDefaultValueButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sbCurvingAngle.setProgress(360);
						setSelectedCurvingAngle(0);
					}
				}
		);
		addPlusAndMinusButtonsToSeekBar(sbCurvingAngle, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbCurvingAngle.getProgress();
				if (progress >= 0) {
					int newProgress =  progress - sbCurvingAngle.getKeyProgressIncrement();
					sbCurvingAngle.setProgress(newProgress);
					// The angle is read back from the bar after setProgress, so it uses the
					// clamped progress: minus at progress 0 keeps it at 0 and gives -360.
					setSelectedCurvingAngle(sbCurvingAngle.getProgress() - 360);
				}
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int progress = sbCurvingAngle.getProgress();
				if (progress <= sbCurvingAngle.getMax()) {
					int newProgress = progress +  sbCurvingAngle.getKeyProgressIncrement();
					sbCurvingAngle.setProgress(newProgress);
					setSelectedCurvingAngle(sbCurvingAngle.getProgress() - 360);
				}
			}
		});
		llLayerAdvancedTextOptionsDialogView.addView(llLayerTextOption_CurvingAngle);
	}

	protected void setSelectedCurvingAngle(int newValue) {
		// Sets the angle on the view and then runs a full redraw, which sets it once more from the
		// stored field.
		selectedCurvingAngle = newValue;
		elementView.setCurvingAngle(newValue);

		updateElementViewUi();
	}

	@CallSuper
	protected void initializeButtonPanelControls_ChangeTextButton() {
		// The change text button goes in at index 1 of the panel and, like the inline button, is
		// handled by the layer callbacks' onDoubleTap.
		llButtonPanelChangeTextButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_text_button, null);
		llLayerButtonPanelControls.addView(llButtonPanelChangeTextButton, 1);
		llButtonPanelChangeTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				simpleLayerCallbacks.onDoubleTap(TextLayer.this);
			}
		});
	}
	protected View llButtonPanelChangeTextButton;
	// end region::button panel control items
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////



	@Override
	protected void initialize() {
		// Order matters: the base class setup first, then the element view, because the parse
		// methods call setters that use it. Saved instance state wins over the template. A
		// JSONException is only logged, leaving what was parsed so far, and the view is still
		// redrawn.
		super.initialize();

		initializeElementView();

		try {
			if (savedInstanceStateConfiguration != null)
				parseSavedInstanceStateConfiguration();
			else
				parseTemplateConfiguration();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateElementViewUi();
	}



	@Override
	protected void initializeElementView() {
		// The view wraps its content, sits at the top-left of rootView and uses the default margin
		// on all four sides, which is 0 for text layers.
		elementView = new MagicTextView(context, this);
		//
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.leftMargin = layoutParams.topMargin = layoutParams.rightMargin = layoutParams.bottomMargin = getDefaultMarginOfElementViewInPx();
		elementViewLayoutParams = layoutParams;
		//
		elementView.setLayoutParams(elementViewLayoutParams);
		rootView.addView(elementView);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void updateElementViewUi() {
		// Re-applies every stored field to the view, so it is safe to call after any change. The
		// text is chosen first: Unicode when the font supports it, with extra handling for HINDI
		// fonts and upper-case-only fonts, and otherwise the ASCII text.
		super.updateElementViewUi();

        if(customFont.isUnicodeSupported()) {
			if(customFont.getLanguage() == CustomFontLanguage.HINDI){
				// Three literal replacements are run in sequence, each on the previous result,
				// before the text is set; changing their order changes the output.
				String tempUnicodeTextContent = this.textContentInUnicode.replace("\u0d7b\u0d31\u0d46",  "\u0d28\u0d4d\u200d\u0d31\u0d46");
				tempUnicodeTextContent = tempUnicodeTextContent.replace("\u0d28\u0d4d\u0d31\u0d46",  "\u0d28\u0d4d\u200d\u0d31\u0d46");
				tempUnicodeTextContent = tempUnicodeTextContent.replace("\u0d28\u0d4d\u200d\u0d31\u0d46",  "\u0d28\u0d4d\u0d31\u0d46");
				elementView.setText(tempUnicodeTextContent);

			} else if (customFont.isUpperCaseOnly())
				elementView.setText(textContentInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
			else
				elementView.setText(textContentInUnicode);
		} else
            elementView.setText(textContentInAscii);
        elementView.setTypeface(customFont.getTypeface(context));

        // Size is applied in dp from the stored value, which overrides any size the resize
        // gestures set directly.
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		
		elementView.setLineSpacing(0, selectedLineSpacing);
		if(FbbApplication.isAndroidLollipop5_0OrGreater)
			elementView.setLetterSpacing(selectedLetterSpacing);
		
		// The shadow is rebuilt from scratch here, since updateShadowOfElement clears existing
		// shadows first.
		updateShadowOfElement();

        // A width of 0 still sets a 0.1 stroke, but in the text color, so it matches the fill
        // instead of showing an outline.
        if(selectedOutlineWidth == 0)
            elementView.setStroke(0.1f, textColor);
        else
            elementView.setStroke(selectedOutlineWidth, outlineColor);
        elementView.setTextColor(textColor);
		if (isUnderline)
			elementView.setPaintFlags(elementView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			elementView.setPaintFlags(elementView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

		
		if (isStrikeThrough)
			elementView.setPaintFlags(elementView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			elementView.setPaintFlags(elementView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

		// Gravity comes from both alignment strings; unknown values leave the gravity unchanged.
		// CENTER (0x11) OR-ed with LEFT (0x03) gives horizontal bits 0x03, that is left-aligned
		// and vertically centered, and with RIGHT (0x05) gives 0x05 in the same way.
		switch (selectedTextAlignmentHorizontal) {
		case "left":

            switch (selectedTextAlignmentVertical){
                case "top":
                    elementView.setGravity(Gravity.TOP | Gravity.LEFT);
                    
                    break;
                case "bottom":
                    elementView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    break;
                case "center":
                    elementView.setGravity(Gravity.CENTER | Gravity.LEFT);
                    break;
            }

			break;
		case "center":
            switch (selectedTextAlignmentVertical){
                case "top":
                    elementView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    break;
                case "bottom":
                    elementView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    break;
                case "center":
                    elementView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    break;
            }
        break;
		case "right":

			switch (selectedTextAlignmentVertical){
				case "top":
					elementView.setGravity(Gravity.TOP | Gravity.RIGHT);
					break;
				case "bottom":
					elementView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
					break;
				case "center":
					elementView.setGravity(Gravity.CENTER | Gravity.RIGHT);
					break;
			}
		default:
			break;
		}
		// The curving angle is set last, after text, size and gravity.
		elementView.setCurvingAngle(selectedCurvingAngle);


	}
	@Override
	protected int getDefaultMarginOfElementViewInPx() {
		// Text layers use no margin around the element view; -1 marks the value as not yet set.
		if (defaultMarginOfElementViewInPx == -1) {
			defaultMarginOfElementViewInPx = 0;
		}
		return defaultMarginOfElementViewInPx;
	}


	@Override
	@CallSuper
	protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
		// Runs only when the base class parsed its part. The text keys and the "customFont" object
		// are required, and getString throws JSONException if one is missing. An unknown font id
		// falls back to the language's default font. Other keys are optional and go through the
		// setters, which also update the last-used statics, while the shadow fields are assigned
		// directly and leave those statics alone.
		boolean parsed = false;


		if (super.parseSavedInstanceStateConfiguration()) {
            JSONObject layerConfiguration = savedInstanceStateConfiguration;
            setTextContent(layerConfiguration.getString("textContentInUnicode"),  layerConfiguration.getString("textContentInAscii"));
			JSONObject customFontObj = layerConfiguration.getJSONObject("customFont");
			CustomFontLanguage customFontLanguage = CustomFontLanguage.from(customFontObj.getString("language"));
			CustomFont customFont = CustomFontsManager.getSharedInstance(editor.parentActivity, customFontLanguage).getCustomFontFromId(customFontObj.getString("id"));
			if (customFont == null) {
				customFont = CustomFontsManager.getSharedInstance(editor.parentActivity, customFontLanguage).getDefaultCustomFont();
			}
			setCustomFont(customFont);
			if (layerConfiguration.has("textSize")) 
				setTextSize(layerConfiguration.getInt("textSize"));
			if (layerConfiguration.has("selectedLineSpacing"))
				setSelectedLineSpacing((float)layerConfiguration.getDouble("selectedLineSpacing"));
			if (layerConfiguration.has("selectedLetterSpacing"))
				setSelectedLetterSpacing((float) layerConfiguration.getDouble("selectedLetterSpacing"));
			if (layerConfiguration.has("textColor")) 
				setTextColor(layerConfiguration.getInt("textColor"));
			// The presence of "outerShadowRadius" is taken to mean the other three shadow keys are
			// present too, since each is read with getInt.
			if (layerConfiguration.has("outerShadowRadius")) { 
				outerShadowRadius = layerConfiguration.getInt("outerShadowRadius");
				outerShadowY = layerConfiguration.getInt("outerShadowY");
				outerShadowX = layerConfiguration.getInt("outerShadowX");
				outerShadowColor = layerConfiguration.getInt("outerShadowColor");
				updateShadowOfElement();
			}
			if (layerConfiguration.has("outlineColor"))
				setSelectedOutlineColor(layerConfiguration.getInt("outlineColor"));
			if (layerConfiguration.has("isUnderline"))
				setIsUnderline(layerConfiguration.getBoolean("isUnderline"));
			if (layerConfiguration.has("isStrikeThrough"))
				setIsStrikeThrough(layerConfiguration.getBoolean("isStrikeThrough"));
			
			if (layerConfiguration.has("selectedOutlineWidth")) { 
				// Android's JSONObject.getString turns a number into its string form, so both the
				// old names and numbers are accepted: "none" gives 0, "thin" 3, "thick" 6, "12"
				// gives 12, and anything unparsable is logged and gives 0.
				String newOutlineWidth = layerConfiguration.getString("selectedOutlineWidth");
				int newOutlineWidthParsed = 0;
				switch (newOutlineWidth) {
					case "none":
						newOutlineWidthParsed = 0;
						break;
					case "thin":
						newOutlineWidthParsed = 3;
						break;
				case "thick": 
					newOutlineWidthParsed = 6;
					break;
				default:
					try {
						newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
					} catch (Exception e){
						log("Error parsing newOutlineWidthParsed " + newOutlineWidth);
						e.printStackTrace();
					}
					break;
				}
				setSelectedOutlineWidth(newOutlineWidthParsed);
			}
			if (layerConfiguration.has("selectedTextAlignmentHorizontal")) 
                setSelectedTextAlignmentHorizontal(layerConfiguration.getString("selectedTextAlignmentHorizontal"));
            if (layerConfiguration.has("selectedTextAlignmentVertical"))
				setSelectedTextAlignmentVertical(layerConfiguration.getString("selectedTextAlignmentVertical"));
			// Always applied: a configuration without the key resets the curve to 0.
			setSelectedCurvingAngle(layerConfiguration.optInt("selectedCurvingAngle", 0));
            if (layerConfiguration.has("textPattern"))
				updateTextPattern(PatternItem.fromFileName(context, layerConfiguration.getString("textPattern")));
            // The enabled flag is read before the settings so the check below sees the restored
            // value, and the settings are forwarded to the selected animation only when both
            // exist.
            if (layerConfiguration.has("isTextPatternAnimationEnabled"))
                isTextPatternAnimationEnabled = layerConfiguration.getBoolean("isTextPatternAnimationEnabled");
            if (layerConfiguration.has("textPatternAnimationSettings")) {
                setTextPatternAnimationSettings(layerConfiguration.getJSONArray("textPatternAnimationSettings"));
                if(isTextPatternAnimationEnabled && selectedAnimation != null){
                    selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
                }
            }

				
			parsed = true;
		}
		return parsed;
	}
	@Override
	protected JSONObject toTemplateJsonObject() throws JSONException {
		// Templates store the full layer configuration, the same as the saved instance state.
		return toJsonObject();
	}
	@Override
	@CallSuper
	protected boolean parseTemplateConfiguration() throws JSONException {
		// Same steps as parseSavedInstanceStateConfiguration, but reading templateConfiguration;
		// changes to one should be made to the other so both keep the same keys.
		boolean parsed = false;
		if (super.parseTemplateConfiguration()) {
			JSONObject layerConfiguration = templateConfiguration;
			setTextContent(layerConfiguration.getString("textContentInUnicode"),  layerConfiguration.getString("textContentInAscii"));
			JSONObject customFontObj = layerConfiguration.getJSONObject("customFont");
			CustomFontLanguage customFontLanguage = CustomFontLanguage.from(customFontObj.getString("language"));
			CustomFont customFont = CustomFontsManager.getSharedInstance(editor.parentActivity, customFontLanguage).getCustomFontFromId(customFontObj.getString("id"));
			if (customFont == null) {
				customFont = CustomFontsManager.getSharedInstance(editor.parentActivity, customFontLanguage).getDefaultCustomFont();
			}
			setCustomFont(customFont);
			if (layerConfiguration.has("textSize"))
				setTextSize(layerConfiguration.getInt("textSize"));
			if (layerConfiguration.has("selectedLineSpacing"))
				setSelectedLineSpacing((float)layerConfiguration.getDouble("selectedLineSpacing"));
			if (layerConfiguration.has("selectedLetterSpacing"))
				setSelectedLetterSpacing((float)layerConfiguration.getDouble("selectedLetterSpacing"));
			if (layerConfiguration.has("textColor"))
				setTextColor(layerConfiguration.getInt("textColor"));
			if (layerConfiguration.has("outerShadowRadius")) {
				outerShadowRadius = layerConfiguration.getInt("outerShadowRadius");
				outerShadowY = layerConfiguration.getInt("outerShadowY");
				outerShadowX = layerConfiguration.getInt("outerShadowX");
				outerShadowColor = layerConfiguration.getInt("outerShadowColor");
				updateShadowOfElement();
			}
			if (layerConfiguration.has("outlineColor"))
				setSelectedOutlineColor(layerConfiguration.getInt("outlineColor"));
			if (layerConfiguration.has("isUnderline"))
				setIsUnderline(layerConfiguration.getBoolean("isUnderline"));
			if (layerConfiguration.has("isStrikeThrough"))
				setIsStrikeThrough(layerConfiguration.getBoolean("isStrikeThrough"));

			if (layerConfiguration.has("selectedOutlineWidth")) {
				String newOutlineWidth = layerConfiguration.getString("selectedOutlineWidth");
				int newOutlineWidthParsed = 0;
				switch (newOutlineWidth) {
					case "none":
						newOutlineWidthParsed = 0;
						break;
					case "thin":
						newOutlineWidthParsed = 3;
						break;
					case "thick":
						newOutlineWidthParsed = 6;
						break;
					default:
						try {
							newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
						} catch (Exception e){
							log("Error parsing newOutlineWidthParsed " + newOutlineWidth);
							e.printStackTrace();
						}
						break;
				}
				setSelectedOutlineWidth(newOutlineWidthParsed);
			}
			if (layerConfiguration.has("selectedTextAlignmentHorizontal"))
				setSelectedTextAlignmentHorizontal(layerConfiguration.getString("selectedTextAlignmentHorizontal"));
			if (layerConfiguration.has("selectedTextAlignmentVertical"))
				setSelectedTextAlignmentVertical(layerConfiguration.getString("selectedTextAlignmentVertical"));
			setSelectedCurvingAngle(layerConfiguration.optInt("selectedCurvingAngle", 0));
			if (layerConfiguration.has("textPattern"))
				updateTextPattern(PatternItem.fromFileName(context, layerConfiguration.getString("textPattern")));
			if (layerConfiguration.has("isTextPatternAnimationEnabled"))
				isTextPatternAnimationEnabled = layerConfiguration.getBoolean("isTextPatternAnimationEnabled");
			if (layerConfiguration.has("textPatternAnimationSettings")) {
				setTextPatternAnimationSettings(layerConfiguration.getJSONArray("textPatternAnimationSettings"));
				if(isTextPatternAnimationEnabled && selectedAnimation != null){
					selectedAnimation.setTextPattenAnimationSettings(getTextPatternAnimationSettings());
				}
			}


			parsed = true;
		}
		return parsed;
	}

	@Override
	@CallSuper
	protected JSONObject toJsonObject() throws JSONException {
		// Writes the keys the parse methods read. The outline width is written as an int and read
		// back as a string and then parsed. "textPattern" is left out when there is no pattern,
		// and the animation settings only once the list exists; the enabled flag is always
		// written.
		JSONObject config = super.toJsonObject();
		config.put("textSize", textSize);
		config.put("textColor", textColor);
		config.put("outlineColor", outlineColor);
		config.put("isUnderline", isUnderline);
		config.put("isStrikeThrough", isStrikeThrough);
		config.put("selectedOutlineWidth", selectedOutlineWidth);
		config.put("selectedLineSpacing", selectedLineSpacing);
		config.put("selectedLetterSpacing", selectedLetterSpacing);
		config.put("outerShadowX", outerShadowX);
		config.put("outerShadowY", outerShadowY);
		config.put("outerShadowColor", outerShadowColor);
		config.put("outerShadowRadius", outerShadowRadius);
        config.put("selectedTextAlignmentHorizontal", selectedTextAlignmentHorizontal);
        config.put("selectedTextAlignmentVertical", selectedTextAlignmentVertical);

        config.put("textContentInUnicode", textContentInUnicode);
        config.put("textContentInAscii", textContentInAscii);

		config.put("customFont", customFont.toJsonObject());
		config.put("selectedCurvingAngle", selectedCurvingAngle);
        if (textPattern != null)
            config.put("textPattern", textPattern);
        if(textPatternAnimationSettings != null){
            JSONArray textPatternAnimationSettingsArr = new JSONArray();
            for(Integer rotation : textPatternAnimationSettings)
                textPatternAnimationSettingsArr.put(rotation);
            config.put("textPatternAnimationSettings", textPatternAnimationSettingsArr);
        }
        config.put("isTextPatternAnimationEnabled", isTextPatternAnimationEnabled);
        return config;
	}

	@Override
	@CallSuper
	protected JSONObject toStyleJsonObject() throws JSONException {
		// Holds the same keys as toJsonObject except the pattern animation settings and their
		// enabled flag, so a style copy does not carry animation.
		JSONObject config = super.toStyleJsonObject();
		config.put("textSize", textSize);
		config.put("textColor", textColor);
		config.put("outlineColor", outlineColor);
		config.put("isUnderline", isUnderline);
		config.put("isStrikeThrough", isStrikeThrough);
		config.put("selectedOutlineWidth", selectedOutlineWidth);
		config.put("selectedLineSpacing", selectedLineSpacing);
		config.put("selectedLetterSpacing", selectedLetterSpacing);
		config.put("outerShadowX", outerShadowX);
		config.put("outerShadowY", outerShadowY);
		config.put("outerShadowColor", outerShadowColor);
		config.put("outerShadowRadius", outerShadowRadius);
		config.put("selectedTextAlignmentHorizontal", selectedTextAlignmentHorizontal);
		config.put("selectedTextAlignmentVertical", selectedTextAlignmentVertical);

		config.put("textContentInUnicode", textContentInUnicode);
		config.put("textContentInAscii", textContentInAscii);

		config.put("customFont", customFont.toJsonObject());
		config.put("selectedCurvingAngle", selectedCurvingAngle);
		if (textPattern != null)
			config.put("textPattern", textPattern);
		return config;
	}

	@Override
	@CallSuper
	public boolean setCurrentPreset(JSONObject layerConfiguration)throws JSONException {

		boolean applied = false;
		// Applies a style preset on top of the layer, keeping its current text since the text keys
		// are not read. "customFont" is required and falls back to the language default for an
		// unknown id; the other keys follow the same rules as the parse methods, and pattern
		// animation settings are not read.
		if (super.setCurrentPreset(layerConfiguration)) {
			JSONObject customFontObj = layerConfiguration.getJSONObject("customFont");
			CustomFontLanguage customFontLanguage = CustomFontLanguage.from(customFontObj.getString("language"));
			CustomFont customFont = CustomFontsManager.getSharedInstance(editor.parentActivity, customFontLanguage).getCustomFontFromId(customFontObj.getString("id"));
			if (customFont == null) {
				customFont = CustomFontsManager.getSharedInstance(editor.parentActivity, customFontLanguage).getDefaultCustomFont();
			}
			setCustomFont(customFont);
			
			if (layerConfiguration.has("textSize"))
				setTextSize(layerConfiguration.getInt("textSize"));
			if (layerConfiguration.has("selectedLineSpacing"))
				setSelectedLineSpacing((float)layerConfiguration.getDouble("selectedLineSpacing"));
			if (layerConfiguration.has("selectedLetterSpacing"))
				setSelectedLetterSpacing((float)layerConfiguration.getDouble("selectedLetterSpacing"));
			if (layerConfiguration.has("textColor"))
				setTextColor(layerConfiguration.getInt("textColor"));
			if (layerConfiguration.has("outerShadowRadius")) {
				outerShadowRadius = layerConfiguration.getInt("outerShadowRadius");
				outerShadowY = layerConfiguration.getInt("outerShadowY");
				outerShadowX = layerConfiguration.getInt("outerShadowX");
				outerShadowColor = layerConfiguration.getInt("outerShadowColor");
				updateShadowOfElement();
			}
			if (layerConfiguration.has("outlineColor"))
				setSelectedOutlineColor(layerConfiguration.getInt("outlineColor"));
			if (layerConfiguration.has("isUnderline"))
				setIsUnderline(layerConfiguration.getBoolean("isUnderline"));
			if (layerConfiguration.has("isStrikeThrough"))
				setIsStrikeThrough(layerConfiguration.getBoolean("isStrikeThrough"));

			if (layerConfiguration.has("selectedOutlineWidth")) {
				String newOutlineWidth = layerConfiguration.getString("selectedOutlineWidth");
				int newOutlineWidthParsed = 0;
				switch (newOutlineWidth) {
					case "none":
						newOutlineWidthParsed = 0;
						break;
					case "thin":
						newOutlineWidthParsed = 3;
						break;
					case "thick":
						newOutlineWidthParsed = 6;
						break;
					default:
						try {
							newOutlineWidthParsed = Integer.parseInt(newOutlineWidth);
						} catch (Exception e){
							log("Error parsing newOutlineWidthParsed " + newOutlineWidth);
							e.printStackTrace();
						}
						break;
				}
				setSelectedOutlineWidth(newOutlineWidthParsed);
			}
			if (layerConfiguration.has("selectedTextAlignmentHorizontal"))
				setSelectedTextAlignmentHorizontal(layerConfiguration.getString("selectedTextAlignmentHorizontal"));
			if (layerConfiguration.has("selectedTextAlignmentVertical"))
				setSelectedTextAlignmentVertical(layerConfiguration.getString("selectedTextAlignmentVertical"));
			
			// As in the parse methods, a preset without a curving angle resets it to 0.
			setSelectedCurvingAngle(layerConfiguration.optInt("selectedCurvingAngle", 0));
			if (layerConfiguration.has("textPattern"))
				updateTextPattern(PatternItem.fromFileName(context, layerConfiguration.getString("textPattern")));
            
			applied = true;
		}
		return applied;

	}


}
