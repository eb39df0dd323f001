/*
 * Shows a full-screen, untitled dialog with a grid of background pattern images read from the
 * pattern directory, and reports the tapped file's name to a listener before dismissing. Before
 * listing, it checks a shared-preference flag; when the flag is false it recreates the directory
 * and extracts the patterns from assets again. An empty listing also triggers extraction. When a
 * selected pattern name is set, that cell is highlighted by the adapter and the grid scrolls to
 * it. The adapter builds one view per file name and loads each thumbnail asynchronously.
 */
package com.alvolor.image_editor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.HashMap;

public class SelectBackgroundPatternFragment extends FbbDialogFragment
{
    public interface SelectBackgroundPatternFragmentListener
    {
        void onBackgroundPatternCancelled();
        void onBackgroundPatternSelected(String backgroundPattern);
    }

    /**
     * Shared-preference key for the extraction flag. It is read with a default of false, so a
     * missing entry also forces the directory to be rebuilt from assets.
     */
    public static String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE";

    /**
     * Receives the chosen pattern name. The item click handler calls it directly, so it must be
     * assigned before the user can tap a cell.
     */
    SelectBackgroundPatternFragmentListener parentListener;

    GridView gvBackgroundPatterns;
    /**
     * File name (not path) of the current pattern, compared with File.getName() for both
     * highlighting and scrolling; null means nothing is preselected.
     */
    String selectedPattern;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal has to be requested before the dialog's content is installed, which is why
        // it happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() returns null when the fragment is not being shown as a dialog, so there is
        // no window to resize.
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation must come first, because initialize() looks up the grid through rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_pattern, container, false);
        return rootView;
    }

    @Override protected void initialize() {
        initializeVariables();
    }

    @Override protected void initializeVariables() {
        initializeBackgroundPatternsGridView();
    }

    /**
     * Builds the list of pattern files (extracting from assets when needed), attaches the adapter
     * and click handler, then scrolls to the preselected pattern.
     */
    private void initializeBackgroundPatternsGridView()
    {
        gvBackgroundPatterns = (GridView) rootView.findViewById(R.id.gvBackgroundPatterns);

        File backgroundPatternsDirectory = FbbFileSystem.getBackgroundPatternsDirectory();
        File files[] = backgroundPatternsDirectory.listFiles();
        if (backgroundPatternsDirectory == null)
        {
            files = new File[0];
        }

        //Force a fresh extraction of the patterns from assets when they were not yet extracted for this update
        try
        {
            boolean isExtracted = FbbUtils.getBooleanFromSharedPreferences(getActivity(), IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE, false);
            if (!isExtracted)
            {
                backgroundPatternsDirectory.delete();
                backgroundPatternsDirectory.mkdirs();
                // Clearing the listing forces the extraction branch below even if the old
                // directory still held files. If the preference read throws, the catch leaves the
                // original listing untouched.
                files = null;
            }
        }
        catch (Exception ex)
        {

        }

        // Example: a flag of true with 12 files listed skips extraction, while a flag of false or
        // 0 files listed extracts and lists the directory again.
        if (files == null || files.length == 0)
        {
            FbbFileSystem.extractBackgroundPatternsFromAssets(getActivity().getApplicationContext());
            files = backgroundPatternsDirectory.listFiles();
        }


        final BackgroundPatternsAdapter backgroundPatternsAdapter = new BackgroundPatternsAdapter(getActivity(), files, selectedPattern);

        gvBackgroundPatterns.setAdapter(backgroundPatternsAdapter);
        gvBackgroundPatterns.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the file name is passed back, not the full path.
                parentListener.onBackgroundPatternSelected(backgroundPatternsAdapter.getItem(position).getName());
                dismiss();
            }
        });

        if (selectedPattern != null)
        {
            int index = -1;
            int count = 0;
            // The files array is in the same order as the adapter's items, so the loop counter
            // equals the grid position. Null entries are skipped but still counted.
            for (File backgroundPattern : files)
            {
                if (backgroundPattern != null && backgroundPattern.getName().equals(selectedPattern))
                {
                    index = count;
                    break;
                }
                count++;
            }
            log("smoothScrollToPosition index  : " + index + " , " + selectedPattern);
            if (index != -1)
            {
                gvBackgroundPatterns.smoothScrollToPosition(index);
            }
        }
    }

    static class BackgroundPatternsAdapter extends ArrayAdapter<File>
    {
        LayoutInflater layoutInflater;
        /**
         * Views are keyed by file name, and convertView is ignored. Each name is inflated, and its
         * thumbnail load started, only once per adapter instance.
         */
        HashMap<String, View> viewsCache;
        Context context;
        File[] files;
        String selectedPattern;

        public BackgroundPatternsAdapter(Context context, File[] files, String selectedPattern)
        {
            // The layout resource id is 0 because getView inflates its own item layout instead of
            // using ArrayAdapter's default view.
            super(context, 0, files);
            this.context = context;
            this.files = files;
            this.selectedPattern = selectedPattern;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return this.files[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final File pattern = getItem(position);
            View viewToReturn;
            if (!viewsCache.containsKey(pattern.getName()))
            {
                viewToReturn = layoutInflater.inflate(R.layout.item_fl_select_pattern, parent, false);

                ImageView imageView = (ImageView) viewToReturn.findViewById(R.id.imageView);
                // Loads a low-size thumbnail asynchronously and sets it on this cell's ImageView
                // when done. On error the image stays empty.
                new FileIconLoader(context, pattern, new FileIconLoader.OnFileIconLoaderListener()
                {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap)
                    {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor();
                // The view is cached right after the load starts, so later calls reuse it and the
                // bitmap appears in it once loading completes.
                viewsCache.put(pattern.getName(), viewToReturn);
            }
            else
            {
                viewToReturn = viewsCache.get(pattern.getName());
            }

            if (selectedPattern != null && selectedPattern.equals(pattern.getName()))
            {
                viewToReturn.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }

            return viewToReturn;
        }
    }
}
