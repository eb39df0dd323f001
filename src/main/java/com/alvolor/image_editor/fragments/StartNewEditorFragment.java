/*
 * Controls the panel for starting a new editor session, which is the
 * llStartNewEditorFragmentContainer view in the host activity's layout and holds a tabbed
 * ViewPager of up to four child fragments. show stores the listener, binds everything on the first
 * call (or goes back to the first page on later calls) and makes the panel visible; hide sets it
 * to GONE. The pager adapter creates the child fragments lazily and caches them in fields here.
 * Those fragments report their picks through the listener interfaces this class implements, and
 * each handler hides the panel and then posts the matching parentListener call. Back presses go to
 * the current page's fragment first; if it does not use them, the panel cancels and hides itself.
 */
package com.alvolor.image_editor.fragments;

import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.editor.Editor;
import com.alvolor.image_editor.editor.EditorLayoutPreset;
import com.alvolor.image_editor.models.TaggedImage;
import com.alvolor.image_editor.models.Template;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;

/**
 * This is a plain class, not an Android fragment: it only implements the child fragments' listener
 * interfaces and drives an existing view.
 */
public class StartNewEditorFragment implements SelectLayoutToInitializeFragment.SelectLayoutToInitializeFragmentListener
        , SelectOwnDraftsAndTemplatesFragment.SelectOwnDraftsAndTemplatesFragmentListener
        , SelectTemplateFragment.SelectTemplateFragmentListener
        , SelectTaggedImageInViewPagerFragment.SelectTaggedImageFragmentListener {

    /**
     * Guards the one-time binding in initialize, so the view lookup, pager setup and template
     * download happen once per instance.
     */
    boolean isInitialized = false;
    View rootView;
    StartNewEditorFragmentListener parentListener;
    /**
     * These four fields stay null until the pager adapter's getItem first builds the page, which
     * is why every use of them checks for null.
     */
    SelectLayoutToInitializeFragment selectLayoutToInitializeFragment = null;
    SelectTemplateFragment selectTemplateFragment = null;
    SelectOwnDraftsAndTemplatesFragment selectOwnDraftsAndTemplatesFragment = null;
    SelectTaggedImageInViewPagerFragment selectTaggedImageFragment = null;
    StartNewEditorPagerAdapter selectCustomFontPagerAdapter;
    ViewPager mViewPager;
    TabLayout tlMain;


    public StartNewEditorFragment() {

    }

    public static void log(final String msg) {
        FbbUtils.log(StartNewEditorFragment.class.getSimpleName(), msg);
    }

    /**
     * The listener must be set before initialize, which reads the activity from it. On the first
     * call initialize returns true and the page is left alone; on each later call the pager goes
     * back to page 0.
     */
    public void show(final StartNewEditorFragmentListener mListener) {

        parentListener = mListener;
        if (!initialize()) {
            mViewPager.setCurrentItem(0);
        }

        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Both VISIBLE and INVISIBLE count as visible here; only GONE or a panel that was never bound
     * counts as hidden.
     */
    public boolean isVisible() {
        if (rootView != null && (rootView.getVisibility() != View.GONE)) {
            return true;
        } else {
            return false;
        }
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    protected boolean initialize() {
        if (isInitialized) {
            log("Already initialized");
            return false;
        } else {
            isInitialized = true;
            // The panel's view is looked up in the activity's existing layout, not inflated, so
            // that layout must contain this id.
            rootView = parentListener.getActivity().findViewById(R.id.llStartNewEditorFragmentContainer);
            initializeViewPager();
            // The instant-template download starts only on first initialization. When it finishes,
            // it sets the static flag so the layout page reloads when next shown, and it reloads
            // straight away only if the panel is visible, page 0 is current and that fragment
            // exists.
            TemplatesManager.getInstance(parentListener.getActivity().getApplicationContext())
                    .downloadRequiredInstantTemplates(new TemplatesManager.DownloadRequiredInstantTemplatesListener() {
                        @Override
                        public void onDownloadRequiredInstantTemplatesDone() {
                            log("onDownloadRequiredInstantTemplatesDone");
                            SelectLayoutToInitializeFragment.reloadInstantTemplatesOnShow = true;
                            if (isVisible()) {
                                if (selectLayoutToInitializeFragment != null) {
                                    if (mViewPager.getCurrentItem() == 0) {

                                        selectLayoutToInitializeFragment.reloadInstantTemplatesIfNecessary();
                                    }

                                }
                            }
                        }
                    });
            return true;
        }
    }

    protected void initializeViewPager() {

        tlMain = (TabLayout) rootView.findViewById(R.id.tlMain);

        mViewPager = (ViewPager) rootView.findViewById(R.id.vpStartNewEditor);
// Set up the ViewPager with the sections adapter.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                log(" vp page changed :  " + position);
                onViewPagerIndexChanged(position);


            }


        });
        selectCustomFontPagerAdapter = new StartNewEditorPagerAdapter(parentListener.getActivity().getSupportFragmentManager());
        mViewPager.setAdapter(selectCustomFontPagerAdapter);
        // The adapter has at most four pages, so a limit of 5 keeps every page's fragment once it
        // has been created.
        mViewPager.setOffscreenPageLimit(5);
        tlMain.setupWithViewPager(mViewPager);

    }

    /**
     * Returns whatever the page's init call returns, or false when no fragment handled it or it
     * threw. For example, index 0 with the layout fragment still null but the templates fragment
     * present runs the templates fragment's doInitIfNecessary. If that one is null too, the drafts
     * fragment is tried next.
     */
    private boolean onViewPagerIndexChanged(final int index) {
        try {
            switch (index) {
                // pages 0 and 1 fall through to the next page when their fragment isn't created yet
                case 0:
                    if (selectLayoutToInitializeFragment != null) {
                        return selectLayoutToInitializeFragment.reloadInstantTemplatesIfNecessary();
                    }
                case 1:
                    if (selectTemplateFragment != null) {

                        return selectTemplateFragment.doInitIfNecessary();

                    }
                case 2:
                    if (selectOwnDraftsAndTemplatesFragment != null) {

                        return selectOwnDraftsAndTemplatesFragment.doInitIfNecessary();

                    }
                    break;
                case 3:
                    if (selectTaggedImageFragment != null) {
                        return selectTaggedImageFragment.doInitIfNecessary();
                    }
                    break;
            }
        } catch (Exception e) {
            log("Exception while doing : doInitIfNecessary for : " + index);
            e.printStackTrace();
        }
        return false;

    }

    @Override
    public void onLayoutToUseSelected(final EditorLayoutPreset editorLayoutPreset) {
        log("onLayoutToUseSelected : " + editorLayoutPreset);
        hide();
        // A Handler created here posts to the calling thread's looper, so the parent callback runs
        // after this callback returns and after the panel is already hidden.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorLayoutPresetSelected(editorLayoutPreset);
            }
        });
    }


    @Override
    public void onInstantTemplateItemSelected(final Template instantTemplate) {
        log("onInstantTemplateItemSelected : " + instantTemplate);
        hide();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromInstantTemplateSelected(instantTemplate);
            }
        });
    }

    @Override
    public void onOwnDraftTemplateSelected(final File selectedFolder) {
        log("onOwnDraftTemplateSelected : " + selectedFolder);
        hide();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromDraftSelected(selectedFolder);
            }
        });

    }

    @Override
    public void onTemplateSelected(final Template template) {
        log("onTemplateSelected : " + template);
        hide();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                parentListener.onStartNewEditorFromTemplateSelected(template);
            }
        });
    }


    @Override
    public void onTaggedImageSelected(final TaggedImage taggedImage) {
        log("onTaggedImageSelected : " + taggedImage);
        final File file = taggedImage.getOriginalImageFile();
        // If the image file is missing, nothing happens: the panel stays open and the listener is
        // not called.
        if (file.exists()) {
            hide();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    parentListener.onStartNewEditorFromImageSelected(file);
                }
            });
        }
    }

    /**
     * Returns true whenever the panel is visible, either because a page used the press or because
     * the panel cancelled itself; it returns false only when hidden. Page 0 delegates nothing, and
     * case 1 has no break, so if the templates page does not use the press the drafts page is
     * asked as well.
     */
    public boolean handleBackPressed() {
        if (isVisible()) {

            switch (mViewPager.getCurrentItem()) {
                case 0:
                    break;
                case 1:
                    if (selectTemplateFragment != null) {
                        if (selectTemplateFragment.handleBackPressed()) {
                            return true;
                        }

                    }
                case 2:
                    if (selectOwnDraftsAndTemplatesFragment != null) {
                        if (selectOwnDraftsAndTemplatesFragment.handleBackPressed()) {
                            return true;
                        }

                    }
                    break;
                case 3:
                    if (selectTaggedImageFragment != null) {
                        if (selectTaggedImageFragment.handleBackPressed()) {
                            return true;
                        }

                    }

                    break;
                default:
            }

            // The listener is told about the cancel before the panel is hidden, so its isVisible
            // check still sees the panel as visible at that moment.
            parentListener.onStartNewEditorCancelled();
            hide();

            return true;

        } else {
            return false;
        }
    }

    public interface StartNewEditorFragmentListener {

        void onStartNewEditorLayoutPresetSelected(EditorLayoutPreset editorLayoutPreset);

        void onStartNewEditorFromInstantTemplateSelected(Template instantTemplate);

        void onStartNewEditorFromTemplateSelected(Template template);

        void onStartNewEditorFromDraftSelected(File selectedFolder);

        void onStartNewEditorLayoutTypeSelected(Editor.EditorLayoutType editorLayoutType);

        void onStartNewEditorFromImageSelected(File file);

        void onStartNewEditorCancelled();

        /**
         * Supplies the activity used for the view lookup, the fragment manager, the application
         * context and the meme-images check.
         */
        FbbAppCompatActivity getActivity();
    }

    /**
     * An inner class, so getItem can store each page it creates in the enclosing instance's
     * fields, where the page-change and back handling read them.
     */
    public class StartNewEditorPagerAdapter extends FbbFragmentPagerAdapter {
        public StartNewEditorPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = "Layouts";
                    break;
                case 1:
                    title = "Templates";
                    break;
                case 2:
                    title = "Drafts";
                    break;
                case 3:
                    title = "Memes";
                    break;
                default:
                    // Only reachable for positions above 3, which getCount never reports.
                    title = "To Be Implemented";

            }
            return title;
        }

        /**
         * Returns the cached fragment when there is one, so the pager and the fields always share
         * one instance per page; an index outside 0..3 returns null.
         */
        @Override
        public FbbFragment getItem(final int index) {
            FbbFragment returningFragment = null;
            switch (index) {
                case 0:
                    if (selectLayoutToInitializeFragment == null) {
                        selectLayoutToInitializeFragment = SelectLayoutToInitializeFragment.newInstance(StartNewEditorFragment.this);
                    }
                    returningFragment = selectLayoutToInitializeFragment;
                    break;
                case 1:
                    if (selectTemplateFragment == null) {
                        selectTemplateFragment = SelectTemplateFragment.newInstance(StartNewEditorFragment.this);
                    }
                    returningFragment = selectTemplateFragment;
                    break;
                case 2:
                    if (selectOwnDraftsAndTemplatesFragment == null) {
                        selectOwnDraftsAndTemplatesFragment = SelectOwnDraftsAndTemplatesFragment.newInstance(StartNewEditorFragment.this);
                    }
                    returningFragment = selectOwnDraftsAndTemplatesFragment;
                    break;
                case 3:
                    if (selectTaggedImageFragment == null) {
                        selectTaggedImageFragment = SelectTaggedImageInViewPagerFragment.newInstance(StartNewEditorFragment.this);
                    }
                    returningFragment = selectTaggedImageFragment;
                    break;
            }
            return returningFragment;
        }

        @Override
        public int getCount() {
            int count = 4;
            // The check is repeated on every getCount call; when meme images are disabled the
            // count is 3, which drops the "Memes" page at index 3.
            if (Editor.isMemeImagesDisabled(parentListener.getActivity())) {
                count = 3;
            }
            return count;
        }
    }


}
