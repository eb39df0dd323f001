/*
 * Shows a full-screen, untitled dialog with a transparent window background that reports progress
 * while a template category downloads in four stages: clip art, background frame, tagged image and
 * template. newInstance stores the category and listener. onCreateView inflates the layout, binds
 * the four stage rows, shows the category's display name and then calls the listener. The listener
 * can then drive the public stage methods. Each setAsDownloading method shows the indicator of one
 * row and hides the other three, while the progress and complete methods only change that row's
 * percent text. Every stage method relies on onCreateView having run first, because the row fields
 * are null until then.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public class ShowTemplateDownloadProgressFragment extends FbbDialogFragment {
    /**
     * Set only by newInstance and must be non-null before onCreateView, which calls
     * onCreateViewComplete on it.
     */
    ShowTemplateDownloadProgressFragmentListener parentListener;
    /**
     * Read in initializeVariables for the title text, so it must be non-null by the time the view
     * is created.
     */
    TemplateCategory selectedTemplateCategory;
    /**
     * Each row holds its own imgIndicator and tvPercent children, so those ids are always looked
     * up inside a row rather than in rootView.
     */
    LinearLayout llDownloadingClipArt;
    LinearLayout llDownloadingBackgroundFrame;
    LinearLayout llDownloadingTaggedImage;

    LinearLayout llDownloadingTemplate;

    public static ShowTemplateDownloadProgressFragment newInstance(TemplateCategory selectedTemplateCategory, ShowTemplateDownloadProgressFragmentListener mListener) {

        ShowTemplateDownloadProgressFragment fragment = new ShowTemplateDownloadProgressFragment();
        fragment.selectedTemplateCategory = selectedTemplateCategory;
        fragment.parentListener = mListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed sends the back key to handleBackPressed instead of the default
        // behaviour, which would close the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // Window features have to be requested before the dialog's content is set, and
        // DialogFragment sets that content after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window lets the inflated layout supply the only visible background.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is stretched to full screen in onStart, when the dialog is about to be
            // shown.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The order matters: the views are inflated and bound before the listener is told, so any
        // stage method it calls at once finds non-null rows.
        inflateRootView(inflater, container);
        initialize();
        parentListener.onCreateViewComplete();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        this.rootView = inflater.inflate(R.layout.fragment_show_template_download_progress, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        llDownloadingClipArt = (LinearLayout) rootView.findViewById(R.id.llDownloadingClipArt);
        llDownloadingBackgroundFrame = (LinearLayout) rootView.findViewById(R.id.llDownloadingBackgroundFrame);
        llDownloadingTaggedImage = (LinearLayout) rootView.findViewById(R.id.llDownloadingTaggedImage);
        llDownloadingTemplate = (LinearLayout) rootView.findViewById(R.id.llDownloadingTemplate);

        ((TextView) rootView.findViewById(R.id.tvTemplateDisplayName)).setText(selectedTemplateCategory.getDisplayName());
    }

    /**
     * The indicators are exclusive, so exactly one stage is marked as current at a time; the
     * percent texts are left as they were.
     */
    public void setAsDownloadingClipArt() {
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);

        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);

    }

    /**
     * The value is shown unchecked and unclamped, so 42 shows "42%" and 130 shows "130%".
     */
    public void setClipArtDownloadingProgress(int percent) {
        ((TextView) llDownloadingClipArt.findViewById(R.id.tvPercent)).setText(percent + "%");
    }

    /**
     * Writes a fixed "100%" whatever the last reported percent was, and does not move the
     * indicator to another row.
     */
    public void setClipArtDownloadingAsComplete() {
        ((TextView) llDownloadingClipArt.findViewById(R.id.tvPercent)).setText("100" + "%");
    }

    public void setAsDownloadingBackgroundFrame() {
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);

        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);

    }

    public void setBackgroundFrameDownloadingProgress(int percent) {
        ((TextView) llDownloadingBackgroundFrame.findViewById(R.id.tvPercent)).setText(percent + "%");
    }

    public void setBackgroundFrameDownloadingAsComplete() {
        ((TextView) llDownloadingBackgroundFrame.findViewById(R.id.tvPercent)).setText("100" + "%");
    }

    public void setAsDownloadingTaggedImage() {
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);

        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);

    }

    public void setTaggedImageDownloadingProgress(int percent) {
        ((TextView) llDownloadingTaggedImage.findViewById(R.id.tvPercent)).setText(percent + "%");
    }

    public void setTaggedImageDownloadingAsComplete() {
        ((TextView) llDownloadingTaggedImage.findViewById(R.id.tvPercent)).setText("100" + "%");
    }


    public void setAsDownloadingTemplate() {
        llDownloadingClipArt.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingBackgroundFrame.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);
        llDownloadingTaggedImage.findViewById(R.id.imgIndicator).setVisibility(View.INVISIBLE);

        llDownloadingTemplate.findViewById(R.id.imgIndicator).setVisibility(View.VISIBLE);

    }

    public void setTemplateDownloadingProgress(int percent) {
        ((TextView) llDownloadingTemplate.findViewById(R.id.tvPercent)).setText(percent + "%");
    }

    public void setTemplateDownloadingAsComplete() {
        ((TextView) llDownloadingTemplate.findViewById(R.id.tvPercent)).setText("100" + "%");
    }


    // Back presses are ignored while the download dialog is shown.
    private void handleBackPressed() {
    }


    /**
     * The single callback fires at the end of onCreateView, once the stage rows can be updated.
     */
    public interface ShowTemplateDownloadProgressFragmentListener {


        void onCreateViewComplete();

    }

}
