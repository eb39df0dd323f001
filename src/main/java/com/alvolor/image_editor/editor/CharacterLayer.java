/*
 * Text layer that shows a single character drawn in a symbol font chosen by its
 * CharacterLayerType. The type maps to a CustomFontLanguage, and that language's default custom
 * font becomes the typeface at construction, after template parsing, and whenever the user picks a
 * new character in the chooser dialog. Sizing works through the text size: dragging changes it in
 * 3 dp steps clamped to 40–280 dp. The view wraps its content so it follows the glyph, which is
 * why the per-axis resize handles and the full width/height option are hidden. The type is saved
 * under "characterLayerType" and read back with CharacterLayerType.from.
 */
package com.alvolor.image_editor.editor;

import android.support.annotation.CallSuper;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.alvolor.image_editor.fragments.SelectCharacterFragment;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterLayer extends TextLayer {


    /**
     * Picks the font family. It is set by the first constructor, by parseTemplateConfiguration
     * when the key exists, and by the chooser dialog.
     */
    CharacterLayerType characterLayerType;

    /**
     * Text size bounds in dp. The min and max reach the clamp in doResizeByDelta through the two
     * getters below.
     */
    public static final int DEFAULT_CHARACTER_TEXT_SIZE_IN_DP = 120;
    public static final int MIN_CHARACTER_TEXT_SIZE_IN_DP = 40;
    public static final int MAX_CHARACTER_TEXT_SIZE_IN_DP = 280;
    @Override
    protected void initializeElementView() {
        super.initializeElementView();
    }

    @Override
    protected int getMinTextSizeInDp() {
        return MIN_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected int getMaxTextSizeInDp() {
        return MAX_CHARACTER_TEXT_SIZE_IN_DP;
    }

    @Override
    protected void doResizeByDelta(int deltaX, int deltaY) {
        float newTextSize = textSize;
        // For example, deltaX 5 and deltaY 2 take the horizontal branch and 120 becomes 123.
        // deltaX -4 and deltaY 6 take the vertical branch and also give 123.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 1) {
                newTextSize = newTextSize + 3;
            } else if (deltaX < -1) {
                newTextSize = newTextSize - 3;
            }
        } else {
            if (deltaY > 1) {
                newTextSize = newTextSize + 3;
            } else if (deltaY < -1) {
                newTextSize = newTextSize - 3;
            }
        }
        // Clamp to the dp bounds: 279 + 3 = 282 is cut back to 280, and 41 - 3 = 38 is raised to
        // 40.
        if (newTextSize < getMinTextSizeInDp()) {
            newTextSize = getMinTextSizeInDp();
        } else if (newTextSize > getMaxTextSizeInDp()) {
            newTextSize = getMaxTextSizeInDp();
        }

        // The field keeps the size truncated to whole dp while the view gets the float value. The
        // size reference is then refreshed from the view so the layer's bounds follow the glyph.
        this.textSize = (int) newTextSize;
        elementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTextSize);
        updateSizeReferenceFromElementView();
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // The character is changed through the chooser dialog instead of free text editing, so the
        // change-text button is hidden.
        llButtonPanelChangeTextButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Character layers can be duplicated, so both duplicate controls are shown.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initializeButtonPanelControls_TextOptionItems() {
        super.initializeButtonPanelControls_TextOptionItems();
    }

    private void showCharacterChooserDialog() {
        // The dialog opens on the current type and the first char of textContentInUnicode, which
        // therefore must be non-empty.
        SelectCharacterFragment selectCharacterFragment = SelectCharacterFragment.newInstance(characterLayerType, this.textContentInUnicode.charAt(0), new SelectCharacterFragment.SelectCharacterFragmentListener() {
            @Override
            public void onCharacterSelected(CharacterLayerType type, Character character) {
                characterLayerType = type;
                // Any selection resets the font to the chosen type's default, even when the type
                // is unchanged.
                customFont = CustomFontsManager.getSharedInstance(context, type.getCustomFontLanguage()).getDefaultCustomFont();
                // The same character goes into both text arguments and is pushed straight to the
                // view along with the new typeface.
                setTextContent(character + "", character + "");
                elementView.setText(character+"");
                elementView.setTypeface(customFont.getTypeface(context));
            }

            @Override
            public void onCharacterCancelled() {

            }
        });
        selectCharacterFragment.show(editor.parentActivity.getSupportFragmentManager(), "fragment_select_character");
    }

    @Override
    protected void initializeButtonPanelControls_AdvancedTextOptionItems() {
        super.initializeButtonPanelControls_AdvancedTextOptionItems();
    }

    @Override
    protected void initializeButtonPanelControls_CommonOptionItems() {
        super.initializeButtonPanelControls_CommonOptionItems();
        // Fitting to full width or height is hidden because the view wraps its glyph.
        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
        llLayerCommonOptionUseFullWidthOrHeight.setVisibility(View.GONE);
    }

    @CallSuper
    @Override
    protected void initializeInlineControls() {
        super.initializeInlineControls();
        // Wrap content lets the view take the glyph's measured size, so its bounds change with
        // text size instead of fixed layout dimensions.
        elementViewLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);
    }


    @CallSuper
    @Override
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        // The per-axis resize handles are hidden in both the show and hide paths, so they stay
        // hidden whichever runs last; size changes come through doResizeByDelta.
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    @CallSuper
    @Override
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
    }

    public CharacterLayer(Editor editor, String characterInUnicode, int characterColor, int characterSize, CharacterLayerType characterLayerType, SimpleLayerCallbacks simpleLayerCallbacks) {
        // characterLayerType is dereferenced before super runs to fetch the default font, so it
        // must be non-null. The character string is passed as both text arguments of the text
        // layer.
        super(editor, characterInUnicode, characterInUnicode, characterColor, characterSize, CustomFontsManager.getSharedInstance(editor.context, characterLayerType.getCustomFontLanguage()).getDefaultCustomFont(), simpleLayerCallbacks);
        this.characterLayerType = characterLayerType;
    }

    public CharacterLayer(Editor editor, JSONObject draftTemplateLayerConfigurations, JSONObject restOfTheDraftLayerConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // Type and font for this path come from the "characterLayerType" key read in
        // parseTemplateConfiguration.
        super(editor, draftTemplateLayerConfigurations, restOfTheDraftLayerConfiguration, simpleLayerCallbacks);
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }
        // Without the key, type and font stay as they were. With the key, the font is reset to the
        // type's default, and from gives null for an unknown name.
        if (templateConfiguration.has("characterLayerType")) {
            this.characterLayerType = CharacterLayerType.from(templateConfiguration.getString("characterLayerType"));
            this.customFont = CustomFontsManager.getSharedInstance(context, this.characterLayerType.getCustomFontLanguage()).getDefaultCustomFont();
        }
        // Wrap content is applied again after parsing so the restored layout params still wrap the
        // glyph.
        elementViewLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        elementViewLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        getElementView().setLayoutParams(elementViewLayoutParams);
        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject result = super.toJsonObject();
        // Stored under the key parseTemplateConfiguration reads. toString yields the constant
        // name, which from accepts.
        result.put("characterLayerType", characterLayerType);
        return result;
    }



    @Override
    protected boolean handleFloatingOverlayLayerButtonPanelButtonClick(View clickedView) {
        // Buttons the text layer recognises are handled there first. Only the change-character
        // button is added here, and any other id reports false.
        if (super.handleFloatingOverlayLayerButtonPanelButtonClick(clickedView)) {
            return true;
        }
        boolean handled = false;
        switch (clickedView.getId()) {
            case R.id.llLayerInlineCenteredButton_changeCharacter:
                showCharacterChooserDialog();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Character categories, each mapped one-to-one to the CustomFontLanguage constant of the same
     * name.
     */
    public static enum CharacterLayerType {
        EMOTICON,
        MEME,
        VALENTINE,
        ANIMAL, ARROW, BUBBLE, GENERAL, HUMAN, SIGN;

        @Override
        public String toString() {
            // The constant names are already upper case, so this returns the name unchanged.
            return this.name().toUpperCase();
        }

        public static CharacterLayerType from(String str) {
            CharacterLayerType ret = null;
            // Matching ignores case, so "arrow" gives ARROW. Any string not listed here returns
            // null.
            switch (str.toUpperCase()) {
                case "EMOTICON":
                    ret = EMOTICON;
                    break;
                case "MEME":
                    ret = MEME;
                    break;
                case "VALENTINE":
                    ret = VALENTINE;
                    break;
                case "ANIMAL":
                    ret = ANIMAL;
                    break;
                case "ARROW":
                    ret = ARROW;
                    break;
                case "BUBBLE":
                    ret = BUBBLE;
                    break;
                case "GENERAL":
                    ret = GENERAL;
                    break;
                case "HUMAN":
                    ret = HUMAN;
                    break;
                case "SIGN":
                    ret = SIGN;
                    break;
            }
            return ret;
        }

        public CustomFontLanguage getCustomFontLanguage() {
            CustomFontLanguage customFontLanguage = null;
            // Each of the nine constants has its own case, so none of them yields null.
            switch (this) {
                case EMOTICON:
                    customFontLanguage = CustomFontLanguage.EMOTICON;
                    break;
                case MEME:
                    customFontLanguage = CustomFontLanguage.MEME;
                    break;
                case VALENTINE:
                    customFontLanguage = CustomFontLanguage.VALENTINE;
                    break;
                case ANIMAL:
                    customFontLanguage = CustomFontLanguage.ANIMAL;
                    break;
                case ARROW:
                    customFontLanguage = CustomFontLanguage.ARROW;
                    break;
                case BUBBLE:
                    customFontLanguage = CustomFontLanguage.BUBBLE;
                    break;
                case GENERAL:
                    customFontLanguage = CustomFontLanguage.GENERAL;
                    break;
                case HUMAN:
                    customFontLanguage = CustomFontLanguage.HUMAN;
                    break;
                case SIGN:
                    customFontLanguage = CustomFontLanguage.SIGN;
                    break;
            }
            return customFontLanguage;
        }

    }

}
