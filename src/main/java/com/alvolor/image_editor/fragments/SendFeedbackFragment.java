/*
 * Shows a full-screen dialog with no title where the user picks a feedback type from a spinner,
 * types a message and sends it to the server, with a side option to call or copy a support phone
 * number. newInstance stores the listener and the type to preselect. onCreateView inflates the
 * layout and runs initialize, which wires both buttons, builds the spinner and then selects the
 * preset type. Submitting reads the trimmed text and the chosen type and shows the host activity's
 * progress dialog. It then hands an anonymous request object to FbbApi, whose callbacks show a
 * toast with the outcome, close the fragment on success and hide the progress dialog.
 */
package com.alvolor.image_editor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedbackFragment extends FbbDialogFragment {

    SendFeedbackFragmentListener parentListener;
    EditText etTextContent;
    Spinner spFeedbackType;
    /**
     * Backs the spinner's adapter and is searched by indexOf to find the position of the preset
     * type.
     */
    ArrayList<String> feedbackTypes;
    ArrayAdapter<String> feedbackTypesArrayAdapter;
    View llSubmitFeedbackButton;

    /**
     * Name of the type to preselect; newInstance replaces a null or empty value with "Contact".
     */
    String defaultFeedbackType = null;

    public SendFeedbackFragment() {
    }

    public interface SendFeedbackFragmentListener {
        void onSendFeedbackDone();
    }

    /**
     * Both values are set directly as fields on the new instance. For example, newInstance(null,
     * l) and newInstance("", l) both give "Contact", since TextUtils.isEmpty is true for null and
     * for "".
     */
    public static SendFeedbackFragment newInstance(String selectedFeedbackType, SendFeedbackFragmentListener listener) {
        SendFeedbackFragment fragment = new SendFeedbackFragment();
        fragment.parentListener = listener;
        fragment.defaultFeedbackType = selectedFeedbackType;

        if (TextUtils.isEmpty(selectedFeedbackType)) {
            fragment.defaultFeedbackType = "Contact";
        }

        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, so it is called right after
        // the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog's window is set up by then; getDialog returns
            // null when the fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView fills rootView, which initialize and its helpers read, so it must run
        // first.
        inflateRootView(inflater, container);

        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeFeedbackTypesSpinner();

        // This lookup needs feedbackTypes, which the spinner setup above fills. For example, with
        // the array ["Bug","Contact"] and the preset "Contact", idx is 1; a preset not in the
        // array gives -1 and the first item is selected instead.
        int idx = feedbackTypes.indexOf(defaultFeedbackType);
        if (idx != -1) {
            spFeedbackType.setSelection(idx);
        } else {
            spFeedbackType.setSelection(0);
        }


    }

    @Override
    protected void initializeVariables() {
        etTextContent = (EditText) rootView.findViewById(R.id.etTextContent);
        llSubmitFeedbackButton = rootView.findViewById(R.id.llSubmitFeedbackButton);
        llSubmitFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedbackToServer();
            }
        });

        rootView.findViewById(R.id.llContactUsToResolveIssues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactUsToResolveIssuesDialog();
            }
        });
    }

    protected void submitFeedbackToServer() {
        // Input made only of whitespace trims to empty, so the method returns without a progress
        // dialog or toast.
        String textContent = etTextContent.getText().toString().trim();
        if (TextUtils.isEmpty(textContent)) {
            return;
        }

        // The cast holds because the adapter is an ArrayAdapter<String>.
        final String feedbackType = (String) spFeedbackType.getSelectedItem();

        // Requires the host activity to be an FbbAppCompatActivity, otherwise the cast throws
        // ClassCastException.
        final FbbAppCompatActivity fbbAppCompatActivity = (FbbAppCompatActivity) getActivity();

        fbbAppCompatActivity.showProgressDialog("Submitting Feedback", "Thank you for your valuable feedback");
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            @Override
            public void onApiRequestDone(JSONObject serverJsonObject) {
                log("submitFeedbackToServer Done : " + serverJsonObject);
                FbbUtils.showShortToast(getActivity(), "Thank you submitting your feedback. We will look in to it.");
                // Skips dismiss if the fragment is no longer shown by the time the response
                // arrives.
                if (isVisible()) {
                    dismiss();
                }
            }

            @Override
            public void onApiRequestError(String errorMessage) {
                FbbUtils.showShortToast(getActivity(), "Failed to submit feedback. " + errorMessage);
            }

            @Override
            public void onApiRequestAlways(String responseString) {
               // The progress dialog is hidden only while the activity is still alive; a finishing
               // activity is left alone.
               if (fbbAppCompatActivity!=null && !fbbAppCompatActivity.isFinishing()) {
                   fbbAppCompatActivity.dismissProgressDialog();
               }
            }

            @Override
            public JSONObject getApiRequestPayloadConfig() throws JSONException {
                // The message and type were read before the request was sent, so later edits to
                // the field or spinner do not change the payload.
                JSONObject feedbackRequest = new JSONObject();
                feedbackRequest.put("message", textContent);
                feedbackRequest.put("feedbackType", feedbackType);
                feedbackRequest.put("deviceRegistrationCode", UserRegistrationManager.getInstance(getActivity()).getUserId());
                return feedbackRequest;
            }

            @Override
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return FbbApi.ApiEndpoints.SUBMIT_FEEDBACK;
            }
        });
    }

    protected void initializeFeedbackTypesSpinner() {
        spFeedbackType = (Spinner) rootView.findViewById(R.id.spFeedbackType);
        String[] array_name = getResources().getStringArray(R.array.feedbackTypes);
        feedbackTypes = new ArrayList<String>(Arrays.asList(array_name));
        // The empty anonymous subclass behaves as a plain ArrayAdapter. The single layout serves
        // both the closed spinner and its dropdown, since no separate dropdown resource is set.
        feedbackTypesArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, feedbackTypes) {
        };
        spFeedbackType.setAdapter(feedbackTypesArrayAdapter);
    }

    protected void showContactUsToResolveIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Contact Us Via Phone?");
        String text = getResources().getString(R.string.callUsDialogDescription);
        // The string resource holds the @primarySupportNumber@ placeholder, and the live support
        // number is put in its place; text without the placeholder is left unchanged.
        text = text.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
        builder.setMessage(text);

        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The number is looked up again on each click rather than taken from the message
                // text.
                FbbUtils.callToPhoneNo(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
            }
        });

        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FbbUtils.setClipboardData(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
                FbbUtils.showShortToast(getActivity(), "Phone Number copied to clipboard");
            }
        });

        // No negative button is set, so closing the dialog with back or an outside touch takes no
        // action.
        builder.show();
    }
}
