/*
 * Builds an alert dialog for uploading the current bitmap as a template, with a preview, a
 * display-name field and a category spinner. Categories are fetched from the server through
 * TemplatesManager, and the spinner gets its adapter only when that fetch succeeds. Upload hands
 * the chosen category, the typed name and the bitmap to the listener, so the upload itself happens
 * outside this fragment. Cancel only dismisses the dialog; no listener method is called for it.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

public class ExportAsTemplateFragment extends FbbDialogFragment {

    ExportAsTemplateFragmentListener parentListener;

    Bitmap bitmap;

    ImageView imgPreview;
    Spinner spTemplateCategory;
    TemplateCategoriesAdapter templateCategoriesAdapter;
    EditText etTemplateDisplayName;

    public static ExportAsTemplateFragment newInstance(Bitmap bitmap, ExportAsTemplateFragmentListener listener) {
        ExportAsTemplateFragment fragment = new ExportAsTemplateFragment();
        fragment.parentListener = listener;
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The content view is created here rather than in onCreateView, because the AlertDialog
        // receives it through setView.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Upload Template")
                // Add action buttons
                .setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // While categories are still loading, or after the fetch has failed, the
                        // adapter is null and Upload does nothing beyond the dialog's usual
                        // dismissal.
                        if (templateCategoriesAdapter == null) {
                            return;
                        }
                        // The spinner's position indexes the adapter's merged list, so positions
                        // after the server's image categories select instant categories.
                        TemplateCategory templateCategory = templateCategoriesAdapter.getItem(spTemplateCategory.getSelectedItemPosition());
                        String templateDisplayName = etTemplateDisplayName.getText().toString();
                        // The name is passed exactly as typed; an empty string is forwarded
                        // unchanged.
                        parentListener.onExportAsTemplateUploadClicked(templateCategory, templateDisplayName, bitmap);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        // Inflated with a null container because the dialog does not exist yet; rootView must be
        // set before setView and initialize.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);

        initialize();
        return builder.create();
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_export_as_template, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The views have to be looked up before the preview is set and the spinner is filled.
        initializeVariables();

        imgPreview.setImageBitmap(bitmap);

        initializeSpTemplateCategory();
    }

    @Override
    protected void initializeVariables() {
        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);
        spTemplateCategory = (Spinner) rootView.findViewById(R.id.spTemplateCategory);
        etTemplateDisplayName = (EditText) rootView.findViewById(R.id.etTemplateDisplayName);
    }

    private void initializeSpTemplateCategory() {
        // The listener is anonymous and refers to this fragment's fields, so its callbacks update
        // this dialog's spinner.
        final TemplatesManager templatesManager = TemplatesManager.getInstance(getActivity());
        // Fetch is asynchronous; on error the message is shown and the spinner stays without an
        // adapter.
        templatesManager.getAllTemplatesDataFromServer(new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> imageTemplateCategories) {
                // Guards against the callback arriving after the fragment has been detached, when
                // there is no context for building the adapter.
                if (getActivity() == null) {
                    return;
                }

                // The adapter puts the server's image categories first and the manager's instant
                // categories after them.
                templateCategoriesAdapter = new TemplateCategoriesAdapter(getActivity(), imageTemplateCategories, templatesManager.getInstantTemplateCategories());

                spTemplateCategory.setAdapter(templateCategoriesAdapter);
            }

            @Override
            public void onGetAllTemplatesDataError(String errorMessage) {
                if (getActivity() == null) {
                    return;
                }
                // An error only shows a toast, so Upload keeps doing nothing until a later
                // successful load.
                FbbUtils.showShortToast(getActivity(), errorMessage);
            }
        });
    }

    static class TemplateCategoriesAdapter extends ArrayAdapter<TemplateCategory> {
        ArrayList<TemplateCategory> templateCategories;
        LayoutInflater layoutInflater;
        Context context;

        public TemplateCategoriesAdapter(Context context, ArrayList<TemplateCategory> imageTemplateCategories, ArrayList<TemplateCategory> instantTemplateCategories) {
            // The image-category list is also handed to ArrayAdapter, and the addAll below extends
            // that same list in place, so both views of the data stay the same object.
            super(context, 0, imageTemplateCategories);
            this.context = context;

            this.templateCategories = imageTemplateCategories;
            // Changes the list passed in by the caller; for example, 3 image categories plus 2
            // instant ones give 5 entries, with the instant ones at positions 3 and 4.
            this.templateCategories.addAll(instantTemplateCategories);

            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads from templateCategories, which holds both groups after the constructor.
            return templateCategories.size();
        }

        @Override
        public TemplateCategory getItem(int i) {
            return templateCategories.get(i);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call and convertView is ignored, for both the
            // dropdown row and the closed spinner view.
            TemplateCategory templateCategory = templateCategories.get(position);
            TextView textView = new TextView(context);
            // Padding is 10 raw pixels, while the text size below is given in dp.
            textView.setPadding(10, 10, 10, 10);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            textView.setText(templateCategory.getDisplayName());
            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TemplateCategory templateCategory = templateCategories.get(position);
            TextView textView = new TextView(context);
            textView.setPadding(10, 10, 10, 10);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            textView.setText(templateCategory.getDisplayName());
            return textView;
        }
    }

    /**
     * Implemented by the caller; onExportAsTemplateUploadClicked receives the category, the name
     * and the same bitmap passed to newInstance.
     */
    public interface ExportAsTemplateFragmentListener {
        void onExportAsTemplateUploadClicked(TemplateCategory templateCategory, String templateDisplayName, Bitmap bitmap);
        void onExportAsTemplateCancelled();
    }
}
