/*
 * Places a fixed-opacity image layer loaded from a file path, with image-change controls hidden.
 * updateThumbnail decodes a 400 px thumbnail in the background and sizes the view from it only
 * while the view is still at its default size. Restoring from saved state reads "filePath", swaps
 * in the draft payload file when the editor has a base draft template, and reloads the thumbnail
 * right away.
 */
package com.alvolor.image_editor.editor;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkLayer extends ImageLayer {

    public WatermarkLayer(Editor editor, String fileAbsolutePath, SimpleLayerCallbacks simpleLayerCallbacks) {
        super(editor, fileAbsolutePath, simpleLayerCallbacks);
    }

    public WatermarkLayer(Editor editor, JSONObject configuration, JSONObject savedInstanceStateConfiguration,
						  SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        super(editor, configuration, savedInstanceStateConfiguration, simpleLayerCallbacks);

        // Logs the full configuration the layer was rebuilt from.
        log("New WatermarkLayer " + configuration);
    }

    @Override
    protected void updateThumbnail() {
        // With an empty or null path nothing happens, and the view keeps whatever image it had.
        if(!TextUtils.isEmpty(filePath)) {
            // Each call resets opacity to 0.9, overriding any earlier value of selectedOpacity.
            selectedOpacity = 0.9f;
            getElementView().setAlpha(selectedOpacity);

            FileIconLoader fileIconLoader = new FileIconLoader(context, getFile(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(final Bitmap fileIcon) {
                    // Resizes from the bitmap only while the view is still exactly DEFAULT_SIZE,
                    // so a size the user already changed is kept.
                    if (elementView.getHeight() == DEFAULT_SIZE.height && elementView.getWidth() == DEFAULT_SIZE.getWidth()) {
                        setElementViewSizeBasedOnBitmap(fileIcon);
                    }

                    // The bitmap is stored before the placeholder-icon check and the display call
                    // that follow.
                    WatermarkLayer.this.bitmap = fileIcon;

                    removeImageIconIfNoImageIsSelected();

                    elementView.setImageBitmap(fileIcon);
                }

                @Override
                public void onFileIconLoadingError() {
                    // Clear the image view when loading fails.
                    elementView.setImageBitmap(null);

                    log("onFileIconLoadingError in WatermarkLayer");
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.PX_400);
            // Loading is asynchronous, so bitmap and the image view are still unset when
            // updateThumbnail returns.
            fileIconLoader.executeOnPreferredExecutor();
        }
    }

    @CallSuper
    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();

        // The popup duplicate button is hidden while the panel's duplicate entry stays visible.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.VISIBLE);
    }

    @CallSuper
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        if(!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        else {
            JSONObject layerConfiguration = this.savedInstanceStateConfiguration;

            if (layerConfiguration.has("filePath")) {
                this.filePath = layerConfiguration.getString("filePath");

                // With a base draft template, the stored path is replaced by the draft payload
                // file in that draft's directory.
                if(editor.hasBaseDraftTemplate()){
                    File draftImageFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                    filePath = draftImageFile.getAbsolutePath();
                }

                // Reloads at once so the restored path shows without waiting for a later UI
                // update.
                updateThumbnail();
            }

            return true;
        }
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();

        tvInlineChooseImageButton.setVisibility(View.GONE);
    }
}
