/*
 * Shows a full-screen dialog in which the user crops a bitmap with CropImageViewV2. The caller
 * supplies the bitmap and a listener through newInstance. onCreateView inflates the layout, sets
 * up the crop view, upscales small images and loads the bitmap into the cropper. OK passes the
 * crop view's result to onImageCropped, while Cancel, the back button and the system back key call
 * onImageCroppingCancelled; both paths then dismiss.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.edmodo.cropper.CropImageViewV2;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public class CropImageFragment extends FbbDialogFragment {

    CropImageFragmentListener parentListener;
    CropImageViewV2 cropImageView;
    /**
     * May be replaced by an upscaled copy in initialize, so the crop view works on that copy
     * rather than the caller's bitmap.
     */
    Bitmap bitmap;

    public static CropImageFragment newInstance(Bitmap bitmap, CropImageFragmentListener listener) {
        CropImageFragment fragment = new CropImageFragment();
        fragment.parentListener = listener;
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog; otherwise the window is
        // stretched to fill the screen.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Routes the system back key through handleBackPressed, so the listener hears about
        // cancellation.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Must be called before any content is set on the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView has to exist before initialize looks up views in it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_crop_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // initializeCropImageView must run before setImageBitmap, which uses cropImageView.
        initializeVariables();
        initializeButtons();
        initializeCropImageView();

        // small images are upscaled so they are easier to crop
        if(bitmap.getWidth() < FileIconLoader.THUMBNAIL_SIZE.PX_512.getWidth() && bitmap.getHeight() < FileIconLoader.THUMBNAIL_SIZE.PX_512.getHeight()) {
            log(" scaling image" + Size.from(bitmap));
            bitmap = FileIconLoader.resizeBitmapToPreferredSize(bitmap, FileIconLoader.THUMBNAIL_SIZE.PX_768);
            log(" scaled image" + Size.from(bitmap));
        } else {
            log("Not scaling image" + Size.from(bitmap));
        }

        // Runs after any scaling, so the cropper shows and crops the scaled bitmap.
        cropImageView.setImageBitmap(bitmap);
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
                // The cropped image comes from the bitmap inside the view, so for small inputs its
                // pixel size follows the upscaled copy rather than the caller's original.
                Bitmap croppedBitmap = cropImageView.getCroppedImage();
                parentListener.onImageCropped(croppedBitmap);
                dismiss();
            }
        });
    }

    private void handleBackPressed() {
        parentListener.onImageCroppingCancelled();
        dismiss();
    }

    /**
     * Left empty because the only view this fragment needs is found in initializeCropImageView.
     */
    @Override
    protected void initializeVariables() {
    }

    private void initializeCropImageView() {
        cropImageView = (CropImageViewV2) rootView.findViewById(R.id.cropImageView);
        cropImageView.setGuidelines(1);
    }

    /**
     * Implemented by the caller; the cancel path calls the listener without a null check, so a
     * listener must be supplied.
     */
    public interface CropImageFragmentListener {
        void onImageCropped(Bitmap croppedBitmap);
        void onImageCroppingCancelled();
    }
}
