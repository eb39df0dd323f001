/*
 * Image layer whose picture is a background frame asset instead of an image the user picks. The
 * frame supplies the layer's first file path. The parse methods rebuild the frame from a
 * "backgroundFrame" JSON object and point filePath at either the frame's file or, for a saved
 * state with a base draft template, the draft payload file, then call updateThumbnail.
 * updateThumbnail loads the bitmap asynchronously and, while the view still has its default size,
 * stretches the layer to full width and then full height. toJsonObject writes the frame back under
 * the same key, so saving and parsing round-trip, and the change-image, duplicate and choose-image
 * controls are hidden.
 */
package com.alvolor.image_editor.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.BackgroundFramesManager;
import com.alvolor.image_editor.models.BackgroundFrame;
import com.alvolor.image_editor.models.BackgroundFrameCategory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundFrameLayer extends ImageLayer {
    /**
     * Source asset of the layer. It is set by the first constructor, or by either parse method
     * when its configuration has a "backgroundFrame" entry, and it is the fallback file when
     * filePath is empty or points at a missing file.
     */
    protected BackgroundFrame backgroundFrame;


    @Override
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        // The picture is fixed by the frame, so the panel offers no way to swap it for another
        // image.
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeCommonOptionsPopupControls_DuplicateButton() {
        super.initializeCommonOptionsPopupControls_DuplicateButton();
        // Both duplicate controls, in the popup and in the layer controls, are hidden for
        // background frames.
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initializeInlineControls_ChooseImageButton() {
        super.initializeInlineControls_ChooseImageButton();
        // For the same reason as the change-image button, the inline chooser is hidden too.
        tvInlineChooseImageButton.setVisibility(View.GONE);
    }

    public BackgroundFrameLayer(Editor editor, BackgroundFrame backgroundFrame, SimpleLayerCallbacks simpleLayerCallbacks) {
        // The frame's absolute file path becomes the image layer's initial path, so
        // backgroundFrame must be non-null here.
        super(editor, backgroundFrame.getFile().getAbsolutePath(), simpleLayerCallbacks);
        this.backgroundFrame = backgroundFrame;
    }

    @Override
    protected Size getDefaultBitmapSize() {
        return FileIconLoader.THUMBNAIL_SIZE.HIGH;
    }

    @Override
    protected void updateThumbnail() {
        // The stored filePath wins. The frame's file is used only when filePath is empty, and when
        // neither exists nothing is loaded.
        File targetFile = null;
        if (!TextUtils.isEmpty(filePath)) {
            targetFile = getFile();
        } else if (backgroundFrame != null) {
            targetFile = backgroundFrame.getFile();
        }
        log("updateThumbnail in BgFrameLayer : " + targetFile);
        if (targetFile != null) {
            // Fall back to the frame's own file when the stored path is gone
            if (!targetFile.exists()) {
                targetFile = backgroundFrame.getFile();
            }
            FileIconLoader fileIconLoader =
                    new FileIconLoader(context, targetFile, new FileIconLoader.OnFileIconLoaderListener() {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap bitmap) {
                            // Still at the default size: stretch the frame over the canvas
                            if (elementView.getHeight() == DEFAULT_SIZE.height && elementView.getWidth() == DEFAULT_SIZE.getWidth()) {
                                // The two fits are staggered, width at 500 ms and height at 525
                                // ms, so the full-height fit is applied after the full-width one.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setPositionAndSizeToUseFullWidth();
                                    }
                                }, 500);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setPositionAndSizeToUseFullHeight();
                                    }
                                }, 525);
                            }
                            // The loaded bitmap is kept on the layer and the placeholder icon is
                            // dropped before the view shows it.
                            BackgroundFrameLayer.this.bitmap = bitmap;
                            BackgroundFrameLayer.this.removeImageIconIfNoImageIsSelected();
                            elementView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFileIconLoadingError() {
                            // A failed load clears the view instead of leaving an earlier bitmap
                            // visible.
                            elementView.setImageBitmap(null);
                            BackgroundFrameLayer.this.log("onFileIconLoadingError in BackgroundFrameLayer");
                        }
                    }, true, getDefaultBitmapSize());
            // Loading runs on the loader's preferred executor with no extra arguments, and the
            // listener above receives the result.
            fileIconLoader.executeOnPreferredExecutor(new String[0]);
        }
    }

    public BackgroundFrameLayer(Editor editor, JSONObject draftTemplateLayerConfigurations, JSONObject restOfTheDraftLayerConfiguration, SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // All JSON handling is delegated to the image layer. In this class, backgroundFrame is
        // filled in on this path only by the parse overrides below.
        super(editor, draftTemplateLayerConfigurations, restOfTheDraftLayerConfiguration, simpleLayerCallbacks);
    }

    @CallSuper
    @Override
    protected boolean parseSavedInstanceStateConfiguration() throws JSONException {
        // A false result from the superclass aborts parsing and is passed up unchanged.
        if (!super.parseSavedInstanceStateConfiguration()) {
            return false;
        }
        JSONObject layerConfiguration = savedInstanceStateConfiguration;
        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject backgroundFrameConfiguration = layerConfiguration.getJSONObject("backgroundFrame");
            // The category is looked up by its numeric id through the shared manager, then
            // combined with the filename to rebuild the frame.
            BackgroundFrameCategory category = BackgroundFramesManager.getInstance(editor.parentActivity).getBackgroundFrameCategory(backgroundFrameConfiguration.getLong("backgroundFrameCategoryId"));
            this.backgroundFrame = new BackgroundFrame(backgroundFrameConfiguration.getString("filename"), category);
            filePath = this.backgroundFrame.getFile().getAbsolutePath();
            // With a base draft template the layer shows that draft's payload file instead. If
            // that file is missing, updateThumbnail falls back to the frame's own file.
            if (editor.hasBaseDraftTemplate()) {
                File draftPayloadFile = new File(editor.getDraftDirectoryFor(editor.baseDraftTemplateId), getDraftPayloadFilename());
                filePath = draftPayloadFile.getAbsolutePath();
            }
            updateThumbnail();
        }
        // Without a "backgroundFrame" key the layer keeps whatever frame and path it already had
        // and still reports success.
        return true;
    }

    @Override
    protected boolean parseTemplateConfiguration() throws JSONException {
        if (!super.parseTemplateConfiguration()) {
            return false;
        }
        JSONObject layerConfiguration = templateConfiguration;
        if (layerConfiguration.has("backgroundFrame")) {
            JSONObject backgroundFrameConfiguration = layerConfiguration.getJSONObject("backgroundFrame");
            BackgroundFrameCategory category = BackgroundFramesManager.getInstance(editor.parentActivity).getBackgroundFrameCategory(backgroundFrameConfiguration.getLong("backgroundFrameCategoryId"));
            this.backgroundFrame = new BackgroundFrame(backgroundFrameConfiguration.getString("filename"), category);
            // Unlike the saved-state path, template parsing always points at the frame's asset
            // file and never at a draft payload.
            this.filePath = this.backgroundFrame.getFile().getAbsolutePath();
            updateThumbnail();
        }
        return true;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject result = super.toJsonObject();
        // Requires backgroundFrame to be set. It is stored under the key both parse methods look
        // for.
        result.put("backgroundFrame", this.backgroundFrame.toJsonObject());
        return result;
    }
}
