/*
 * Extends the ambilwarna color picker dialog with a row of recent colors, a button that picks a
 * color from the editor's rendered image, R/G/B/A number fields that mirror the current color and
 * can be edited, custom OK/Cancel buttons, and, when alpha is supported, resized picker views.
 * show() lets the base dialog build its layout, then adds these parts to it. Each way of choosing
 * a color (OK, a recent swatch, a color picked from the image) dismisses the dialog and reports
 * through parentListener.onOk; Cancel reports onCancel. The base class's cursor-move hooks are
 * overridden to refresh the number fields.
 */
package com.alvolor.image_editor.widgets.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.Layer;
import com.alvolor.image_editor.fragments.PickColorFromImageFragment;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialogV1;
import yuku.ambilwarna.AmbilWarnaSquare;

public class AmbilWarnaDialogV2 extends AmbilWarnaDialogV1
{
    //region Variables
    private static ArrayList<Integer> recentlySelectedColorsWithTransparency = new ArrayList<>();

    /**
     * These views are looked up lazily in updateCurrentColorText, so they stay null until the
     * first cursor, target or alpha move.
     */
    protected LinearLayout llSelectedColorDetails;
    protected EditText etSelectedColor_R, etSelectedColor_G, etSelectedColor_B, etSelectedColor_A;
    protected ImageView imgEditColorCodeManuallyButton;

    /**
     * Chooses whether show() resizes the square, hue and alpha views; the three-argument
     * constructor sets it false.
     */
    protected boolean isAlphaSupported;
    protected Editor editor;
    /**
     * Same listener passed to the base class; kept here because the custom buttons, swatches and
     * image picker call it directly.
     */
    protected OnAmbilWarnaListener parentListener;

    /**
     * Cached preview view whose ColorDrawable background is read back into the number fields.
     */
    protected View vNewBackgroundColor = null;
    //endregion


    //region Constructor(s)
    public AmbilWarnaDialogV2(Editor editor, int color, OnAmbilWarnaListener listener)
    {
        // The base dialog is built on the editor's parent activity.
        super(editor.getParentActivity(), color, listener);

        this.editor = editor;

        isAlphaSupported = false;

        parentListener = listener;
    }

    public AmbilWarnaDialogV2(Editor editor, int color, boolean supportsAlpha, OnAmbilWarnaListener listener)
    {
        super(editor.getParentActivity(), color, supportsAlpha, listener);

        this.editor = editor;

        isAlphaSupported = supportsAlpha;

        parentListener = listener;
    }
    //endregion


    //region Public Methods
    @Override
    public void show()
    {
        // Everything below looks up views through getDialog(), so it runs after super.show().
        super.show();

        // Any failure while customizing is logged and swallowed, leaving the base dialog shown as
        // it is.
        try
        {
            Context context = getDialog().getContext();

            addRecentlySelectedColorsLayout();
            initCustomDialogButtons();

            if(isAlphaSupported)
            {
                AmbilWarnaSquare av = (AmbilWarnaSquare) getDialog().findViewById(R.id.ambilwarna_viewSatBri);
                RelativeLayout.LayoutParams viewSquareLayoutParams = (RelativeLayout.LayoutParams) av.getLayoutParams();

                // Square width is the screen width minus 140dp, clamped to between 190dp and
                // 230dp. If 140, 190 and 230dp come to 280, 380 and 460px, a 720px screen gives
                // 440px, which is kept, while a 640px screen gives 360px, which is raised to
                // 380px.
                viewSquareLayoutParams.width = FbbApplication.getDeviceScreenInfo().widthPixels - FbbUtils.convertDpToPixels(context, 140);
                if(viewSquareLayoutParams.width > FbbUtils.convertDpToPixels(context, 230))
                {
                    viewSquareLayoutParams.width = FbbUtils.convertDpToPixels(context, 230);
                }
                else if(viewSquareLayoutParams.width < FbbUtils.convertDpToPixels(context, 190))
                {
                    viewSquareLayoutParams.width = FbbUtils.convertDpToPixels(context, 190);
                }

                av.setLayoutParams(viewSquareLayoutParams);


                // The hue bar and the alpha strip are both fixed at 30dp wide.
                int viewHueWidth = FbbUtils.convertDpToPixels(context, 30);
                View viewHue = getDialog().findViewById(R.id.ambilwarna_viewHue);
                RelativeLayout.LayoutParams viewHueLayoutParams = (RelativeLayout.LayoutParams) viewHue.getLayoutParams();

                viewHueLayoutParams.width = viewHueWidth;
                viewHue.setLayoutParams(viewHueLayoutParams);


                int viewAlphaCheckeredWidth = FbbUtils.convertDpToPixels(context, 30);
                ImageView viewAlphaCheckered = (ImageView) getDialog().findViewById(R.id.ambilwarna_alphaCheckered);
                RelativeLayout.LayoutParams viewAlphaCheckeredLayoutParams = (RelativeLayout.LayoutParams) viewAlphaCheckered.getLayoutParams();

                viewAlphaCheckeredLayoutParams.width = viewAlphaCheckeredWidth;
                viewAlphaCheckered.setLayoutParams(viewAlphaCheckeredLayoutParams);
                viewAlphaCheckered.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The transparent-pattern drawable is set as both image and background, so the
                // checkered strip fills the view.
                viewAlphaCheckered.setImageResource(R.drawable.bg_transparent);
                viewAlphaCheckered.setBackgroundResource(R.drawable.bg_transparent);
            }
        }
        catch (Exception e)
        {
            FbbUtils.log("Error in AmbiWarna " + e);
            e.printStackTrace();
        }
    }

