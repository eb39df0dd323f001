/*
 * Shows a full-screen dialog with a tabbed pager of fonts that can be downloaded. It fetches the
 * list of available fonts from the server and hands each language's array to its tab fragment.
 * When a tab reports a click, the dialog builds a CustomFont from the clicked JSON and downloads
 * its file under a progress dialog. It then registers the font with CustomFontsManager and
 * refreshes the matching tab from that tab's cached array. The tab fragments live in fields that
 * the pager adapter fills lazily, so a tab that has not been built yet receives nothing. Leaving,
 * by the back key or the back button, notifies the parent listener and then dismisses.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseNewFontsFragment extends FbbDialogFragment implements BrowseNewLanguageFontsFragment.BrowseNewLocaleLanguageFontsListener, BrowseNewEnglishFontsFragment.BrowseNewEnglishFontsListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hardware back key is routed through handleBackPressed, so it tells the parent before
        // dismissing, just as the on-screen back button does.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the dialog gets its content, which is why it is done
        // while the dialog is created and not later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the resize is
        // guarded; it runs after super.onStart(), once the dialog's window exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The listener is kept in a plain field rather than in the arguments Bundle, so only instances
     * built through this method have it; the public no-argument constructor leaves it null.
     */
    public static BrowseNewFontsFragment newInstance(BrowseNewFontsFragmentListener parentListener) {
        BrowseNewFontsFragment browseNewFontsFragment = new BrowseNewFontsFragment();
        browseNewFontsFragment.parentListener = parentListener;
        return browseNewFontsFragment;
    }

    public BrowseNewFontsFragment() {

    }

    /**
     * Called once when the user leaves this screen, just before the dialog is dismissed.
     */
    public static interface BrowseNewFontsFragmentListener {
        public void onBrowseNewFontsFragmentDone();
    }

    //                                            VARIABLES
    BrowseNewFontsFragmentListener parentListener;

    //                                          Load fonts to download
    ProgressDialog downloadFileProgressDialog = null;
    /**
     * Dialog and task of the most recent download. Each new download replaces both fields, and
     * onDestroy closes the dialog if it is still showing.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;

    //                                    language font, english font
    BrowseNewLanguageFontsFragment browseNewLanguageFontsFragment = null;
    /**
     * Each is set by the pager adapter the first time it builds that tab, and read by the server
     * and download callbacks. Each stays null until its tab exists, and those callbacks skip a
     * null tab.
     */
    BrowseNewEnglishFontsFragment browseNewEnglishFontsFragment = null;


    //                                         INITIALIZE
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_browse_new_fonts, container, false);
        return rootView;

    }


    @Override
    protected void initialize() {
        // Order matters here: initializeViewPagers needs rootView from inflateRootView and creates
        // the adapter that later fills the tab fields.
        initializeVariables();
        initializeViewPagers();
        initializeButtons();
        // The server response is pushed into the tab fragments, which the pager creates on its
        // first layout, not in initializeViewPagers; the request therefore starts once the view is
        // attached and laid out, or a quick answer would find no tabs and they would stay empty.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadLatestFromServerIfRequiredAndShow();
            }
        });
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    public void onNewLocaleLanguageFontStartDownloadClicked(final JSONObject customFontInfo) {
        log("onNewLocaleLanguageFontStartDownloadClicked : " + customFontInfo);
        // Fonts from the locale tab are always handled as CustomFontLanguage.HINDI, both when
        // building the CustomFont and when choosing which manager registers it.
        downloadNewCustomFont(CustomFontLanguage.HINDI, customFontInfo);
    }

    @Override
    public void onNewEnglishFontStartDownloadClicked(final JSONObject customFontInfo) {
        log("onNewEnglishFontStartDownloadClicked : " + customFontInfo);
        downloadNewCustomFont(CustomFontLanguage.ENGLISH, customFontInfo);

    }

    /**
     * Shows a non-cancelable progress dialog, turns the clicked JSON into a CustomFont and starts
     * a network download into that font's download file. On success it saves the font through the
     * language's CustomFontsManager and refreshes the matching tab.
     */
    protected void downloadNewCustomFont(final CustomFontLanguage customFontLanguage, final JSONObject customFontInfo) {
        downloadFileProgressDialog = new ProgressDialog(getActivity());
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading Font ");
        downloadFileProgressDialog.setIndeterminate(false);
        downloadFileProgressDialog.setCancelable(false);
        // Progress is set to 1 of 100; onDownloadProgress below only logs the percent and does not
        // update this dialog.
        downloadFileProgressDialog.setProgress(1);
        downloadFileProgressDialog.setMax(100);
        downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        downloadFileProgressDialog.show();

        CustomFont newCustomFont = null;

        try {
            // If the JSON fails to parse, the progress dialog is closed and no download is
            // started.
            newCustomFont = CustomFont.from(customFontInfo, customFontLanguage, true, false);
        } catch (JSONException e) {
            e.printStackTrace();
            downloadFileProgressDialog.dismiss();
            FbbUtils.showShortToast(getActivity(), "Download Failed");
            return;
        }

        // The anonymous listener can only capture an effectively final variable, so the
        // try-assigned value is copied here.
        final CustomFont finalNewCustomFont = newCustomFont;
        downloadFileAsyncTask = FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            @Override
            public void onBeforeStart() {
                log("onBeforeStart");
            }

            @Override
            public String getDownloadUrl() {
                log("onBeforeStart");
                String videoDownloadUrl = null;
                try {
                    // The JSON holds a path that is appended to the FbbApi.ERP_TRIMMED_ROOT
                    // prefix; if "fileToDownloadUrl" is missing, the caught exception leaves the
                    // URL null.
                    videoDownloadUrl = FbbApi.ERP_TRIMMED_ROOT + customFontInfo.getString("fileToDownloadUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return videoDownloadUrl;
            }

            @Override
            public String getFilePathToSave() {
                return finalNewCustomFont.getDownloadFontFile().getAbsolutePath();
            }

            @Override
            public int getFileLengthInBytes() {
                // Returns -1 both when "sizeInBytes" is absent and when it cannot be read as an
                // int.
                if (!customFontInfo.has("sizeInBytes")) {
                    return -1;
                } else {
                    try {
                        return customFontInfo.getInt("sizeInBytes");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return -1;
            }

            @Override
            public void onDownloadProgress(int progressPercent) {
                log("onDownloadProgress : " + progressPercent);
            }

            @Override
            public void onDownloadSuccessful() {
                log("onDownloadSuccessful : ");
                try {
                    // Registration uses the application context and runs even if the activity has
                    // finished; only the toast and the list refresh are skipped in that case.
                    CustomFontsManager.getSharedInstance(FbbApplication.getSharedApplicationContext(), customFontLanguage).saveAndAddNewDownloadedCustomFont(customFontInfo, finalNewCustomFont);
                    if (!isActivityFinished()) {
                        FbbUtils.showShortToast(getActivity(), "Font Downloaded Successfully");
                        if (customFontLanguage == CustomFontLanguage.ENGLISH) {
                            if (browseNewEnglishFontsFragment != null) {
                                // Re-filters the tab against its last server array. The new font's
                                // id is now installed, so it drops out; for example, 5 cached
                                // fonts with 2 installed show 3 cells, and after this download
                                // they show 2.
                                browseNewEnglishFontsFragment.updateListView(browseNewEnglishFontsFragment.customFontsCache);
                            }
                        } else if (customFontLanguage == CustomFontLanguage.HINDI) {
                            if (browseNewLanguageFontsFragment != null) {
                                browseNewLanguageFontsFragment.updateListView(browseNewLanguageFontsFragment.customFontsCache);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloadFailed(String result) {
                log("onDownloadFailed : " + result);
                if (!isActivityFinished()) {
                    FbbUtils.showShortToast(getActivity(), "Download Failed : " + result);
                }
            }



            @Override
            public void onDownloadAlways(String message) {
                log("onDownloadAlways : " + message);
                // In this listener the progress dialog is closed only here; the success and
                // failure callbacks leave it open.
                downloadFileProgressDialog.dismiss();
                if (isActivityFinished()) {
                    return;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (downloadFileProgressDialog != null && downloadFileProgressDialog.isShowing()) {
            downloadFileProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void handleBackPressed() {
        // The parent is told first, while this fragment is still attached, and only then is the
        // dialog dismissed.
        parentListener.onBrowseNewFontsFragmentDone();
        dismiss();
    }

    ViewPager mViewPager;
    SelectCustomFontPagerAdapter selectCustomFontPagerAdapter;
    TabLayout tlMain;

    @Override
    protected void initializeViewPagers() {
        tlMain = rootView.findViewById(R.id.tlMain);
        mViewPager = rootView.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log(" vp page changed :  " + position);
            }
        });
        selectCustomFontPagerAdapter = new SelectCustomFontPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // There are at most two tabs, so a limit of 5 keeps every page alive once it is built. The
        // tab fields then keep pointing at live fragments while the user switches tabs.
        mViewPager.setOffscreenPageLimit(5);
        tlMain.setupWithViewPager(mViewPager);
    }

    /**
     * Shows the spinner and asks CustomFontsManager for the full list. On success, the "hindi"
     * array goes to the locale tab and the "english" array to the English tab. A missing "hindi"
     * key throws before the English tab is updated, so neither tab changes.
     */
    protected void loadLatestFromServerIfRequiredAndShow() {
        final View pbLoading = rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);
        CustomFontsManager.GetAllAvailableCustomFontsToDownloadDataListener getAllAvailableCustomFontsToDownloadDataListener = new CustomFontsManager.GetAllAvailableCustomFontsToDownloadDataListener() {
            @Override
            public void onGetAllAvailableCustomFontsToDownloadDataListenerSuccessful(JSONObject customFontInfoJsonObject) {
                // Both callbacks may arrive after the activity is gone, so the view and toast work
                // is skipped then.
                if(!isActivityFinished()) {
                    pbLoading.setVisibility(View.GONE);
                    try {
                        if (browseNewLanguageFontsFragment!= null) {
                            browseNewLanguageFontsFragment.updateListView(customFontInfoJsonObject.getJSONArray("hindi"));
                        }
                        if(browseNewEnglishFontsFragment != null) {
                            browseNewEnglishFontsFragment.updateListView(customFontInfoJsonObject.getJSONArray("english"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onGetAllAvailableCustomFontsToDownloadDataListenerError(String result) {
                if(!isActivityFinished()) {
                    pbLoading.setVisibility(View.GONE);
                    FbbUtils.showShortToast(getActivity(), result);
                }
            }
        };
        // The request is started with getActivity() as context; the listener above is the only
        // path by which results reach the tabs.
        CustomFontsManager.getAllAvailableCustomFontsToDownloadDataFromServer(getActivity(), getAllAvailableCustomFontsToDownloadDataListener);
    }

    /**
     * Builds tabs through getItem and stores the created fragments in the outer fields, so the
     * outer class can push data into them directly.
     */
    public class SelectCustomFontPagerAdapter extends FbbFragmentPagerAdapter {
        public SelectCustomFontPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // returns tab title
        @Override
        public CharSequence getPageTitle(int position) {
            // This default is returned only for positions other than 0 and 1 in the two-tab build;
            // getCount never goes past 2.
            String tabTitle = "To Be Implemented";
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                tabTitle = "English";
            } else {
                switch (position) {
                    case 0:
                        tabTitle = "OTHER";
                        break;
                    case 1:
                        tabTitle = "English";
                        break;
                    default:
                        break;
                }
            }
            return tabTitle;
        }

        // adds different screens to the tabs
        @Override
        public FbbFragment getItem(int tabPosition) {
            // An English-only build returns the English tab for its single position. Otherwise
            // position 0 is the locale tab and position 1 is English. Any tab is built once and
            // reused from its field on later calls.
            FbbFragment returningFragment = null;
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                if (browseNewEnglishFontsFragment == null) {
                    browseNewEnglishFontsFragment = BrowseNewEnglishFontsFragment.newInstance(CustomFontLanguage.ENGLISH, BrowseNewFontsFragment.this);
                }
                return browseNewEnglishFontsFragment;
            } else {
                switch (tabPosition) {
                    case 0:
                        if (browseNewLanguageFontsFragment == null) {
                            browseNewLanguageFontsFragment = BrowseNewLanguageFontsFragment.newInstance(CustomFontLanguage.HINDI, BrowseNewFontsFragment.this);
                        }
                        returningFragment = browseNewLanguageFontsFragment;
                        break;
                    case 1:
                        if (browseNewEnglishFontsFragment == null) {
                            browseNewEnglishFontsFragment = BrowseNewEnglishFontsFragment.newInstance(CustomFontLanguage.ENGLISH, BrowseNewFontsFragment.this);
                        }
                        returningFragment = browseNewEnglishFontsFragment;
                        break;
                    default:
                    case 2:
                        break;
                }
                return returningFragment;
            }
        }

        // total tabs to be created
        @Override
        public int getCount() {
            // Two tabs normally, one when the build is English-only; this must agree with the
            // branches in getItem and getPageTitle.
            int count = 2;
            if (FbbApplication.isEnglishBasedVersionOnly()) {
                count = 1;
            }
            return count;
        }
    }
}
