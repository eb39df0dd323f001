/*
 * Shows a full-screen dialog with app information: the device id for registered users, support
 * phone numbers, links that open websites or a new email, optional contact rows, and an expandable
 * list of open-source libraries whose license text is read from assets when tapped. onCreateView
 * inflates the layout into the shared rootView and then calls initialize, which runs
 * initializeVariables; that sets up the device-id row and then calls initializeButtons and finally
 * initializeOpenSourceLibrariesList. Because the library step runs last, its listener on the
 * libraries row replaces the simpler one set in initializeButtons. Tapping the version name resets
 * the sync timeouts of the managers it calls and of the profile data.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.image_editor.controllers.BackgroundFramesManager;
import com.alvolor.image_editor.controllers.ClipArtsManager;
import com.alvolor.image_editor.controllers.ErpUpdatesManager;
import com.alvolor.image_editor.controllers.PatternsManager;
import com.alvolor.image_editor.controllers.TaggedImagesManager;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.controllers.WatermarksManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutUsFragment extends FbbDialogFragment{

    /**
     * Container of the library rows, made visible when the libraries row is tapped; kept as a
     * field so that click handler can reach it.
     */
    View llViewOpenSourceLibrariesUsedList;

    /**
     * Takes no arguments, so the fragment needs no saved state to rebuild its content.
     */
    public static AboutUsFragment newInstance()
    {
        AboutUsFragment fragment=new AboutUsFragment();

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //remove title bar from the dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the dialog's content is set, which is why it sits
        // here as the dialog is created rather than later in the lifecycle.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView has to be filled before initialize, since every initializer looks its views up
        // through it.
        inflateRootView(inflater,container);

        initialize();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        //full screen dialog

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is used as an ordinary embedded fragment, so the
        // resize is skipped then; otherwise the window is stretched to fill the screen once it has
        // its content.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_about_us_dialog, container, false);

        return rootView;
    }


    @Override
    protected void initialize() {

        initializeVariables();
    }

    /**
     * The device-id setup comes first; the two calls at the end must keep their order because both
     * set a listener on the same libraries row.
     */
    @Override
    protected void initializeVariables() {

        //the device id is shown (and copyable) only for registered users
        if(UserRegistrationManager.getInstance(getActivity()).isUserRegistered())
        {
            TextView tvDeviceUniqueId=(TextView)rootView.findViewById(R.id.tvDeviceUniqueId);
            // The id is shown with a "#" prefix, and the click handler builds the same "#" string
            // again, so what is copied matches what is shown.
            tvDeviceUniqueId.setText("#"+ UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId());

            tvDeviceUniqueId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FbbUtils.setClipboardData(getActivity(),"#"+UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId());
                    FbbUtils.showShortToast(getActivity(), "id copied to clipboard");

                }
            });
        }

        initializeButtons();
        // Must stay after initializeButtons: it sets the libraries row listener last, and that
        // listener is the one that wires the per-library handlers.
        initializeOpenSourceLibrariesList();
    }


    private void initializeOpenSourceLibrariesList() {


        llViewOpenSourceLibrariesUsedList=rootView.findViewById(R.id.llViewOpenSourceLibrariesUsedList);

        // One shared handler for all library rows; it relies on each row's tag being the library
        // name, which also names its license file.
        final View.OnClickListener libraryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLicenseInfoOfLibrary(view.getTag().toString());
            }
        };

        // The contact row is shown and linked only when isRrmVersion is true; otherwise it is set
        // to GONE so it takes no space.
        if(FbbApplication.isRrmVersion())
        {
            rootView.findViewById(R.id.llContactRrm).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llContactRrm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FbbUtils.openWebsiteInBrowser(getActivity(),getString(R.string.rrmFacebookPage));
                }
            });
        }
        else
        {
            rootView.findViewById(R.id.llContactRrm).setVisibility(View.GONE);
        }

        //clicking the version name clears all sync data timeouts
        rootView.findViewById(R.id.tvAppVersionName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each manager is reached through getInstance with the activity, and the profile
                // timeout is reset separately through FbbApplication; the toast confirms after all
                // eight resets have run.
                TemplatesManager.getInstance(getActivity()).resetSyncDataTimeout();
                ClipArtsManager.getInstance(getActivity()).resetSyncDataTimeout();
                BackgroundFramesManager.getInstance(getActivity()).resetSyncDataTimeout();
                ErpUpdatesManager.getInstance(getActivity()).resetSyncDataTimeout();
                WatermarksManager.getInstance(getActivity()).resetSyncDataTimeout();
                TaggedImagesManager.getInstance(getActivity()).resetSyncDataTimeout();
                PatternsManager.getInstance(getActivity()).resetSyncDataTimeout();
                FbbApplication.resetSyncLatestProfileDataTimeout(getActivity());

                FbbUtils.showShortToast(getActivity(), "Sync Data Timeout Cleared");

            }

        });

        // The preference defaults to false, so the row is linked unless "disableEndasysInAboutUs"
        // has been stored as true, in which case the row is hidden instead.
        if(!FbbUtils.getBooleanFromSharedPreferences(getActivity(), "disableEndasysInAboutUs", false)) {
            rootView.findViewById(R.id.llContactRayCloudSolutions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FbbUtils.openWebsiteInBrowser(getActivity(), getString(R.string.rayCloudSolutionsWebsite));
                }
            });
        }
        else
        {
            rootView.findViewById(R.id.llContactRayCloudSolutions).setVisibility(View.GONE);
        }

        // On the first tap it hides itself, shows the list and clears its own listener, so the
        // per-library wiring below runs only once.
        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);

                llViewOpenSourceLibrariesUsedList.setVisibility(View.VISIBLE);


                //write listener for every library

                view.setOnClickListener(null);

                // Each tag value must match a row in the list layout, because the listener is set
                // on whatever view findViewWithTag returns for that string.
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.googleProgressBar)).setOnClickListener(libraryClickListener);

                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.photoView)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.bottomSheet)).setOnClickListener(libraryClickListener);

                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.kenBurnsView)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.ambilwarna)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.drawableview)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.easydialog)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.cropper)).setOnClickListener(libraryClickListener);

                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.tokenautocomplete)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.androidsegmented)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.okhttp)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.genius)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.androidndkgif)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.androidgifdrawable)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.ShapeOfView)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.uCrop)).setOnClickListener(libraryClickListener);
                llViewOpenSourceLibrariesUsedList.findViewWithTag(getString(R.string.AndroidPhotoFilters)).setOnClickListener(libraryClickListener);


            }
        });
    }



    /**
     * Reads assets/licenses/<libraryName>.txt line by line and shows it in a dark alert dialog
     * titled with the library name; for example a row tagged "abc" opens licenses/abc.txt.
     */
    private void showLicenseInfoOfLibrary(String libraryName)
    {

        //get license file path
        String licenseFilePath = "licenses/"+libraryName+".txt";

        //get text of license
        InputStream licenseInputStream;
        BufferedReader in;

        StringBuilder sb=new StringBuilder();

        try {
            licenseInputStream = getActivity().getAssets().open(licenseFilePath);
            in = new BufferedReader(new InputStreamReader(licenseInputStream, "UTF-8"));


            // readLine strips line endings, so each line gets "\n" added back and the text ends
            // with a trailing newline.
            for (String str; (str = in.readLine()) != null; ) {
                sb.append(str+"\n");
            }
            in.close();
        } catch (IOException exp) {
            // On failure the stack trace is printed and the dialog still opens, showing whatever
            // lines were read before the error, possibly none.
            exp.printStackTrace();
        }

        //show dialog with license info
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setTitle(libraryName);
        builder.setMessage(sb.toString());
        // The button only logs; the AlertDialog closes itself after a positive-button click.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                log("showLicenseInfoOfLibrary : closed ");

            }
        });


        builder.show();
    }


    @Override
    protected void initializeButtons() {
        // Besides click handlers, this method also fills the two support phone number text views
        // from FbbUtils.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        ((TextView)rootView.findViewById(R.id.tvPrimarySupportPhoneNo)).setText(FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
        ((TextView)rootView.findViewById(R.id.tvSecondarySupportPhoneNo)).setText(FbbUtils.getSecondarySupportPhoneNumber(getActivity()));

        rootView.findViewById(R.id.llgoToFbbWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FbbUtils.openWebsiteInBrowser(getActivity(),getString(R.string.fbbWebsite));
            }
        });
        rootView.findViewById(R.id.llGoToWhatsToolsWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FbbUtils.openWebsiteInBrowser(getActivity(),getString(R.string.appWebsite));
            }
        });
        rootView.findViewById(R.id.llSendEmailToWhatsToolsSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FbbUtils.openNewEmailWindowInEmailApplication(getActivity(),getActivity().getResources().getString(R.string.support_email));
            }
        });

        // Replaced by the listener set in initializeOpenSourceLibrariesList, which runs after this
        // method.
        rootView.findViewById(R.id.llViewOpenSourceLibrariesUsed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);

                rootView.findViewById(R.id.llViewOpenSourceLibrariesUsedList).setVisibility(View.VISIBLE);
            }
        });

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

}
