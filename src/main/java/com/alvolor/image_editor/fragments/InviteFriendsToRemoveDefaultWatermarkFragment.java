/*
 * Collects contacts from the system phone picker into a list without repeats and shows their
 * numbers. On send, it opens the SMS app addressed to all of them with the share message. Each
 * pick arrives through onActivityResult, which appends to phoneNumbers and invitedContacts
 * together so the two lists stay in the same order. sendInvitation then hands the listener the
 * JSON array and the count and dismisses the dialog. The back button reports cancellation to the
 * listener instead.
 */
package com.alvolor.image_editor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog: the user picks contacts and sends them an SMS invitation to the app; the
 * listener then gets the invited contacts as JSON.
 */
public class InviteFriendsToRemoveDefaultWatermarkFragment extends FbbDialogFragment {
    /**
     * Tells the contact picker's result apart from any other activity result that reaches
     * onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 3031;

    public interface InviteFriendsToRemoveDefaultWatermarkFragmentListener {
        void onFriendsInvitedSuccessfully(JSONObject jsonObject);

        void onFriendsInvitationCancelled();
    }

    /**
     * Assigned only in newInstance; the back and send handlers call it directly, so the fragment
     * has to be created through newInstance.
     */
    InviteFriendsToRemoveDefaultWatermarkFragmentListener parentListener;
    /**
     * Holds one {"name", "number"} object per accepted pick, in pick order, so entry i matches
     * phoneNumbers entry i.
     */
    JSONArray invitedContacts = new JSONArray();
    /**
     * Numbers accepted so far; used both to reject a repeated pick and to address the SMS.
     */
    ArrayList<String> phoneNumbers = new ArrayList<>();
    TextView tvSelectedContacts;

    public static InviteFriendsToRemoveDefaultWatermarkFragment newInstance(InviteFriendsToRemoveDefaultWatermarkFragmentListener parentListener) {
        InviteFriendsToRemoveDefaultWatermarkFragment fragment = new InviteFriendsToRemoveDefaultWatermarkFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which happens
        // after onCreateDialog returns; this removes the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, @Nullable ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_invite_friends_to_remove_default_watermark, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window size is set here, once the dialog exists, so that it fills the screen
            // instead of using the dialog's default wrap size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
        tvSelectedContacts = (TextView) rootView.findViewById(R.id.tvInviteFriendsSelectedContacts);
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.btnInviteFriendsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onFriendsInvitationCancelled();
                dismiss();
            }
        });

        rootView.findViewById(R.id.btnInviteFriendsAddContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking from the Phone table returns the URI of a single phone row, which is why
                // the query below can read NUMBER straight from it.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CODE_PICK_CONTACT);
            }
        });

        rootView.findViewById(R.id.btnInviteFriendsSendInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvitation();
            }
        });
    }

    /**
     * Reads the picked contact's name and number; the picker grants access to that one row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, a cancelled picker and a result with no URI.
        if (requestCode != REQUEST_CODE_PICK_CONTACT || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Cursor cursor = getActivity().getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // Index 0 is DISPLAY_NAME and index 1 is NUMBER, in projection order; the match is on
            // the exact string, so picking "555 1234" twice keeps one entry, but "5551234" would
            // be added as a second one.
            if (cursor.moveToFirst() && !phoneNumbers.contains(cursor.getString(1))) {
                phoneNumbers.add(cursor.getString(1));
                invitedContacts.put(new JSONObject().put("name", cursor.getString(0)).put("number", cursor.getString(1)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        // Runs even when the pick was a duplicate, and redraws the whole list with one number per
        // line.
        tvSelectedContacts.setText(TextUtils.join("\n", phoneNumbers));
    }

    private void sendInvitation() {
        // With no contacts, the dialog stays open after the toast and the listener is not called.
        if (phoneNumbers.isEmpty()) {
            FbbUtils.showShortToast(getActivity(), "Please add at least one contact");
            return;
        }
        // Recipients are joined with ";", e.g. "smsto:111;222" for two picks.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", phoneNumbers)));
        intent.putExtra("sms_body", getString(R.string.share_app_message));
        startActivity(intent);
        try {
            // Success is reported as soon as the SMS app has been launched; the result of the
            // actual sending never comes back here.
            parentListener.onFriendsInvitedSuccessfully(new JSONObject()
                    .put("invitedContacts", invitedContacts)
                    .put("numberOfInvitedContacts", phoneNumbers.size()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is dismissed even when building the JSON failed and the listener was not
        // called.
        dismiss();
    }
}
