/*
 * Supplies list views that preview saved text presets, each held as a JSON object. For each item,
 * getView builds a TextLayer, applies the preset, cuts its text to four characters and places the
 * layer in an inflated frame that has a delete button. The frame is cached under the preset's
 * "timestamp" string, so later calls for that preset return the same view and ignore the recycled
 * view argument. Tapping a preview reports the layer's selected preset through onSelectClicked,
 * and the delete button reports the item through onRemoveClicked; the other layer callbacks do
 * nothing.
 */
package com.alvolor.image_editor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.editor.TextLayer;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextLayerPresetsAdapter extends BaseAdapter {

    public interface TextLayerPresetsAdapterListener{
        void onSelectClicked(JSONObject item);
        void onRemoveClicked(JSONObject item);
    }

    /**
     * Stored by reference, so getCount and getItem read the caller's list as it is at each call.
     */
    ArrayList<JSONObject> items;
    LayoutInflater layoutInflater;
    Context context;
    Editor editor;
    CustomFont defaultCustomFont;
    Layer.SimpleLayerCallbacks simpleLayerCallbacks;
    /**
     * Keyed by each preset's "timestamp" string; this class never removes entries, and presets
     * that share a timestamp share one view.
     */
    HashMap<String, FrameLayout> viewsCache = new HashMap<>();
    TextLayerPresetsAdapterListener parentListener;

    public TextLayerPresetsAdapter(Context context, Editor editor, ArrayList<JSONObject> items, final TextLayerPresetsAdapterListener textLayerPresetsAdapterListener) {
        this.context = context;
        this.editor = editor;
        this.parentListener = textLayerPresetsAdapterListener;
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
        // Every preview layer starts with the default font of the Hindi font set before its preset
        // is applied.
        this.defaultCustomFont = CustomFontsManager.getSharedInstance(context, CustomFontLanguage.HINDI).getDefaultCustomFont();
        this.simpleLayerCallbacks = new Layer.SimpleLayerCallbacks() {
            @Override
            public void onDeleteButtonClicked(Layer layer) {

            }

            @Override
            public void onAnimationSettingsButtonClicked(Layer layer) {

            }

            @Override
            public void onClick(Layer layer) {
                log("onClick : text preset layer : "  + layer);
                parentListener.onSelectClicked(layer.getSelectedPreset());
            }

            @Override
            public void onDoubleTap(Layer layer) {
                log("onDoubleTap : text preset layer : "  + layer);
            }

            @Override
            public void onDuplicateButtonClicked(Layer layer) {

            }
        };
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final JSONObject presetConfiguration = (JSONObject) getItem(i);
        try {
            // A cached frame is returned whatever the view argument holds. If "timestamp" is
            // missing, the exception is printed here and a new frame is built, and the put below
            // then fails in the same way, so that frame is never cached.
            if(viewsCache.containsKey(presetConfiguration.getString("timestamp"))){
                return viewsCache.get(presetConfiguration.getString("timestamp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FrameLayout viewToReturn = (FrameLayout) layoutInflater.inflate(R.layout.item_tv_text_preset, viewGroup, false);
        viewToReturn.findViewById(R.id.imgDeleteTextPresetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captures this position's preset, so the delete button reports the preset its
                // preview was built from.
                parentListener.onRemoveClicked(presetConfiguration);
            }
        });

        try {
            // The text "A"/"a", black colour and size 10 are placeholders that the preset and
            // setTextContent replace.
            TextLayer textLayer = new TextLayer(editor,"A", "a", Color.BLACK, 10, defaultCustomFont, simpleLayerCallbacks);
            textLayer.setCurrentPreset(presetConfiguration);

            String titleText = presetConfiguration.getString("textContentInUnicode");
            // For example, "Hello" becomes "Hell"; text of four characters or fewer is kept whole.
            if(titleText.length() > 4) {
                titleText = titleText.substring(0, 4);
            }

            String titleAsciiText = presetConfiguration.getString("textContentInAscii");
            if(titleAsciiText.length() > 4) {
                titleAsciiText = titleAsciiText.substring(0, 4);
            }
            textLayer.setTextContent(titleText, titleAsciiText);
            // Index 0 places the preview first in the frame, so the FrameLayout draws it beneath
            // the delete button.
            viewToReturn.addView(textLayer.getRootView(), 0);
            // The frame is cached before the layout changes below, so if one of them throws, the
            // cached frame is still returned on later calls.
            viewsCache.put(presetConfiguration.getString("timestamp"), viewToReturn);
            // The layout params below are changed only after addView, which gives the root view
            // params it can adjust.
            textLayer.updateElementViewUi();
            textLayer.getRootView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            textLayer.getRootView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((FrameLayout.LayoutParams)textLayer.getElementView().getLayoutParams()).gravity = Gravity.CENTER;
            ((FrameLayout.LayoutParams)textLayer.getElementView().getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
        } catch (Exception e) {
            // On any failure the frame is still returned, holding the delete button and whatever
            // was added before the failure.
            e.printStackTrace();
        }

        return viewToReturn;
    }

    public void log(String string) {
        // Uses the class's simple name as the log tag.
        FbbUtils.log(getClass().getSimpleName(), string);
    }
}
