/*
 * Shows a full-screen dialog where the user picks an image effect from a grid of filtered
 * thumbnails and sees the choice in a large preview. The caller passes the bitmap and a listener
 * through newInstance, which also loads the native image-processing library. onCreateView then
 * inflates the layout, shrinks a large bitmap, builds a thumbnail from it, fills the grid and
 * previews the unfiltered image. Tapping a grid cell re-renders the preview. OK reports the
 * current selection to the listener, with null meaning the original; Cancel, the back button and
 * the system back key report cancellation; each of these then dismisses the dialog.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.models.EffectOfImageType;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChooseEffectOfImageFragment extends FbbDialogFragment {

    /**
     * Set only by newInstance; the OK and cancel paths call it without a null check, while the
     * grid click handler checks it first.
     */
    ChooseEffectOfImageFragmentListener parentListener;

    /**
     * Replaced in initializeVariables by a smaller copy when the image is large, so the preview
     * and every filter run on the reduced bitmap.
     */
    Bitmap originalBitmap;
    /**
     * A single 300-pixel thumbnail that the adapter filters for each grid cell.
     */
    Bitmap originalBitmapThumb;

    LinearLayout llEffectOfImageViewContainer;

    ImageView imgEffectOfImagePreview;
    GridView gvEffectOfImageTypes;
    EffectOfImageTypeAdapter effectOfImageTypeAdapter;

    List<EffectOfImageType> effectOfImageTypes;
    /**
     * Null means the original, unfiltered image, and is passed to the listener as null when OK is
     * pressed.
     */
    EffectOfImageType selectedEffectOfImageType;

    /**
     * Static, so one load serves every instance in the process; it is set only after loadLibrary
     * returns, so a failed load is tried again on the next call.
     */
    static boolean IsNativeImageProcessorLoaded = false;

    /**
     * Returns true if the library is already loaded or loads now, and false if loading throws;
     * Error is caught because a missing native library surfaces as an UnsatisfiedLinkError, which
     * is not an Exception.
     */
    public static boolean loadLibraryIfNecessary() {
        boolean result = true;
        try {
            if (IsNativeImageProcessorLoaded == false) {
                System.loadLibrary("NativeImageProcessor");
                IsNativeImageProcessorLoaded = true;
            }
        } catch (Error e) {
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Assigns the bitmap and listener directly on the new instance rather than through an argument
     * bundle.
     */
    public static ChooseEffectOfImageFragment newInstance(Bitmap originalBitmap, ChooseEffectOfImageFragmentListener listener) {
        ChooseEffectOfImageFragment fragment = new ChooseEffectOfImageFragment();
        fragment.parentListener = listener;
        fragment.originalBitmap = originalBitmap;

        // Loads the library before the fragment is shown, because processFilter is called while
        // the grid and preview are being built; the boolean result is ignored here.
        loadLibraryIfNecessary();

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the window is
        // resized only in dialog mode.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides onBackPressed so the system back key takes the same cancel path as the
        // on-screen buttons and still notifies the listener.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature must run before the dialog's content is set, which is why it is called
        // here, before the dialog is returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first because initialize and every helper it calls read
        // rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_effect_of_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Must run before the grid is built, because it shrinks originalBitmap and creates the
        // thumbnail that the adapter receives.
        initializeVariables();
        initializeButtons();
        initializeEffectOfImagesGridView();

        // initially setting original image as selected
        setSelectedEffectOfImageType(null);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // May pass null when the "ORIGINAL" cell or nothing was chosen.
                parentListener.onEffectOfImageSelected(selectedEffectOfImageType);
                dismiss();
            }
        });
    }

    /**
     * The single cancel path shared by the back button, the Cancel button and the system back key.
     */
    private void handleBackPressed() {
        parentListener.onEffectOfImageCancelled();
        dismiss();
    }

    @Override
    protected void initializeVariables() {
        llEffectOfImageViewContainer = (LinearLayout) rootView.findViewById(R.id.llEffectOfImageViewContainer);
        imgEffectOfImagePreview = (ImageView) rootView.findViewById(R.id.imgEffectOfImagePreview);

        // Either dimension reaching the GOOD size triggers the resize, so an image that is wide
        // but short is reduced as well.
        if (originalBitmap.getWidth() >= FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() || originalBitmap.getHeight() >= FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
            log("Image is more than High, resizing to GOOD " + Size.from(originalBitmap));
            originalBitmap = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        }
        // Built from the possibly reduced bitmap, so the thumbnail is never derived from the
        // full-size input when that input was large.
        originalBitmapThumb = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.PX_300);
    }

    /**
     * Shows originalBitmap itself for null; otherwise it filters a mutable ARGB_8888 copy, so
     * originalBitmap stays unfiltered and each new choice starts from the same source instead of
     * stacking effects.
     */
    private void setSelectedEffectOfImageType(EffectOfImageType effectOfImageType) {
        this.selectedEffectOfImageType = effectOfImageType;

        log("setSelectedEffectOfImageType : " + selectedEffectOfImageType + " - " + originalBitmap);
        if (selectedEffectOfImageType == null) {
            imgEffectOfImagePreview.setImageBitmap(originalBitmap);
        } else {
            Bitmap bitmap = originalBitmap;
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            bitmap = selectedEffectOfImageType.processFilter(getActivity(), bitmap);
            imgEffectOfImagePreview.setImageBitmap(bitmap);
        }
    }

    private void initializeEffectOfImagesGridView() {
        gvEffectOfImageTypes = (GridView) rootView.findViewById(R.id.gvEffectOfImageTypes);
        // One grid entry per enum constant, in declaration order; the adapter adds the original
        // entry in front.
        effectOfImageTypes = Arrays.asList(EffectOfImageType.values());
        effectOfImageTypeAdapter = new EffectOfImageTypeAdapter(getActivity(), originalBitmapThumb, effectOfImageTypes);
        // Setting the column count equal to the item count keeps every cell on one row; with N
        // effects there are N + 1 columns, because of the leading original entry.
        gvEffectOfImageTypes.setNumColumns(effectOfImageTypeAdapter.getCount());
        gvEffectOfImageTypes.setAdapter(effectOfImageTypeAdapter);

        gvEffectOfImageTypes.setOnItemClickListener(new GridView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored when no listener was supplied.
                if (parentListener != null) {

                    // Position 0 returns the adapter's null entry, which selects the original
                    // image.
                    Object item = parent.getItemAtPosition(position);
                    EffectOfImageType effectOfImageType = null;

                    if (item != null) {
                        effectOfImageType = (EffectOfImageType) item;
                    }
                    log("effectOfImageType : selected : " + effectOfImageType);
                    setSelectedEffectOfImageType(effectOfImageType);
                }
            }
        });

        // The cast requires the grid's parent to be a LinearLayout.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gvEffectOfImageTypes.getLayoutParams();
        // Total width is 80 dp times the item count, matching the 80 dp column width set below;
        // for example, 5 items at 80 dp give 400 dp converted to pixels.
        linearParams.width = FbbUtils.convertDpToPixels(getActivity(), 80f) * gvEffectOfImageTypes.getCount();
        gvEffectOfImageTypes.setLayoutParams(linearParams);
        gvEffectOfImageTypes.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 80f));
    }

    /**
     * Grid adapter whose entries are null (the original) followed by the effect types, each shown
     * as a filtered thumbnail with a label.
     */
    static class EffectOfImageTypeAdapter extends BaseAdapter {
        Context context;
        Bitmap baseBitmapThumb;
        ArrayList<EffectOfImageType> items;
        LayoutInflater layoutInflater;
        /**
         * Keyed by the effect's toString, so each effect's filtered cell is built once; the
         * original cell is never cached.
         */
        HashMap<String, View> viewsCache;

        public EffectOfImageTypeAdapter(Context context, Bitmap originalBitmapThumb, List<EffectOfImageType> imageInfos) {
            this.context = context;
            this.baseBitmapThumb = originalBitmapThumb;

            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<String, View>();

            // the leading null entry stands for the original, unfiltered image
            items = new ArrayList<EffectOfImageType>();
            // Position 0 is always null, so the real effects start at position 1.
            items.add(null);
            items.addAll(imageInfos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All items share id 0; the click listener works from the position, not the id.
            return 0L;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Object item = getItem(position);
            EffectOfImageType effectOfImageType = null;
            if (item != null) {
                effectOfImageType = (EffectOfImageType) item;
            }

            View viewToReturn;
            // convertView is ignored; a cached view is returned if one exists, otherwise a new
            // view is inflated, which means each filter runs on the thumbnail at most once per
            // adapter.
            if (effectOfImageType != null && viewsCache.containsKey(effectOfImageType.toString())) {
                viewToReturn = viewsCache.get(effectOfImageType.toString());
            } else {
                // Inflated without a parent, so the grid applies its own layout parameters to the
                // cell.
                viewToReturn = layoutInflater.inflate(R.layout.item_effect_of_image_type, null);

                TextView tvEffectOfImageDisplayName = (TextView) viewToReturn.findViewById(R.id.tvEffectOfImageDisplayName);
                ImageView imageView = (ImageView) viewToReturn.findViewById(R.id.imageView);

                // The original cell shows the unmodified shared thumbnail, while effect cells get
                // a filtered mutable copy so the shared thumbnail is never changed.
                if (effectOfImageType == null) {
                    imageView.setImageBitmap(baseBitmapThumb);
                    tvEffectOfImageDisplayName.setText("ORIGINAL");
                } else {

                    tvEffectOfImageDisplayName.setText(effectOfImageType.getFriendlyName());

                    Bitmap bitmap = baseBitmapThumb;
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                    bitmap = effectOfImageType.processFilter(context, bitmap);

                    imageView.setImageBitmap(bitmap);

                    // Cached only after the filter has run, so a later getView for the same effect
                    // skips the filtering work.
                    viewsCache.put(effectOfImageType.toString(), viewToReturn);
                }
            }
            return viewToReturn;
        }
    }

    /**
     * Implemented by the caller; exactly one of these methods is called before the dialog
     * dismisses itself, except when it is closed some other way.
     */
    public static interface ChooseEffectOfImageFragmentListener {
        public void onEffectOfImageSelected(EffectOfImageType effectOfImageType);
        public void onEffectOfImageCancelled();
    }
}
