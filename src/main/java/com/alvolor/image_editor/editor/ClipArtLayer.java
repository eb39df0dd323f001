/*
 * Image layer whose picture is a clip-art asset. The clip art gives the first path, and the parse
 * methods rebuild it from a "clipArt" JSON object. They set filePath to its file, or for a saved
 * state with a base draft template to the draft payload, then call updateThumbnail.
 * updateThumbnail loads a bitmap at the 512 px thumbnail size asynchronously and, if the view is
 * still at its default size, sizes the view from the bitmap. Both toJsonObject and
 * toTemplateJsonObject write the clip art back under the key the parsers read.
 */
package com.alvolor.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.models.ClipArt;
import com.alvolor.image_editor.models.ClipArtCategory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtLayer extends ImageLayer {
    /**
     * Fallback source when filePath is empty or its file is missing. It is set by the first
     * constructor or by a parse method that finds "clipArt".
     */
    protected ClipArt clipArt;



    public ClipArtLayer(Editor editor, ClipArt clipArt, SimpleLayerCallbacks simpleLayerCallbacks) {
        // Requires a non-null clip art, whose absolute path becomes the image layer's path.
        super(editor, clipArt.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.clipArt = clipArt;
    }

    public ClipArtLayer(Editor editor, JSONObject layerConfiguration, JSONObject restOfTheDraftLayerConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, layerConfiguration, restOfTheDraftLayerConfiguration, simpleLayerCallbacks);
        log("New ClipArtLayer " + layerConfiguration);
    }

    @Override
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.PX_512;
    }

    @Override
    protected void updateThumbnail() {
        File targetFile = null;
        // The stored path wins, and the clip art's file is used only when that path is empty.
        if (!TextUtils.isEmpty(filePath)) {
            targetFile = getFile();
        } else if (clipArt != null) {
            targetFile = clipArt.getFile();
        }
        if (targetFile != null) {
            // Fall back to the clip art's own file when the stored path is gone
            if (!targetFile.exists()) {
                targetFile = clipArt.getFile();
            }
            // The anonymous listener needs an effectively final copy because targetFile may have
            // been reassigned. It is used only in the error log.
            final File finalFile = targetFile;
            FileIconLoader fileIconLoader =
                    new FileIconLoader(context, targetFile, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            // Only a view still at the default size is resized to the bitmap, so
                            // any other size already set is kept.
                            if (elementView.getHeight() == DEFAULT_SIZE.height && DEFAULT_SIZE.getWidth() == elementView.getWidth()) {
                                setElementViewSizeBasedOnBitmap(bitmap);
                            }
                            ClipArtLayer.this.bitmap = bitmap;
                            ClipArtLayer.this.removeImageIconIfNoImageIsSelected();
                            elementView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            // A failed load clears the view instead of leaving an earlier bitmap
                            // visible.
                            elementView.setImageBitmap(null);
                            ClipArtLayer.this.log("onFileIconLoadingError in clipArt : " + filePath + "," + finalFile);
                        }
                    }, true, getDefaultBitmapSize());
            fileIconLoader.executeOnPreferredExecutor(new String[0]);
        }
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // The image is fixed by the clip art, so the change-image controls here and inline are
        // hidden.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Clip art layers can be duplicated, so both duplicate controls are shown.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.VISIBLE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @CallSuper
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        JSONObject layerConfiguration = savedInstanceStateConfiguration;
        if (layerConfiguration.has("clipArt")) {
            JSONObject clipArtConfiguration = layerConfiguration.getJSONObject("clipArt");
            ClipArtCategory category = ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(clipArtConfiguration.getLong("clipArtCategoryId"));
            clipArt = new ClipArt(clipArtConfiguration.getString("filename"), category);
            filePath = clipArt.getFile().getAbsolutePath();
            // A base draft template redirects the path to the draft's payload file.
            // updateThumbnail falls back to the clip art file if that payload is missing.
            if (editor.hasBaseDraftTemplate()) {
                File draftPayloadFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                filePath = draftPayloadFile.getAbsolutePath();
            }
            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }
        // A configuration without "clipArt" keeps the current clip art and path and still reports
        // success.
        return true;
    }

    @Override
    protected JSONObject toTemplateJsonObject() throws JSONException {

        // Templates store the full layer JSON, clip art included, so a template restores the same
        // asset.
        return toJsonObject();
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }
        JSONObject layerConfiguration = this.templateConfiguration;
        if (layerConfiguration.has("clipArt")) {
            JSONObject clipArtConfiguration = layerConfiguration.getJSONObject("clipArt");
            ClipArtCategory category = ClipArtsManager.getInstance(editor.parentActivity).getClipArtCategory(clipArtConfiguration.getLong("clipArtCategoryId"));
            clipArt = new ClipArt(clipArtConfiguration.getString("filename"), category);
            // Template parsing always uses the asset file itself, with no draft payload redirect.
            filePath = clipArt.getFile().getAbsolutePath();
            log("layerConfiguration setting new clipArt file path : " + filePath);
            updateThumbnail();
        }
        return true;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject result = super.toJsonObject();
        // Requires clipArt to be set. It is stored under the key both parse methods read.
        result.put("clipArt", clipArt.toJsonObject());
        return result;
    }
}
