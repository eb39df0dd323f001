/*
 * Shows a grid of fonts that can be downloaded and forwards a tapped font's JSON description to a
 * listener. The grid stays empty until the host calls updateListView with a JSON array of font
 * descriptions. That method keeps only the entries for which the English CustomFontsManager
 * returns no font, and shows a notice when none remain. The fragment and its adapter share one
 * list instance, so refilling that list and calling notifyDataSetChanged redraws the grid.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseNewEnglishFontsFragment extends FbbFragment {

    GridView gvFonts;
    /**
     * This is the same list instance the adapter holds; updateListView changes it in place and
     * never replaces it, and the adapter depends on that.
     */
    ArrayList<JSONObject> availableCustomFonts;
    /**
     * The last array passed to updateListView.
     */
    JSONArray customFontsCache;
    CustomFontLanguage customFontLanguage;
    BrowseNewEnglishFontsListener parentListener;
    CustomFontToDownloadAdapter customFontToDownloadAdapter;


    public static BrowseNewEnglishFontsFragment newInstance(CustomFontLanguage customFontLanguage, BrowseNewEnglishFontsListener parentListener) {
        BrowseNewEnglishFontsFragment fragment = new BrowseNewEnglishFontsFragment();
        fragment.parentListener = parentListener;
        fragment.customFontLanguage = customFontLanguage;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the given inflater and container, and the layout is not attached to the container.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_english_fonts, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Building the grid here means updateListView may only be called after onCreateView, since
        // it needs the list, the adapter and rootView.
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }

    private void initializeFontsGridView() {
        gvFonts = (GridView) rootView.findViewById(R.id.gvNewFonts);
        availableCustomFonts = new ArrayList<>();
        customFontToDownloadAdapter = new CustomFontToDownloadAdapter(getActivity(), availableCustomFonts);
        gvFonts.setAdapter(customFontToDownloadAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid cell's JSONObject is passed unchanged to the listener.
                JSONObject customFontToDownload = (JSONObject) customFontToDownloadAdapter.getItem(position);
                parentListener.onNewEnglishFontStartDownloadClicked(customFontToDownload);
            }
        });
    }

    /**
     * Rebuilds the shown list from the given array. For example, with three fonts of which one id
     * is already known to the English manager, two cells remain and the notice stays hidden.
     */
    public void updateListView(JSONArray customFontsCache) {
        this.customFontsCache = customFontsCache;
        availableCustomFonts.clear();
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), CustomFontLanguage.ENGLISH);
        for (int i = 0; i < this.customFontsCache.length(); i++) {
            try {
                JSONObject temp = this.customFontsCache.getJSONObject(i);
                // An entry that is not an object or lacks "id" throws JSONException, which is
                // printed, and that entry is skipped.
                if (customFontsManager.getCustomFontFromId(temp.getString("id")) == null) {
                    availableCustomFonts.add(temp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        customFontToDownloadAdapter.notifyDataSetChanged();
        // The notice view is shown when no font is left to offer, and hidden otherwise.
        if (availableCustomFonts.size() == 0) {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.GONE);
        }
    }

    /**
     * A static nested class, so it reaches data only through the context and list passed to its
     * constructor.
     */
    static class CustomFontToDownloadAdapter extends BaseAdapter {

        Context context;
        /**
         * One view per font id; entries are never removed, so a view built once is reused for that
         * id.
         */
        HashMap<String, View> viewsCache;
        LayoutInflater layoutInflater;
        ArrayList<JSONObject> availableCustomFonts;

        public CustomFontToDownloadAdapter(Context context, ArrayList<JSONObject> availableCustomFonts) {
            this.context = context;
            layoutInflater = LayoutInflater.from(this.context);
            viewsCache = new HashMap<>();
            this.availableCustomFonts = availableCustomFonts;
        }

        @Override
        public int getCount() {
            return availableCustomFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return availableCustomFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View viewToReturn = null;
            // Ignores convertView and returns the cached view for the font's id, building it only
            // on first request.
            final JSONObject customFontToDownload = (JSONObject) getItem(position);
            try {
                final String id = customFontToDownload.getString("id");

                if (!viewsCache.containsKey(id)) {
                    viewToReturn = layoutInflater.inflate(R.layout.item_custom_font_to_download, parent, false);

                    final ImageView imageView = (ImageView) viewToReturn.findViewById(R.id.imageView);
                    final TextView tvFontFileSize = (TextView) viewToReturn.findViewById(R.id.tvFontFileSize);

                    // The thumbnail's address is FbbApi.ERP_TRIMMED_ROOT followed by the entry's
                    // thumbnailImageUrl value.
                    String thumbnailImageUrl = FbbApi.ERP_TRIMMED_ROOT + customFontToDownload.getString("thumbnailImageUrl");
                    final long customFontFileSizeInBytes = customFontToDownload.getLong("sizeInBytes");
                    // sizeInBytes is turned into display text by FbbUtils before it is shown.
                    String customFontFormattedFileSize = FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(customFontFileSizeInBytes);
                    tvFontFileSize.setText(customFontFormattedFileSize);
                    NetworkImageLoader.getBitmapAsync(thumbnailImageUrl, new NetworkImageLoader.NetworkImageLoaderListener() {
                        @Override
                        public void onNetworkImageLoadingCompleted(Bitmap bitmap) {
                            // The bitmap is set only if the id is cached by then; the id is put
                            // right after the load starts, and a failed load leaves the image
                            // unchanged.
                            if (viewsCache.containsKey(id)) {
                                try {
                                    imageView.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNetworkImageLoadingFailed() {

                        }
                    });
                    viewsCache.put(id, viewToReturn);
                } else {
                    viewToReturn = viewsCache.get(id);
                }
            } catch (JSONException e) {
                // Missing fields end up here. A view inflated before the failure is returned but
                // not cached, so the next call for that position inflates again.
                e.printStackTrace();
            }
            return viewToReturn;
        }
    }

    /**
     * Implemented by the host, which receives the tapped font's JSON description.
     */
    public interface BrowseNewEnglishFontsListener {
        void onNewEnglishFontStartDownloadClicked(JSONObject customFontToDownload);
    }
}
