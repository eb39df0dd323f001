/*
 * Shows a dialog in which the user taps a downsized copy of a supplied bitmap to sample a colour,
 * and on OK hands that colour to the listener given at creation. onCreateDialog inflates the
 * layout and runs initialize, which binds the swatch view, installs the touch handler, shrinks the
 * bitmap for display and clears any cached snapshot. On the first touch the image view is rendered
 * once into an ARGB bitmap, and later touches read pixels from that snapshot at the touch
 * coordinates. The last sampled colour lives in newSelectedColor and is painted onto the swatch on
 * each touch. A font-family list adapter that caches one row view per font id is also declared
 * here.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PickColorFromImageFragment extends FbbDialogFragment {
    PickColorFromImageFragmentListener parentListener;
    Bitmap bitmapToParse;

    /**
     * Sets the listener and source bitmap directly on the new instance rather than through
     * fragment arguments, so they are set only when the fragment is built through this method.
     */
    public static PickColorFromImageFragment newInstance(Bitmap bitmap, PickColorFromImageFragmentListener parentListener) {
        PickColorFromImageFragment fragment = new PickColorFromImageFragment();
        fragment.parentListener = parentListener;
        fragment.bitmap = bitmap;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Pick Color From Image")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sends the last touched colour, or transparent if the image was never
                        // touched.
                        parentListener.onColorPickedFromImage(newSelectedColor);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel just closes the dialog and makes no listener call.
                        dialog.dismiss();
                    }
                });

        // The view is inflated with no parent and given to the builder before initialize runs,
        // because initialize looks up its views inside rootView.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        mBuilder.setView(rootView);
        initialize();

        return mBuilder.create();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_pick_color_from_image, container, false);

        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeImageView();

        // If resizing returns null the original bitmap is kept, so a failed resize still leaves
        // the image view showing the source.
        Bitmap resizedBitmap = FileIconLoader.resizeBitmapToPreferredSize(bitmap, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        if (resizedBitmap != null) {
            bitmap = resizedBitmap;
        }

        imageView.setImageBitmap(bitmap);
        // Dropping the snapshot makes the next touch re-render the view, so sampled pixels match
        // the bitmap just set.
        bitmapToParse = null;
    }

    ImageView imageView;
    Bitmap bitmap;

    @Override
    protected void initializeVariables() {
        tvSelectedColor = rootView.findViewById(R.id.tvSelectedColor);
    }

    View tvSelectedColor;
    /**
     * Default reported when OK is pressed without any touch; a touched colour is always opaque.
     */
    int newSelectedColor = Color.TRANSPARENT;


    /**
     * Draws the image view, as it is currently laid out, into a new ARGB_8888 bitmap of the view's
     * own size. Pixel coordinates therefore match touch coordinates in the view, including any
     * scaling, rather than coordinates in the source bitmap. The view needs a non-zero width and
     * height, since createBitmap throws on zero sizes.
     */
    public Bitmap getImageViewAsBitmap() {
        Bitmap returnedBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);

        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);

        // Lays the view out at the origin with its current size, so drawing fills the canvas
        // starting at (0,0).
        imageView.layout(0, 0, imageView.getWidth(), imageView.getHeight());

        //draw the view on the canvas
        imageView.draw(canvas);

        //return the bitmap
        return returnedBitmap;
    }

    private void initializeImageView() {
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // The snapshot is taken lazily on the first touch, when the view already has
                    // its size, and later touches reuse it.
                    if (bitmapToParse == null) {
                        bitmapToParse = getImageViewAsBitmap();
                    }

                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // A touch outside the snapshot, such as a drag to x = -3 or to x equal to the
                    // width, makes getPixel throw. The catch then returns false and the previous
                    // colour stays selected.
                    int pixel = bitmapToParse.getPixel(x, y);
                    int redValue = Color.red(pixel);
                    int blue = Color.blue(pixel);
                    int green = Color.green(pixel);
                    // Only the red, green and blue channels are passed on, and the pixel's alpha
                    // is not read.
                    newSelectedColor = FbbUtils.getIntFromColor(redValue, green, blue);
                    tvSelectedColor.setBackgroundColor(newSelectedColor);

                    // Consuming the event keeps move events coming, so dragging a finger updates
                    // the colour continuously.
                    return true;
                } catch (Exception ex) {
                }
                return false;
            }
        });
    }

    /******************************************************************************************************************************
     * CUSTOM FONTS FAMILIES ADAPTER
     ******************************************************************************************************************************/

    static class CustomFontFamiliesAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<CustomFont> customFonts;
        String displayText;
        CustomFontLanguage customFontLanguage;
        /**
         * Maps a font id to the row view built for it, and is filled lazily by getView.
         */
        HashMap<String, View> viewsCache = null;

        /**
         * Loads the inbuilt fonts for the given language once from the shared manager. Every row
         * shows the same displayText in its font's typeface.
         */
        public CustomFontFamiliesAdapter(Context context, String displayText, CustomFontLanguage customFontLanguage) {
            this.context = context;
            this.displayText = displayText;
            this.customFontLanguage = customFontLanguage;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            customFonts = CustomFontsManager.getSharedInstance(context, customFontLanguage).getInbuiltCustomFonts();
        }

        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return customFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Ignores currentView and returns the cached view for this font's id, inflating and
         * caching one on the first request. Fonts with the same id share one view.
         */
        @Override
        public View getView(int position, View currentView, ViewGroup parent) {
            TextView viewToReturn;
            CustomFont customFont = customFonts.get(position);

            if (!viewsCache.containsKey(customFont.getId())) {
                viewToReturn = (TextView) layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                viewToReturn.setText(displayText);
                viewToReturn.setTypeface(customFont.getTypeface(context));
                viewsCache.put(customFont.getId(), viewToReturn);
            } else {
                viewToReturn = (TextView) viewsCache.get(customFont.getId());
            }

            return viewToReturn;
        }
    }

    /**
     * Implemented by the caller, which receives the sampled colour when OK is pressed.
     */
    public interface PickColorFromImageFragmentListener {
        void onColorPickedFromImage(int newSelectedColor);

        void onPickColorFromImageCancelled();
    }
}
