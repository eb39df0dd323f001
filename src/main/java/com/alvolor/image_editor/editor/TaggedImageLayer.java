/*
 * Places an image layer backed by a TaggedImage record, built either from that record or from
 * saved-state and template JSON. The two parse overrides rebuild the record from a "taggedImage"
 * entry and pick the file to display from it. The saved-state path uses the original image file
 * unless the editor has a base draft template, in which case it uses the draft payload file.
 * toJsonObject writes the record back under the same key, and the UI overrides hide the
 * change-image and choose-image controls and show duplication.
 */
package com.alvolor.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.view.View;

import com.alvolor.image_editor.models.TaggedImage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedImageLayer extends ImageLayer {
    protected TaggedImage taggedImage;

    /**
     * Loads the record's available full-size file. taggedImage is only assigned after super
     * returns, so it is still null during the super constructor.
     */
    public TaggedImageLayer(Editor editor, TaggedImage taggedImage, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, taggedImage.getAvailableFullSizeImageFile().getAbsolutePath(), simpleLayerCallbacks);

        this.taggedImage = taggedImage;
    }

    /**
     * Does not set taggedImage itself; only the parse overrides below can fill it from the
     * configuration.
     */
    public TaggedImageLayer(Editor editor, JSONObject configuration, JSONObject savedInstanceStateConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, configuration, savedInstanceStateConfiguration, simpleLayerCallbacks);
    }

    public TaggedImageLayer(Editor editor, JSONObject configuration, JSONObject savedInstanceStateConfiguration,
			Bitmap faceRemovedBitmap, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
		super(editor, configuration, savedInstanceStateConfiguration, faceRemovedBitmap, simpleLayerCallbacks);
	}

	@Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();

        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @CallSuper
    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();

        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // A failed base parse stops here; a missing "taggedImage" key still counts as success and
        // leaves filePath as the base set it.
        if(!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        else {
            JSONObject layerConfiguration = this.savedInstanceStateConfiguration;

            if (layerConfiguration.has("taggedImage")) {
                JSONObject taggedImageConfig = layerConfiguration.getJSONObject("taggedImage");
                TaggedImage taggedImage = TaggedImage.from(taggedImageConfig);
                this.taggedImage = taggedImage;

                // Saved state points at the original image, while the template path below uses the
                // available full-size image.
                this.filePath = this.taggedImage.getOriginalImageFile().getAbsolutePath();

                // With a base draft template, the copy in that draft's directory takes the place
                // of the tagged image's own file.
                if(editor.hasBaseDraftTemplate()){
                    File draftImageFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                    filePath = draftImageFile.getAbsolutePath();
                }

                log("layerConfiguration setting new taggedImage file path : " + this.filePath);
            }

            return true;
        }
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if(!super.parseTemplateConfiguration()) {
            return false;
        }
        else {
            JSONObject layerConfiguration = this.templateConfiguration;

            if (layerConfiguration.has("taggedImage")) {
                JSONObject taggedImageConfig = layerConfiguration.getJSONObject("taggedImage");
                TaggedImage taggedImage = TaggedImage.from(taggedImageConfig);
                this.taggedImage = taggedImage;

                this.filePath = this.taggedImage.getAvailableFullSizeImageFile().getAbsolutePath();
                log("layerConfiguration setting new taggedImage file path : " + this.filePath);
            }

            return true;
        }
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton(){
    	super.initializeInlineControls_ChooseImageButton();

        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject layerConfiguration = super.toJsonObject();

        // Stores the full record so either parse override can rebuild it; taggedImage must be
        // non-null here.
        layerConfiguration.put("taggedImage", this.taggedImage.toJsonObject());

        return layerConfiguration;
    }
}
