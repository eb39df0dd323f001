/*
 * Shows, in a grid, the downloadable fonts of one language tab. updateListView takes a server
 * array and keeps each entry whose id is not yet installed in this language's CustomFontsManager.
 * It then shows those entries, or a "no fonts" view when none remain. Tapping a cell passes that
 * font's JSON to the parent listener, which downloads it and later calls updateListView again with
 * customFontsCache. The adapter inflates one view per font id, keeps it for reuse and loads its
 * thumbnail asynchronously.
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

public class BrowseNewLanguageFontsFragment extends FbbFragment{
    public static interface BrowseNewLocaleLanguageFontsListener {
        void onNewLocaleLanguageFontStartDownloadClicked(JSONObject customFontInfo);
    }

    /**
     * The language and listener are stored in fields, not arguments, so they are set only on
     * instances created here.
     */
    public static BrowseNewLanguageFontsFragment newInstance(CustomFontLanguage customFontLanguage, BrowseNewLocaleLanguageFontsListener parentListener) {
        BrowseNewLanguageFontsFragment browseNewLanguageFontsFragment = new BrowseNewLanguageFontsFragment();
        browseNewLanguageFontsFragment.parentListener = parentListener;
        browseNewLanguageFontsFragment.customFontLanguage = customFontLanguage;
        return browseNewLanguageFontsFragment;
    }

    public BrowseNewLanguageFontsFragment() {

    }

    BrowseNewLocaleLanguageFontsListener parentListener;
    CustomFontLanguage customFontLanguage;


    //                                             VARIABLES
    GridView gvFonts;
    /**
     * This same list object is shared with the adapter; updateListView clears and refills it in
     * place, so notifyDataSetChanged sees the change without a new adapter.
     */
    ArrayList<JSONObject> availableCustomFonts;
    CustomFontToDownloadAdapter customFontToDownloadAdapter;
    /**
     * The last array passed to updateListView, kept so the parent can re-filter after a download
     * without a new server request.
     */
    JSONArray customFontsCache;

    //                                       INITIALIZE
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_language_fonts, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeFontsGridView();
    }

    private void initializeFontsGridView() {
        gvFonts = rootView.findViewById(R.id.gvNewFonts);
        availableCustomFonts = new ArrayList<>();

        customFontToDownloadAdapter = new CustomFontToDownloadAdapter(getActivity(), availableCustomFonts);
        gvFonts.setAdapter(customFontToDownloadAdapter);
        gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final JSONObject customFontToDownload = (JSONObject) customFontToDownloadAdapter.getItem(position);
                // The listener receives the font's raw JSON object and does the download itself.
                parentListener.onNewLocaleLanguageFontStartDownloadClicked(customFontToDownload);
            }
        });
    }

    /**
     * Needs onCreateView to have run, since it uses the list, adapter and rootView made there. For
     * example, entries with ids a, b, c and d where c is installed give three cells. An entry
     * without an "id" is skipped by the catch, and the loop goes on.
     */
    public void updateListView(JSONArray newCustomFonts) {
        customFontsCache = newCustomFonts;
        availableCustomFonts.clear();
        // Checks installed fonts for this tab's customFontLanguage, so this tab
        // filters against fonts of its own language.
        CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
        for (int i = 0; i < customFontsCache.length(); i++) {
            try {
                JSONObject jsonObject = customFontsCache.getJSONObject(i);
                if (customFontsManager.getCustomFontFromId(jsonObject.getString("id")) == null) {
                    availableCustomFonts.add(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        customFontToDownloadAdapter.notifyDataSetChanged();
        // The empty view is toggled on every update, so it hides again once a later array brings
        // fonts that are not installed.
        if (availableCustomFonts.size() == 0) {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.noExtraFontsAvailableForDownload).setVisibility(View.GONE);
        }
    }

    //                                          CUSTOM FONT TO DOWNLOAD ADAPTER
    static class CustomFontToDownloadAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        /**
         * Inflated cells keyed by font id rather than position, so each font keeps one view;
         * convertView is never reused, and this map has no removal, so cells stay for the
         * adapter's life.
         */
        HashMap<String, View> viewsCache;
        ArrayList<JSONObject> availableCustomFonts;

        public CustomFontToDownloadAdapter(Context context, ArrayList<JSONObject> availableCustomFonts) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            this.availableCustomFonts = availableCustomFonts;
        }

        public int getCount() {
            return availableCustomFonts.size();
        }

        public Object getItem(int position) {
            return availableCustomFonts.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0; positions, not ids, identify items here.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View viewToReturn = null;
            final JSONObject customFontInfo = (JSONObject) getItem(position);
            try {
                final String id = customFontInfo.getString("id");
                // First time this id is seen: inflate and fill a cell. After that the cached cell
                // is returned as it is, with its thumbnail already loaded or still loading.
                if (!viewsCache.containsKey(id)) {
                    viewToReturn = layoutInflater.inflate(R.layout.item_custom_font_to_download, parent, false);
                    final ImageView imageView = viewToReturn.findViewById(R.id.imageView);

                    TextView tvFontFileSize = viewToReturn.findViewById(R.id.tvFontFileSize);
                    String imageUrl = FbbApi.ERP_TRIMMED_ROOT + customFontInfo.getString("thumbnailImageUrl");

                    // "sizeInBytes" and "thumbnailImageUrl" are required: if either is missing, a
                    // JSONException jumps to the catch before the cell is put in viewsCache.
                    long fileSizeInBytes = customFontInfo.getLong("sizeInBytes");
                    String fileInfoString = FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(fileSizeInBytes);

                    tvFontFileSize.setText(fileInfoString);
                    viewsCache.put(id, viewToReturn);

                    NetworkImageLoader.getBitmapAsync(imageUrl, new NetworkImageLoader.NetworkImageLoaderListener() {
                        @Override
                        public void onNetworkImageLoadingCompleted(Bitmap bitmap) {
                            FbbUtils.log("onNetworkImageLoadingCompleted  for " + id + " , " + viewsCache.containsKey(id));
                            // The cell was cached before the request started, so the check passes
                            // for any id this adapter built, and the bitmap goes into that cell's
                            // ImageView.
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
                            FbbUtils.log("onNetworkImageLoadingFailed  for " + id);
                        }
                    });

                    // A missing "isUnicodeSupported" flag counts as false, which hides the Unicode
                    // logo.
                    boolean isFontUnicodeSupported = false;
                    if (customFontInfo.has("isUnicodeSupported")) {
                        isFontUnicodeSupported = customFontInfo.getBoolean("isUnicodeSupported");
                    }

                    if (isFontUnicodeSupported) {
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
                    } else {
                        viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
                    }

                } else {
                    viewToReturn = viewsCache.get(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return viewToReturn;
        }
    }
}