    /**
     * Each button dismisses the dialog before notifying the listener; OK reports the base dialog's
     * current getColor().
     */
    public void initCustomDialogButtons()
    {
        dialog.findViewById(R.id.tvAmbilWarnaOkButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                parentListener.onOk(AmbilWarnaDialogV2.this, getColor());
            }
        });

        dialog.findViewById(R.id.tvAmbilWarnaCancelButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                parentListener.onCancel(AmbilWarnaDialogV2.this);
            }
        });
    }

    /**
     * Adds the recent-colors row and the pick-from-image button below the base picker; called on
     * each show(), so every dialog lists the colors in the shared list at that moment.
     */
    public void addRecentlySelectedColorsLayout()
    {
        if(recentlySelectedColorsWithTransparency.size() == 0)
        {
            recentlySelectedColorsWithTransparency.add(0xff000000);
            recentlySelectedColorsWithTransparency.add(0x80181f22);
            recentlySelectedColorsWithTransparency.add(0xff0482c3);
            recentlySelectedColorsWithTransparency.add(0xffc80b0b);

        }

        Context context = getDialog().getContext();

        RelativeLayout viewContainer = (RelativeLayout) getDialog().findViewById(R.id.ambilwarna_viewContainer);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int tenDp_pixels = FbbUtils.convertDpToPixels(context, 10);
        int threeDp_pixels = FbbUtils.convertDpToPixels(context, 3);

        params.topMargin = tenDp_pixels;
        params.bottomMargin = tenDp_pixels;
        // Placed under the base layout's ambilwarna_state view, with 10dp above and below.
        params.addRule(RelativeLayout.BELOW, yuku.ambilwarna.R.id.ambilwarna_state);

        View viewToInflate = LayoutInflater.from(context).inflate(R.layout.partial_hsv_recently_selected_colors, null, false);
        LinearLayout llRecentlySelectedColorsContainer = (LinearLayout) viewToInflate.findViewById(R.id.llRecentlySelectedColors);

        // One listener serves every swatch: the swatch's tag holds its color int, so a tap
        // dismisses the dialog and reports that exact color, including its alpha, without changing
        // the picker state.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialog().dismiss();
                parentListener.onOk(AmbilWarnaDialogV2.this, (Integer) view.getTag());
            }
        };

        for(Integer color : recentlySelectedColorsWithTransparency)
        {
            log("adding color : " + color);

            View coloredView = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
            // Each swatch is 50dp by 35dp with a 3dp margin on every side.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(FbbUtils.convertDpToPixels(context, 50), FbbUtils.convertDpToPixels(context, 35));

            llParams.setMargins(threeDp_pixels, threeDp_pixels, threeDp_pixels, threeDp_pixels);
            coloredView.setLayoutParams(llParams);

            coloredView.findViewById(R.id.vColor).setBackgroundColor(color);
            coloredView.setTag(color);
            coloredView.setOnClickListener(onClickListener);

            llRecentlySelectedColorsContainer.addView(coloredView);
        }

        log("colors size : " + recentlySelectedColorsWithTransparency.size() + " , " + llRecentlySelectedColorsContainer.getChildCount());

        viewToInflate.findViewById(R.id.btnPickColorFromEditor).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPickColorFromImageFragment();
            }
        });

        viewContainer.addView(viewToInflate, params);
    }

    /**
     * Renders the editor to a bitmap and opens a full-screen fragment for picking a color from it;
     * the currently selected layer is cleared before export and set again afterwards, so the
     * export is taken with no layer selected.
     */
    protected void showPickColorFromImageFragment()
    {
        final Layer actualSelectedLayer = editor.getSelectedLayer();
        if(actualSelectedLayer != null)
        {
            editor.clearSelectedLayer();
        }

        // The export runs in a task posted to the current thread's looper, after the deselection,
        // rather than inline.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = null;
                try
                {
                    bitmap = editor.exportAsBitmapForTemporaryUse(0.5f);
                }
                catch (Error e)
                {
                    e.printStackTrace();
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }

                if(actualSelectedLayer != null)
                {
                    editor.setSelectedLayer(actualSelectedLayer);
                }

                PickColorFromImageFragment pickColorFromImageFragment = PickColorFromImageFragment.newInstance(bitmap, new PickColorFromImageFragment.PickColorFromImageFragmentListener()
                {
                    @Override
                    public void onColorPickedFromImage(int newColor)
                    {
                        // The dialog is closed for any result from the fragment, but onOk fires
                        // only for a non-transparent color; on cancel the dialog stays open.
                        getDialog().dismiss();

                        // A transparent result means no color was picked; picked colors are
                        // opaque.
                        if(newColor != Color.TRANSPARENT)
                        {
                            parentListener.onOk(AmbilWarnaDialogV2.this, newColor);
                        }
                    }

                    @Override
                    public void onPickColorFromImageCancelled()
                    {
                        log("onPickColorFromImageCancelled");
                    }
                });

                pickColorFromImageFragment.setStyle(0, R.style.Theme_FbbApp);
                // Shown through the parent activity's support fragment manager under a fixed tag.
                pickColorFromImageFragment.show(editor.getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
            }
        });
    }

    /**
     * Each base-class move hook also refreshes the number fields, so they follow the
     * saturation/brightness cursor, the hue target and the alpha cursor.
     */
    @Override
    protected void moveCursor()
    {
        super.moveCursor();
        updateCurrentColorText();
    }

    @Override
    protected void moveTarget()
    {
        super.moveTarget();
        updateCurrentColorText();
    }

    @Override
    protected void moveAlphaCursor()
    {
        super.moveAlphaCursor();
        updateCurrentColorText();
    }

    /**
     * Parses the four fields into a color and applies it. An empty field falls back to 0 for R, G
     * and B and to 255 for A, and values above 255 are capped; R "300", G "", B "12", A "" gives
     * (255, 0, 12, 255). Returns true on every path, so the caller always re-locks the fields.
     */
    protected boolean validateAndSetManualColorCode()
    {
        log(etSelectedColor_R.getText() + ", " + etSelectedColor_G.getText() + ", " + etSelectedColor_B.getText() + ", " + etSelectedColor_A.getText());

        int newValue_R = 0;
        int newValue_G = 0;
        int newValue_B = 0;
        int newValue_A = 255;

        String str_R = etSelectedColor_R.getText().toString();
        if(!TextUtils.isEmpty(str_R))
        {
            newValue_R = Integer.parseInt(str_R);
            if(newValue_R > 255)
            {
                newValue_R = 255;
            }
        }

        String str_G = etSelectedColor_G.getText().toString();
        if(!TextUtils.isEmpty(str_G))
        {
            newValue_G = Integer.parseInt(str_G);
            if(newValue_G > 255)
            {
                newValue_G = 255;
            }
        }

        String str_B = etSelectedColor_B.getText().toString();
        if(!TextUtils.isEmpty(str_B))
        {
            newValue_B = Integer.parseInt(str_B);
            if(newValue_B > 255)
            {
                newValue_B = 255;
            }
        }

        // The alpha field is never enabled for editing, so its value is whatever was last shown
        // for the current color.
        String str_A = etSelectedColor_A.getText().toString();
        if(!TextUtils.isEmpty(str_A))
        {
            newValue_A = Integer.parseInt(str_A);
            if(newValue_A > 255)
            {
                newValue_A = 255;
            }
        }

        log("New valued : " + newValue_R + ", " + newValue_G + ", " + newValue_B + ", " + newValue_A);
        setColorFromRgba(newValue_R, newValue_G, newValue_B, newValue_A);
        return true;
    }

    /**
     * On first call, looks up and caches the preview and field views, disables the fields and
     * wires the edit button. Every call schedules a refresh of the fields from the preview's
     * color.
     */
    protected void updateCurrentColorText()
    {
        if(vNewBackgroundColor == null)
        {
            vNewBackgroundColor = getDialog().findViewById(R.id.ambilwarna_newColor);
        }

        if(llSelectedColorDetails == null)
        {
            llSelectedColorDetails = (LinearLayout) getDialog().findViewById(R.id.llSelectedColorDetails);
            imgEditColorCodeManuallyButton = (ImageView) llSelectedColorDetails.findViewById(R.id.imgEditColorCodeManuallyButton);
            etSelectedColor_R = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_R);
            etSelectedColor_G = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_G);
            etSelectedColor_B = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_B);
            etSelectedColor_A = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_A);

            etSelectedColor_R.setEnabled(false);
            etSelectedColor_G.setEnabled(false);
            etSelectedColor_B.setEnabled(false);
            etSelectedColor_A.setEnabled(false);

            imgEditColorCodeManuallyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button toggles modes: when the fields are editable it applies the typed
                    // values, locks the fields, restores the edit icon and hides the keyboard;
                    // otherwise it unlocks R, G and B, shows the done icon, focuses R and opens
                    // the keyboard.
                    if(etSelectedColor_R.isEnabled())
                    {
                        if(validateAndSetManualColorCode())
                        {
                            etSelectedColor_R.setEnabled(false);
                            etSelectedColor_G.setEnabled(false);
                            etSelectedColor_B.setEnabled(false);
                            etSelectedColor_A.setEnabled(false);
                            imgEditColorCodeManuallyButton.setImageResource(R.drawable.ic_edit_black);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        }
                    }
                    else
                    {
                        etSelectedColor_R.setEnabled(true);
                        etSelectedColor_G.setEnabled(true);
                        etSelectedColor_B.setEnabled(true);

                        imgEditColorCodeManuallyButton.setImageResource(R.drawable.ic_done);

                        etSelectedColor_R.requestFocus();

                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                        FbbUtils.showSoftInputKeyboard(dialog.getContext(), etSelectedColor_R);
                    }
                }
            });
        }

        // Read the color back once the new-color view has been repainted
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // R, G and B come from the preview's color int, and A comes from the
                    // drawable's alpha; a background that is not a ColorDrawable leaves the fields
                    // unchanged.
                    if(vNewBackgroundColor.getBackground() != null && vNewBackgroundColor.getBackground() instanceof ColorDrawable)
                    {
                        ColorDrawable colorDrawable = (ColorDrawable) vNewBackgroundColor.getBackground();
                        int color = colorDrawable.getColor();

                        etSelectedColor_R.setText("" + FbbUtils.getRedIntFromColor(color));
                        etSelectedColor_G.setText("" + FbbUtils.getGreenIntFromColor(color));
                        etSelectedColor_B.setText("" + FbbUtils.getBlueIntFromColor(color));
                        etSelectedColor_A.setText("" + colorDrawable.getAlpha());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 50);
    }


    /**
     * Moves a color to the front of the shared list. An existing entry is removed by index because
     * calling remove() with the color value would use it as an index. Adding B to [A, B, C] gives
     * [B, A, C], and a 16th entry drops the oldest.
     */
    public static void addRecentlySelectedColorsWithTransparency(int color)
    {
        if(recentlySelectedColorsWithTransparency.contains(color))
        {
            recentlySelectedColorsWithTransparency.remove(recentlySelectedColorsWithTransparency.indexOf(color));
        }
        recentlySelectedColorsWithTransparency.add(0, color);

        if(recentlySelectedColorsWithTransparency.size() > 15)
        {
            recentlySelectedColorsWithTransparency.remove(recentlySelectedColorsWithTransparency.size() - 1);
        }
    }

    /**
     * Logs under the fixed tag "AmbilWarnaV2".
     */
    public void log(String data)
    {
        FbbUtils.log("AmbilWarnaV2", data);
    }
    //endregion
}
