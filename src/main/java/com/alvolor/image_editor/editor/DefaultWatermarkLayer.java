/*
 * Shows a watermark layer on the editor canvas whose image is either the watermark manager's
 * default logo (with the launcher icon as fallback) or a WatermarkItem the user picked.
 * updateThumbnail chooses the bitmap and a pixel size, then resizes the view, recomputes the
 * movement limits and re-applies the current position. The button panel hides most inherited
 * controls and appends a change button and a remove button. The change button opens a picker whose
 * selection stores the item and re-runs updateThumbnail; the remove button hands off to
 * editor.parentListener. A showcase tutorial points at the remove button, at most once per 24
 * hours, using a timestamp kept in shared preferences.
 */
package com.alvolor.image_editor.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.WatermarksManager;
import com.alvolor.image_editor.fragments.SelectDefaultWatermarkImageFragment;
import com.alvolor.image_editor.models.WatermarkItem;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Date;

public class DefaultWatermarkLayer extends WatermarkLayer {

    /**
     * Pixel size, not dp, that updateThumbnail recomputes on every call; it stays null until
     * updateThumbnail first runs.
     */
    public Size DEFAULT_SIZE;

    /**
     * Null means the default logo is shown; only newDefaultWatermarkImageSelected sets it here.
     */
    WatermarkItem watermarkItem;

    public DefaultWatermarkLayer(Editor editor, SimpleLayerCallbacks callbacks) {
        super(editor, null, callbacks);
    }

    /**
     * Each call resets opacity to 1, so any earlier half-transparent fallback is undone before the
     * branches below run.
     */
    @Override
    protected void updateThumbnail() {
        selectedOpacity = 1;
        getElementView().setAlpha(selectedOpacity);
        // No item picked: the layer gets a fixed 100 x 102 dp box whichever image ends up shown.
        if (watermarkItem == null) {
            DEFAULT_SIZE = new Size(
                    FbbUtils.convertDpToPixels(editor.context, 100f),
                    FbbUtils.convertDpToPixels(editor.context, 102f)
            );
            Bitmap defaultWatermarkLogo = WatermarksManager.getInstance(context).getDefaultWatermark();
            if(defaultWatermarkLogo != null){
                Log.e("mine", "defaultWatermarkLogo is not null");
                getElementView().setImageBitmap(defaultWatermarkLogo);
            }
            else{
                Log.e("mine", "defaultWatermarkLogo is null");
                getElementView().setImageResource(R.drawable.ic_launcher);
                // Only the no-item fallback dims the launcher icon to 0.5; the fallback in the
                // item branch below stays at full opacity.
                getElementView().setAlpha(0.5f);
            }
        } else {
            Bitmap bitmap = watermarkItem.getOriginalImageSync(context);
            // The picked image is used only if the decoded bitmap's width and height equal the
            // size recorded on the item; the layer size then comes from FileIconLoader for that
            // bitmap against a 160 x 160 dp bound.
            if (bitmap != null && Size.from(bitmap).equals(watermarkItem.getImageSize())) {
                getElementView().setImageBitmap(bitmap);
                DEFAULT_SIZE = FileIconLoader.getScaledSizeForBitmap(
                        Size.from(bitmap),
                        new Size(
                                FbbUtils.convertDpToPixels(editor.context, 160f),
                                FbbUtils.convertDpToPixels(editor.context, 160f))
                );
            } else {
                log("Invalid size found : setting default thumbnail " + bitmap);
                // A bitmap that decodes but whose size does not match gets the item's original
                // file deleted; a null bitmap leaves the file alone. Both cases fall back to a 120
                // x 74 dp box.
                if (bitmap != null) {
                    log("Invalid : " + watermarkItem.getImageSize() + " , " + Size.from(bitmap));
                    watermarkItem.getOriginalImageFile().delete();
                }

                DEFAULT_SIZE = new Size(
                        FbbUtils.convertDpToPixels(editor.context, 120f),
                        FbbUtils.convertDpToPixels(editor.context, 74f)
                );
                Bitmap defaultWatermarkLogo = WatermarksManager.getInstance(context).getDefaultWatermark();
                if(defaultWatermarkLogo != null){
                    getElementView().setImageBitmap(defaultWatermarkLogo);
                }
                else{
                    getElementView().setImageResource(R.drawable.ic_launcher);
                }
            }
        }

        // Resizing comes first so updateMaxPosition works from the new size before
        // doMovePositionTo re-applies the current x and y.
        updateElementViewSize(DEFAULT_SIZE);
        updateMaxPosition();
        doMovePositionTo(getPosition().x, getPosition().y);
        log("set default size for w layer : " + getSize());
        removeImageIconIfNoImageIsSelected();
    }

    /**
     * Margin of 16 dp, converted to pixels for the current display density.
     */
    protected int getDefaultMarginOfElementViewInPx() {
        return FbbUtils.convertDpToPixels(context, 16f);
    }

