/*
 * Shows a full-screen dialog with no title that lists ways to remove the default watermark, and
 * reports the user's choice to the listener passed to newInstance. onCreateView inflates the
 * layout and calls initialize, whose only working step is initializeButtons, since the other two
 * hooks are empty. Options that name a RemoveDefaultWatermarkType report it and dismiss, while
 * refresh and the two contact entries leave the dialog open. Whether the Facebook and purchase
 * rows appear depends on UserRegistrationManager flags read each time the view is built. The
 * website rows open URLs made by filling placeholders in string resources.
 */
package com.alvolor.image_editor.fragments;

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
import com.alvolor.image_editor.models.RemoveDefaultWatermarkType;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public class RemoveDefaultWatermarkFragment extends FbbDialogFragment {
    //region ::: PUBLIC INTERFACES
    public interface RemoveDefaultWatermarkFragmentListener {
        void onRemoveDefaultWatermarkCancelled();

        void onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType removeDefaultWatermarkType);

        void onRefreshIabAndOptionsClicked();
    }
    //endregion

    //region ::: INITIALIZATION
    public static RemoveDefaultWatermarkFragment newInstance(RemoveDefaultWatermarkFragmentListener parentListener) {
        RemoveDefaultWatermarkFragment fragment = new RemoveDefaultWatermarkFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is reused, and only its title bar is removed.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the window gets its content, which the dialog fragment
        // sets after onCreateView, so it is called here on the newly created dialog.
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
        // The view is inflated without attaching it, because the returned view is placed by the
        // fragment machinery.
        rootView = inflater.inflate(R.layout.fragment_remove_default_watermark, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so its window exists when the full-screen size is
        // applied.
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown as a plain embedded view, and then no
        // window sizing is done.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void initialize() {
        // All three hooks read rootView, which onCreateView assigns just before calling
        // initialize.
        initializeVariables();
        initializeTextViews();
        initializeButtons();
    }
    //endregion

    //region ::: FRAGMENT VARIABLES
    RemoveDefaultWatermarkFragmentListener parentListener;
    //endregion

    //region ::: UI BINDINGS
    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initializeTextViews() {
    }

    @Override
    protected void initializeButtons() {
        // go back
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports cancellation to the listener and then dismisses.
                parentListener.onRemoveDefaultWatermarkCancelled();
                dismiss();
            }
        });

        // connect with fb and remove watermark
        rootView.findViewById(R.id.llConnectWithFacebookAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.SHARE_ABOUT_MTM_ON_FACEBOOK);
                dismiss();
            }
        });

        // The row is first set visible so each build starts in a known state, and is then hidden
        // when Facebook login is disabled.
        rootView.findViewById(R.id.llConnectWithFacebookAndRemoveWatermark).setVisibility(View.VISIBLE);
        if (UserRegistrationManager.getInstance(getActivity()).isFacebookLoginDisabled()) {
            rootView.findViewById(R.id.llConnectWithFacebookAndRemoveWatermark).setVisibility(View.GONE);
        }

        // watch video to remove watermark
        rootView.findViewById(R.id.llWatchVideoAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.WATCH_REWARDED_VIDEO);
                dismiss();
            }
        });

        // Refresh iab and all options
        rootView.findViewById(R.id.llRefreshIabAndOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This option leaves the dialog open.
                parentListener.onRefreshIabAndOptionsClicked();
            }
        });

        // contact us to resolve issues
        rootView.findViewById(R.id.llContactUsToResolveIssues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both contact entries open the same support alert on top of this dialog.
                showContactUsToResolveIssuesDialog();
            }
        });

        // contact us if payment fails
        rootView.findViewById(R.id.tvContactUsIfPaymentFails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactUsToResolveIssuesDialog();
            }
        });

        // set text for visit website for rdw
        ((TextView) rootView.findViewById(R.id.llVisitWebsiteForRDWText)).setText(FbbUtils.getStringFromSharedPreferences(getActivity(), "VISIT_WEBSITE_FOR_RDW_TEXT", "Website"));

        // buy premium for one month, one year or life time
        UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(getActivity());
        // The three plan rows are shown or hidden together on the in-app purchase flag, and prices
        // and click handlers are set only when they are shown. Each price label is the plan's INR
        // price followed by "/-", so a price of 99 shows as "99/-".
        if (userRegistrationManager.isGoogleInAppPurchasesEnabled()) {
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setVisibility(View.VISIBLE);

            ((TextView) rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermarkAmountInInr)).setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH.getPriceInInr() + "/-");
            // Choosing a plan reports its type and dismisses, leaving the purchase itself to the
            // listener.
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH);
                    dismiss();
                }
            });

            ((TextView) rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermarkAmountInInr)).setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR.getPriceInInr() + "/-");
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR);
                    dismiss();
                }
            });

            ((TextView) rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermarkAmountInInr)).setText(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME.getPriceInInr() + "/-");
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentListener.onRemoveDefaultWatermarkSelected(RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME);
                    dismiss();
                }
            });
        } else {
            rootView.findViewById(R.id.llBuyPremiumForOneMonthAndRemoveWatermark).setVisibility(View.GONE);
            rootView.findViewById(R.id.llBuyPremiumForOneYearAndRemoveWatermark).setVisibility(View.GONE);
            rootView.findViewById(R.id.llBuyPremiumForLifeTimeAndRemoveWatermark).setVisibility(View.GONE);
        }

        // The website purchase row has its own flag, separate from the in-app flag, so both
        // purchase routes can appear together.
        if (userRegistrationManager.isWebsitePurchasesEnabled()) {
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device id is read on each click. The premium-direct template is filled
                    // by replacing @isRrm@ with "1" on an Rrm build or "0" otherwise, then @duid@
                    // with the id, so a non-Rrm build with id abc gets 0 and abc.
                    String deviceUniqueId = UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId();
                    String finalUrlToOpen = getString(R.string.visitWebsiteForRdwForPremiumDirect);
                    if (FbbApplication.isRrmVersion()) {
                        finalUrlToOpen = finalUrlToOpen.replace("@isRrm@", "1");
                    } else {
                        finalUrlToOpen = finalUrlToOpen.replace("@isRrm@", "0");
                    }
                    finalUrlToOpen = finalUrlToOpen.replace("@duid@", deviceUniqueId);
                    FbbUtils.openWebsiteInBrowser(getActivity(), finalUrlToOpen);
                }
            });
        } else {
            rootView.findViewById(R.id.llBuyPremiumViaWebsite).setVisibility(View.GONE);
        }

        // visit website for rdw
        rootView.findViewById(R.id.llVisitWebsiteForRDW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the template itself depends on the build (visitWebsiteForRdwForRrm or
                // visitWebsiteForRdw). @isRrm@ is still replaced in both, with "1" or "0", and
                // @duid@ is then replaced with the device id read at click time.
                String deviceUniqueId = UserRegistrationManager.getInstance(getActivity()).getDeviceUniqueId();
                String getUrl;

                if (FbbApplication.isRrmVersion()) {
                    getUrl = getString(R.string.visitWebsiteForRdwForRrm)
                            .replace("@isRrm@", "1");
                } else {
                    getUrl = getString(R.string.visitWebsiteForRdw)
                            .replace("@isRrm@", "0");
                }
                getUrl = getUrl.replace("@duid@", deviceUniqueId);

                FbbUtils.openWebsiteInBrowser(getActivity(), getUrl);
            }
        });
    }

    protected void showContactUsToResolveIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Remove Our Logo?");

        String msg = getResources().getString(R.string.callUsDialogDescription);
        msg = msg.replace("@primarySupportNumber@", FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
        builder.setMessage(msg);

        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Call passes the number to the dialer helper, and as with any AlertDialog button
                // the alert then closes.
                FbbUtils.callToPhoneNo(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
            }
        });

        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FbbUtils.setClipboardData(getActivity(), FbbUtils.getPrimarySupportPhoneNumber(getActivity()));
                // Copy puts the number on the clipboard and confirms it with a short toast.
                FbbUtils.showShortToast(getActivity(), "Phone Number copied to clipboard");
            }
        });

        builder.show();
    }
    //endregion
}
