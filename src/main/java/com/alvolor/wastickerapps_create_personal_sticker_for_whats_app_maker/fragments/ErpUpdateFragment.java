/*
 * Shows one ErpUpdate as a full-screen dialog: its title, a description with clickable web links,
 * a thumbnail loaded asynchronously, and buttons whose clicks go back to the caller through
 * ErpUpdateFragmentListener. newInstance stores the update and the listener in fields, and the
 * initializers read them, so the fragment must be created through it before its view is built.
 * Back and the primary action notify the listener and then dismiss; share notifies the listener
 * and leaves the dialog open.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.ErpUpdate;

public class ErpUpdateFragment extends FbbDialogFragment {

    ErpUpdate erpUpdate;
    ErpUpdateFragmentListener parentListener;
    ImageView imgThumbnail;
    TextView tvTitle;
    TextView tvDescription;

    /**
     * Callbacks to the host: back and the primary action each fire just before the dialog closes,
     * while share can fire any number of times.
     */
    public interface ErpUpdateFragmentListener{

        void onErpUpdatePrimaryActionClicked(ErpUpdate erpUpdateObject);
        void onErpUpdateShareClicked(ErpUpdate erpUpdateObject);
        void onErpUpdateActionCancelled();
    }

    /**
     * Both values are kept in plain fields, not in the arguments bundle.
     */
    public static ErpUpdateFragment newInstance(ErpUpdate erpUpdate,ErpUpdateFragmentListener listener)
    {
        ErpUpdateFragment fragment=new ErpUpdateFragment();

        fragment.erpUpdate=erpUpdate;

        fragment.parentListener=listener;

        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //remove title bar from the dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, hence its place in
        // onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        inflateRootView(inflater,container);

        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        rootView=inflater.inflate(R.layout.fragment_erp_update,container,false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        //full screen dialog

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, so the resize to full
        // screen is skipped then.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void initialize() {

        initializeVariables();

        initializeTextViews();

        initializeButtons();

        // Requested last; the bitmap arrives later through the loader callback, after the text and
        // buttons are set.
        initializeThumbnail();
    }

    /**
     * Empty because all state comes from newInstance.
     */
    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeTextViews() {

        tvTitle=(TextView)rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(erpUpdate.getTitle());


            //make web urls in the description clickable
            tvDescription=(TextView)rootView.findViewById(R.id.tvDescription);
            SpannableString s = new SpannableString(erpUpdate.getDescription());
            // Only web URLs are turned into link spans; the movement method set below is what
            // makes those spans respond to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tvDescription.setText(s);
            tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
            tvDescription.setLinksClickable(true);

    }

    @Override
    protected void initializeButtons() {

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                parentListener.onErpUpdateActionCancelled();

                dismiss();
            }
        });

        ((TextView)rootView.findViewById(R.id.llErpUpdateActionOkButtonText)).setText(erpUpdate.getPrimaryActionText());
        // The button text comes from the update's primary action text, set just above.
        rootView.findViewById(R.id.llErpUpdateActionOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                parentListener.onErpUpdatePrimaryActionClicked(erpUpdate);

                dismiss();
            }
        });

        // Does not dismiss, so the user can share and still act on the update afterwards.
        rootView.findViewById(R.id.llErpUpdateShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onErpUpdateShareClicked(erpUpdate);
            }
        });

    }

    protected void initializeThumbnail() {

        // Looked up before the request starts so the field is ready when the callback arrives.
        imgThumbnail = (ImageView) rootView.findViewById(R.id.imgThumbnail);

        erpUpdate.getThumbnailAsync(getActivity(), null,new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap result) {
                imgThumbnail.setImageBitmap(result);
            }

            // On error nothing is set, so the image view keeps whatever the layout gives it.
            @Override
            public void onFileIconLoadingError() {

            }
        });

    }

}