    protected void initializeInlineControls() {
        super.initializeInlineControls();
    }

    /**
     * Even when the parent shows every inline button, rotate, both resize handles and common
     * options stay gone for this layer.
     */
    protected void showAllInlineButtons() {
        super.showAllInlineButtons();
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
    }

    /**
     * Mirrors showAllInlineButtons so these four buttons are gone in both states.
     */
    protected void hideAllInlineButtons() {
        super.hideAllInlineButtons();
        imgInlineRotateButton.setVisibility(View.GONE);
        imgInlineResizeHeightButton.setVisibility(View.GONE);
        imgInlineResizeWidthButton.setVisibility(View.GONE);
        imgInlineCommonOptionsButton.setVisibility(View.GONE);
    }

    /**
     * Hides the inherited panel buttons, then appends the change button before the remove button,
     * so they appear in that order in llLayerButtonPanelControls.
     */
    @CallSuper
    protected void initializeButtonPanelControls() {
        super.initializeButtonPanelControls();
        imgButtonPanelCommonOptionsButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDeleteButton.setVisibility(View.GONE);
        llButtonPanelChangeImageButton.setVisibility(View.GONE);
        imgCommonOptionsPopupControlsDuplicateButton.setVisibility(View.GONE);
        llDuplicateLayerButton.setVisibility(View.GONE);
        imgButtonPanelBorderOptionsButton.setVisibility(View.GONE);
        imgButtonPanelDeleteButton.setVisibility(View.GONE);
        imgButtonPanelAnimationSettingsButton.setVisibility(View.GONE);
        imgButtonPanelShapeOfLayerButton.setVisibility(View.GONE);
        initializeButtonPanelControls_ChangeDefaultWatermark();
        initializeButtonPanelControls_RemoveDefaultWatermarkButton();
    }

