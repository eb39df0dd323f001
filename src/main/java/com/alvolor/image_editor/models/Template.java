/*
 * Wraps one template: its file name, its category and a JSON configuration describing the canvas
 * size, background, animation settings and a list of layers. setUpWithEditor must run before sizes
 * or layers are used. It stores the editor that layers are built with and computes one uniform
 * scale from the configuration size to the editor's maximum size. Until then the ratios stay 1.0
 * and the editor is null. Layers are built one at a time from the "layers" array by their
 * "className", and the thumbnail is a file in the category's working folder, loaded either sync or
 * async.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.editor.BackgroundFrameLayer;
import com.alvolor.image_editor.editor.CharacterLayer;
import com.alvolor.image_editor.editor.ClipArtLayer;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.ImageLayer;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.TaggedImageLayer;
import com.alvolor.image_editor.editor.TextLayer;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class Template {
    String filename;
    TemplateCategory templateCategory;
    JSONObject configuration;
    /**
     * These are the scale factors applied by the convert methods; they start at 1.0 and become
     * equal once initializeRatios runs.
     */
    double widthRatio = 1.0d;
    double heightRatio = 1.0d;
    Editor editor;

    public String getFilename() {
        return filename;
    }

    public JSONObject getConfiguration() {
        return configuration;
    }

    public TemplateCategory getTemplateCategory() {
        return templateCategory;
    }

    public Template(String filename, JSONObject configuration, TemplateCategory templateCategory) {
        this.filename = filename;
        this.configuration = configuration;
        this.templateCategory = templateCategory;
    }

    public File getThumbnailFile() {
        // The thumbnail sits in the category's working folder, named after the template file name
        // plus a fixed extension.
        return new File(templateCategory.getWorkingFolder(), filename + ".mtmi");
    }

    public Bitmap getThumbnailSync(Context context, Size size) {
        return FileIconLoader.getBitmapIcon(context, getThumbnailFile(), true, size);
    }

    public void getThumbnailAsync(final Context context, final Size size, final FileIconLoader.OnFileIconLoaderListener listener) {
        // Runs getThumbnailSync on the thread pool; a cancelled task reports nothing, and a null
        // bitmap becomes an error callback.
        AsyncTaskV2<String, String, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                return getThumbnailSync(context, size);
            }

            @Override
            protected Executor getPreferredExecutor() {
                return AsyncTask.THREAD_POOL_EXECUTOR;
            }

            @Override
            public void cancelAsyncTask(boolean interrupt) {
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null) {
                        listener.onFileIconLoadingComplete(bitmap);
                    }
                    else {
                        listener.onFileIconLoadingError();
                    }
                }
            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    /**
     * Only the file name and category id are written, so the configuration is not part of the
     * output.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("filename", filename);
        jsonObject.put("templateCategoryId", templateCategory.getId());
        return jsonObject;
    }

    /**
     * Falls back to PORTRAIT when the key is missing or unparsable, and maps CUSTOM to PORTRAIT as
     * well. As a result, a custom size type never comes out of this method.
     */
    public Editor.EditorSizeType getEditorSizeType() {
        Editor.EditorSizeType editorSizeType = null;
        try {
            editorSizeType = Editor.EditorSizeType.from(configuration.getString("editorSizeType"));
            if (editorSizeType == Editor.EditorSizeType.CUSTOM) {
                editorSizeType = Editor.EditorSizeType.PORTRAIT;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            editorSizeType = Editor.EditorSizeType.PORTRAIT;
        }
        return editorSizeType;
    }

    public void setUpWithEditor(Editor editor) throws JSONException {
        this.editor = editor;
        initializeRatios();
    }

    /**
     * Uses the smaller of the two axis ratios for both axes, so the template fits inside the
     * editor and keeps its aspect. For example, an editor maximum of 1080x1080 and a template of
     * 540x720 give 2.0 and 1.5, so both ratios become 1.5 and the canvas becomes 810x1080.
     */
    private void initializeRatios() throws JSONException {
        Size editorMaxSize = editor.getMaxSize();
        Size templateCurrentSize = Size.from(configuration.getJSONObject("size"));
        widthRatio = editorMaxSize.getWidth() * 1d / templateCurrentSize.getWidth();
        heightRatio = editorMaxSize.getHeight() * 1d / templateCurrentSize.getHeight();
        widthRatio = Math.min(widthRatio, heightRatio);
        heightRatio = widthRatio;
    }

    /**
     * The cast truncates toward zero: with a ratio of 1.5, a width of 101 gives 151.5 and so 151.
     */
    public int convertWidthUsingRatio(int width) {
        return (int) (width * widthRatio);
    }

    public int convertHeightUsingRatio(int height) {
        return (int) (height * heightRatio);
    }

    public Size convertSizeUsingRatio(Size size) {
        return new Size(convertWidthUsingRatio(size.getWidth()), convertHeightUsingRatio(size.getHeight()));
    }

    public Size getEditorSize() throws JSONException {
        // Scales the configuration size by the ratios, so it returns the unscaled size if
        // setUpWithEditor has not run.
        return convertSizeUsingRatio(Size.from(configuration.getJSONObject("size")));
    }

    public boolean hasEditorBackgroundPattern() {
        boolean has = configuration.has("backgroundPattern");
        return has;
    }

    public String getEditorBackgroundPattern() throws JSONException {
        return configuration.getString("backgroundPattern");
    }

    public boolean hasEditorBackgroundColor() throws JSONException {
        return configuration.has("backgroundColor");
    }

    public int getEditorBackgroundColor() throws JSONException {
        return configuration.getInt("backgroundColor");
    }

    public boolean hasAnimationRepeatCount() throws JSONException {
        return configuration.has("selectedEditorAnimationRepeatCount");
    }

    public int getAnimationRepeatCount() throws JSONException {
        // A missing or non-numeric value gives 0; the last-frame delay below defaults to 2000 in
        // the same way.
        return configuration.optInt("selectedEditorAnimationRepeatCount", 0);
    }

    public boolean hasAnimationLastFrameDelay() throws JSONException {
        return configuration.has("selectedEditorAnimationLastFrameDelay");
    }

    public int getAnimationLastFrameDelay() throws JSONException {
        return configuration.optInt("selectedEditorAnimationLastFrameDelay", 2000);
    }

    public boolean hasEditorAnimationPreset() throws JSONException {
        return configuration.has("selectedEditorAnimationPreset");
    }

    /**
     * Throws when the preset is absent, so call hasEditorAnimationPreset first.
     */
    public JSONObject gasEditorAnimationPreset() throws JSONException {
        return configuration.getJSONObject("selectedEditorAnimationPreset");
    }

    public int getNumberOfLayers() throws JSONException {
        return configuration.getJSONArray("layers").length();
    }

    public Layer getLayerAt(int position, Layer.SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        // The array is read again on each call, and an out-of-range position throws JSONException.
        JSONObject layerJsonObj = configuration.getJSONArray("layers").getJSONObject(position);
        return initializeLayerFromConfiguration(layerJsonObj, simpleLayerCallbacks);
    }

    /**
     * Returns null when className is missing or matches none of the cases. The passed object is
     * changed in place: it gains isFromInstantTemplate, and for instant-template clip art its
     * className and filePath are rewritten. When the object comes from the configuration array, a
     * later getLayerAt for the same position therefore takes the ImageLayer case.
     */
    public Layer initializeLayerFromConfiguration(JSONObject jsonObject, Layer.SimpleLayerCallbacks simpleLayerCallbacks) throws JSONException {
        Layer layer = null;
        if (jsonObject.has("className")) {
            // Added before the switch so every layer constructor sees whether the template is
            // instant.
            jsonObject.put("isFromInstantTemplate", getTemplateCategory().isInstantTemplate());
            switch (jsonObject.getString("className")) {
                case "TextLayer":
                    layer = new TextLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    break;
                case "CharacterLayer":
                    layer = new CharacterLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    break;
                case "ClipArtLayer":
                    if (getTemplateCategory().isInstantTemplate()) {
                        // instant templates load the clip art as a plain image layer from its file
                        jsonObject.put("className", "ImageLayer");
                        JSONObject clipArtJsObj = jsonObject.getJSONObject("clipArt");
                        // Resolves the clip art file from the category id and file name in the
                        // nested clipArt object, then passes its absolute path as filePath for
                        // ImageLayer to load.
                        ClipArtCategory clipArtCategory = ClipArtsManager.getInstance(editor.getParentActivity()).getClipArtCategory(clipArtJsObj.getLong("clipArtCategoryId"));
                        ClipArt clipArt = new ClipArt(clipArtJsObj.getString("filename"), clipArtCategory);
                        jsonObject.put("filePath", clipArt.getFile().getAbsolutePath());
                        log("filePath of clipArt : " + clipArt.getFile().getAbsolutePath());
                        layer = new ImageLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    }
                    else {
                        layer = new ClipArtLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    }
                    break;
                case "BackgroundFrameLayer":
                    layer = new BackgroundFrameLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    break;
                case "ImageLayer":
                    layer = new ImageLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    break;
                case "TaggedImageLayer":
                    layer = new TaggedImageLayer(editor, jsonObject, null, simpleLayerCallbacks);
                    break;
            }
        }
        return layer;
    }

    public void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }
}
