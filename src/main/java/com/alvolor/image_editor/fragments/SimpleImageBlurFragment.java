/*
 * Shows a dialog that previews a blurred copy of a bitmap and hands the chosen result back to a
 * listener. When the seek bar is released, its position, clamped to 1..250, is used as the blur
 * radius. The blur runs in the background while the host activity shows a progress dialog, and the
 * finished bitmap replaces the preview and is stored in blurredBitmap. Every blur starts again
 * from originalBitmap, so successive radii do not stack. OK reports the latest blur through
 * onImageBlurred, or onImageBlurringCancelled if no blur has finished yet, and Cancel only
 * dismisses the dialog.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.image_editor.utils.BlurBuilder;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.concurrent.Executor;

public class SimpleImageBlurFragment extends FbbDialogFragment {
    ImageView imageView;
    SeekBar sbBlurRadius;
    /**
     * originalBitmap is never reassigned here and is the source of every blur; blurredBitmap holds
     * the latest finished result.
     */
    Bitmap originalBitmap;
    Bitmap blurredBitmap;

    SimpleImageBlurFragmentListener parentListener;

    public static SimpleImageBlurFragment newInstance(Bitmap originalBitmap, SimpleImageBlurFragmentListener mListener) {
        SimpleImageBlurFragment fragment = new SimpleImageBlurFragment();
        fragment.parentListener = mListener;
        fragment.originalBitmap = originalBitmap;
        // Starting from null means that pressing OK before any blur completes reports a
        // cancellation instead of passing on a null bitmap.
        fragment.blurredBitmap = null;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Blur Image")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // For example, opening the dialog and pressing OK without touching the
                        // slider takes this branch.
                        if (blurredBitmap == null) {
                            parentListener.onImageBlurringCancelled();
                        } else {
                            parentListener.onImageBlurred(blurredBitmap);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel does not call the listener at all; only OK reports back.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });

        // The layout is inflated with no parent because the AlertDialog hosts it, and rootView has
        // to exist before setView and initialize use it.
        this.inflateRootView(LayoutInflater.from(getActivity()), null);

        builder.setView(rootView);
        this.initialize();

        return builder.create();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = inflater.inflate(R.layout.fragment_simple_image_blur, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeImageView();
        initializeSeekBar();
    }

    @Override
    protected void initializeVariables() {


    }

    private void initializeImageView() {
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setImageBitmap(originalBitmap);
    }

    private void initializeSeekBar() {
        sbBlurRadius = (SeekBar) rootView.findViewById(R.id.sbBlurRadius);

        sbBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The blur runs only when the thumb is released, not on every progress change, so one
            // drag starts one background job.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The radius is forced into the range 1..250: a progress of 0 becomes 1, and
                // anything above 250 becomes 250.
                if (progress <= 0) {
                    progress = 1;
                }
                if (progress > 250) {
                    progress = 250;
                }
                setCurrentBlurredImage(progress);
            }
        });

    }

    protected void setCurrentBlurredImage(final int progress) {
        // The cast requires the host activity to be an FbbAppCompatActivity, whose progress dialog
        // is shown during the blur.
        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();
        fbbAppCompatActivity.showProgressDialog("Blurring Image", "Please wait...");

        AsyncTaskV2<String, Integer, Bitmap> asyncTaskV2 = new AsyncTaskV2<String, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                // The radius chosen on the slider is passed straight to BlurBuilder, and the
                // untouched original is always the input.
                Bitmap temp = BlurBuilder.blurFullImage(SimpleImageBlurFragment.this.originalBitmap, progress);
                return temp;
            }

            @Override
            protected Executor getPreferredExecutor() {
                // Jobs run on the parallel executor, so several releases can blur at the same
                // time, and the preview ends up showing whichever job finishes last.
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

            @Override
            protected void onPostExecute(Bitmap result) {
                fbbAppCompatActivity.dismissProgressDialog();
                // A null result leaves both the preview and blurredBitmap at their previous
                // values, although the progress dialog is still dismissed.
                if (result != null) {
                    blurredBitmap = result;
                    imageView.setImageBitmap(blurredBitmap);
                }

            }
        };
        asyncTaskV2.executeOnPreferredExecutor();
    }

    /**
     * Exactly one of the two methods is called when OK is pressed; neither is called on Cancel.
     */
    public interface SimpleImageBlurFragmentListener {


        void onImageBlurred(Bitmap finalBitmap);

        void onImageBlurringCancelled();
    }

}