    /**
     * Builds a dialog with Call and Copy Phone No buttons. Each click looks the support number up
     * again through FbbUtils rather than reusing the one shown in the message.
     */
    protected void showContactUsToAddYourLogoPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(editor.parentActivity);
        builder.setTitle("Add Your Logo?");
        builder.setMessage("Please contact us via WhatsApp @ " +
                FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity) +
                "   to add your logo as watermark for all users of this app. \n\n" +
                "Note:- This option is  would differ for normal users/pages. The page/user/group is subject to some qualifying criteria as well.");
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.callToPhoneNo(editor.parentActivity,
                        FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity)
                );
            }
        });

        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.setClipboardData(editor.parentActivity, FbbUtils.getPrimarySupportPhoneNumber(editor.parentActivity));
                FbbUtils.showShortToast(editor.parentActivity, "Phone Number copied to clipboard");
            }
        });

        builder.show();
    }

    /**
     * The tutorial in showLayerOptionButtonsTutorialIfRequired targets this view, so
     * initializeButtonPanelControls must run before showTutorialsIfNecessary.
     */
    protected View llButtonPanelRemoveDefaultWatermarkButton;
    @CallSuper
    protected void initializeButtonPanelControls_RemoveDefaultWatermarkButton() {
        llButtonPanelRemoveDefaultWatermarkButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_remove_default_watermark_option, null);
        llLayerButtonPanelControls.addView(llButtonPanelRemoveDefaultWatermarkButton);
        llButtonPanelRemoveDefaultWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmRemoveDefaultWatermarkDialog();
            }
        });
    }

    /**
     * Shows no dialog itself; it only forwards the click to editor.parentListener, which decides
     * what removal means.
     */
    protected void showConfirmRemoveDefaultWatermarkDialog() {
        editor.parentListener.onRemoveDefaultWatermarkClicked();
    }


    protected View llButtonPanelChangeDefaultWatermark;
    @CallSuper
    protected void initializeButtonPanelControls_ChangeDefaultWatermark() {
        llButtonPanelChangeDefaultWatermark = LayoutInflater.from(context).inflate(R.layout.partial_ll_layer_change_default_watermark, null);
        llLayerButtonPanelControls.addView(llButtonPanelChangeDefaultWatermark);
        llButtonPanelChangeDefaultWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("showSelectDefaultWatermarkImage : " + DefaultWatermarkLayer.this);
                showSelectDefaultWatermarkImage();
            }
        });
    }

    /**
     * Cancelling in the picker does nothing, so the current watermark and size stay as they were.
     */
    private void showSelectDefaultWatermarkImage() {
        final SelectDefaultWatermarkImageFragment selectDefaultWatermarkImageFragment =
                SelectDefaultWatermarkImageFragment.newInstance(new SelectDefaultWatermarkImageFragment.SelectDefaultWatermarkImageFragmentListener() {
                    @Override
                    public void onDefaultWatermarkImageSelected(WatermarkItem watermarkItem) {
                        newDefaultWatermarkImageSelected(watermarkItem);
                    }

                    @Override
                    public void onDefaultWatermarkImageCancelled() {

                    }
                });
        selectDefaultWatermarkImageFragment.show(
                editor.parentActivity.getSupportFragmentManager(),
                "fragment_select_default_watermark_image");
    }

    /**
     * Storing the item before calling updateThumbnail moves it into the item branch, which decides
     * the image and size from this item.
     */
    private void newDefaultWatermarkImageSelected(WatermarkItem watermarkItem) {
        log("Default Watermark Item : " + watermarkItem);
        this.watermarkItem = watermarkItem;
        updateThumbnail();
    }

    /**
     * Lazily caches an 89 x 50 dp minimum in the inherited field; later calls return the same
     * instance.
     */
    @Override
    protected Size getMinElementViewSizeInDp() {
        if (minElementViewSizeInDp == null) {
            minElementViewSizeInDp = new Size(89, 50);
        }
        return minElementViewSizeInDp;
    }

    @Override
    protected Size getMaxElementViewSizeInDp() {
        if (maxElementViewSizeInDp == null) {
            maxElementViewSizeInDp = new Size(editor.getMaxSize().getWidth(), editor.getMaxSize().getHeight());
        }

        return minElementViewSizeInDp;
    }

    /**
     * Only hideFromEditor sets this; nothing here sets it back to false or makes the root view
     * visible again.
     */
    boolean isHidden = false;

    public boolean isHidden() {
        return isHidden;
    }

    public void hideFromEditor() {
        isHidden = true;
        getRootView().setVisibility(View.GONE);
    }

    /**
     * The preference stores a millisecond timestamp of the last time the tutorial was hidden, not
     * a boolean, despite the key's wording.
     */
    String IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY =
            "IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY_1";
    public void showTutorialsIfNecessary() {
        showLayerOptionButtonsTutorialIfRequired();
    }

    /**
     * A stored 0 (the default when nothing was saved) means never shown. Otherwise it compares now
     * minus the stored time with 86,400,000 ms. For example, hidden at T and checked at T+23h
     * gives true; checked at T+25h gives false. A stored time later than now gives a negative
     * difference and so true.
     */
    public boolean isRemoveWatermarkTutorialShownAlreadyToday() {
        //1 day mills => 24*60*60*1000 = 864,00,000
        final long DAY_SPACING_IN_MILLS = 24 * 60 * 60 * 1000;
        long dateLong = FbbUtils.getLongFromSharedPreferences(editor.parentActivity, IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY, 0);
        if (dateLong == 0) {
            return false;
        } else {
            long currentDay = new Date().getTime();
            long dayDiff = currentDay - dateLong;
            if (dayDiff <= DAY_SPACING_IN_MILLS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-null while a tutorial showcase is alive. The check below uses it so repeated calls don't
     * stack showcases, and the hide callback clears it.
     */
    private ShowcaseView showcaseViewForUseLayerOptionButtonsTutorial;
    private void showLayerOptionButtonsTutorialIfRequired() {
        // Needs llButtonPanelRemoveDefaultWatermarkButton to be already inflated, since ViewTarget
        // is built from that view.
        if (!isRemoveWatermarkTutorialShownAlreadyToday() && showcaseViewForUseLayerOptionButtonsTutorial == null) {
            ViewTarget target = new ViewTarget(llButtonPanelRemoveDefaultWatermarkButton);
            showcaseViewForUseLayerOptionButtonsTutorial = new ShowcaseView.Builder(editor.parentActivity)
                    .setTarget(target)
                    .blockAllTouches()
                    .setContentTitle(editor.parentActivity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialTitle))
                    .setContentText(editor.parentActivity.getString(R.string.useDefaultWatermarkLayerOptionButtonsTutorialDescription))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            log("onShowcaseViewHide");
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            // The timestamp is written only once the showcase has fully hidden, so
                            // a tutorial closed by other means before that point is offered again
                            // on the next call.
                            FbbUtils.saveToSharedPreferences(editor.parentActivity,
                                    IS_USE_DEFAULT_WATERMARK_LAYER_OPTION_BUTTONS_TUTORIAL_SHOWN_ALREADY,
                                    new Date().getTime());
                            log("onShowcaseViewDidHide");
                            showcaseViewForUseLayerOptionButtonsTutorial = null;
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            log("onShowcaseViewShow");
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                    .build();

            // Places the showcase's button in a 120 x 40 dp box, vertically centred and
            // right-aligned, with 20 dp margins on all sides.
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    FbbUtils.convertDpToPixels(editor.parentActivity, 120f),
                    FbbUtils.convertDpToPixels(editor.parentActivity, 40f)
            );
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int margin = FbbUtils.convertDpToPixels(editor.parentActivity, 20f);
            lps.setMargins(margin, margin, margin, margin);
            showcaseViewForUseLayerOptionButtonsTutorial.setButtonPosition(lps);
            showcaseViewForUseLayerOptionButtonsTutorial.forceTextPosition(1);
        }
    }
}
