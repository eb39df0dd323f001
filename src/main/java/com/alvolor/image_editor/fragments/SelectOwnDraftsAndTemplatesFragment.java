/*
 * Lists saved draft folders from the draft-works directory in a grid. A tap passes a folder to the
 * parent listener, and a long press deletes it after the user confirms. onCreateView only inflates
 * the layout, because initialize() is empty; the host must call doInitIfNecessary to build the
 * grid. The first call finds the grid, builds the adapter and attaches the handlers. Later calls
 * rebuild the adapter only while the static reloadOwnTemplatesOnShow flag is set. After each
 * listing or delete, hideOwnDraftTemplatesAreaIfNecessary switches between the grid and the
 * empty-state message.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class SelectOwnDraftsAndTemplatesFragment extends FbbFragment {



    /**
     * Receives the chosen draft folder; the tap handler calls it only if that folder still exists
     * on disk.
     */
    public interface SelectOwnDraftsAndTemplatesFragmentListener {
        public void onOwnDraftTemplateSelected(File selectedDraftOrUserMadeTemplateFile);
    }


    /**
     * Static, so every instance shares it. A later doInitIfNecessary call rebuilds the grid while
     * it is true and then clears it.
     */
    public static boolean reloadOwnTemplatesOnShow = false;



    /**
     * The listener is kept in a plain field rather than the arguments bundle. A fragment recreated
     * without this factory has a null listener, and taps then do nothing because of the null check
     * in the tap handler.
     */
    public static SelectOwnDraftsAndTemplatesFragment newInstance(SelectOwnDraftsAndTemplatesFragmentListener newParentListener) {
        SelectOwnDraftsAndTemplatesFragment instance = new SelectOwnDraftsAndTemplatesFragment();
        instance.parentListener = newParentListener;
        return instance;
    }


    GridView gvYourOwnDraftsAndTemplates;
    YourOwnDraftsAndTemplatesAdapter yourOwnDraftsAndTemplatesAdapter;

    LinearLayout llNoOwnDraftsFoundMessageContainer;
    LinearLayout llOwnDraftsAndTemplatesGridViewContainer;


    SelectOwnDraftsAndTemplatesFragmentListener parentListener;

    /**
     * initialize() does nothing here, so the returned view stays empty until doInitIfNecessary
     * runs; that call needs the rootView set here.
     */
    @Nullable @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(final LayoutInflater inflater, final ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_own_drafts_and_templates, container, false);
        return rootView;
    }

    /**
     * Guards the one-time grid setup in doInitIfNecessary.
     */
    boolean                    isInitialized                       = false;
    /**
     * Returns true only on the call that did the first setup; later calls return false whether or
     * not they reloaded.
     */
    public boolean doInitIfNecessary() {
        boolean firstInit = false;
        if(isInitialized) {
            if(reloadOwnTemplatesOnShow) {
                reloadYourOwnDraftsAndTemplatesGridView();
                reloadOwnTemplatesOnShow = false;
            }
        } else {
            isInitialized = true;
            // Cleared on first setup because the listing taken just below is already current.
            reloadOwnTemplatesOnShow = false;
            firstInit = true;
            initializeVariables();
            initializeYourOwnDraftsAndTemplatesGridView();
        }
        return firstInit;
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void initializeVariables() {

    }


    /**
     * Relists and resorts the folders and swaps in a new adapter with an empty view cache. The
     * click listeners stay attached to the grid view, so they are not set again. This needs
     * initializeYourOwnDraftsAndTemplatesGridView to have run first, because that is where
     * gvYourOwnDraftsAndTemplates is assigned.
     */
    private void reloadYourOwnDraftsAndTemplatesGridView() {
        File[] ownDraftsAndTemplates = FbbFileSystem.getDraftWorksDirectory().listFiles();
        // listFiles returns null when the directory is missing or unreadable. An empty array then
        // leads to the empty-state message.
        if(ownDraftsAndTemplates == null) {
            ownDraftsAndTemplates = new File[0];
        }
        //sort ascending by name, the adapter reads from the end
        Arrays.sort(ownDraftsAndTemplates, new Comparator<File>() {
            @Override
            public int compare(final File object1, final File object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        yourOwnDraftsAndTemplatesAdapter = new YourOwnDraftsAndTemplatesAdapter(getActivity(), ownDraftsAndTemplates);
        gvYourOwnDraftsAndTemplates.setAdapter(yourOwnDraftsAndTemplatesAdapter);

        // hideOwnDraftTemplatesAreaIfNecessary always returns false, so this branch never runs;
        // the call matters only for its visibility change.
        if(hideOwnDraftTemplatesAreaIfNecessary(ownDraftsAndTemplates.length)) {
        }
    }

    /**
     * Lists and sorts the folders just as the reload method does, then looks up the grid and
     * attaches the tap and long-press handlers once.
     */
    private void initializeYourOwnDraftsAndTemplatesGridView() {
        File[] ownDraftsAndTemplates = FbbFileSystem.getDraftWorksDirectory().listFiles();
        if(ownDraftsAndTemplates == null) {
            ownDraftsAndTemplates = new File[0];
        }
        //sort ascending by name, the adapter reads from the end
        Arrays.sort(ownDraftsAndTemplates, new Comparator<File>() {
            @Override
            public int compare(final File object1, final File object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });

        gvYourOwnDraftsAndTemplates = (GridView)rootView.findViewById(R.id.gvOwnDraftsAndTemplates);

        yourOwnDraftsAndTemplatesAdapter = new YourOwnDraftsAndTemplatesAdapter(getActivity(), ownDraftsAndTemplates);
        gvYourOwnDraftsAndTemplates.setAdapter(yourOwnDraftsAndTemplatesAdapter);
        // The existence check covers a folder removed after the listing was taken.
        gvYourOwnDraftsAndTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if(parentListener != null) {
                    Object item = parent.getItemAtPosition(position);
                    if(item != null) {
                        File selectedFile = (File)item;
                        if(selectedFile.exists()) {
                            parentListener.onOwnDraftTemplateSelected(selectedFile);
                        }
                    }
                }
            }
        });
        // Returning true consumes the long press, so the tap handler does not also fire for the
        // same touch.
        gvYourOwnDraftsAndTemplates.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, final long id) {
                Object object = parent.getItemAtPosition(position);
                if(object != null) {
                    File selectedFile = (File)object;
                    verifyWithUserAndDeleteSelectedOwnDraftsAndTemplates(selectedFile);
                }
                return true;
            }
        });


        if(hideOwnDraftTemplatesAreaIfNecessary(ownDraftsAndTemplates.length)) {
        }
    }

    /**
     * Looks up both containers on first use and caches them. A count of 0 shows the message and
     * hides the grid; any other count does the reverse. The method always returns false.
     */
    private boolean hideOwnDraftTemplatesAreaIfNecessary(int numberOfOwnDrafts) {
        if(llNoOwnDraftsFoundMessageContainer == null) {
            llNoOwnDraftsFoundMessageContainer = (LinearLayout)rootView.findViewById(R.id.llNoOwnDraftsFoundMessageContainer);
        }
        if(llOwnDraftsAndTemplatesGridViewContainer == null) {
            llOwnDraftsAndTemplatesGridViewContainer = (LinearLayout)rootView.findViewById(R.id.llOwnDraftsAndTemplatesGridViewContainer);
        }
        if(numberOfOwnDrafts == 0) {
            llNoOwnDraftsFoundMessageContainer.setVisibility(View.VISIBLE);
            llOwnDraftsAndTemplatesGridViewContainer.setVisibility(View.GONE);
        } else {
            llOwnDraftsAndTemplatesGridViewContainer.setVisibility(View.VISIBLE);
            llNoOwnDraftsFoundMessageContainer.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * The confirm button deletes the folder recursively; Cancel closes the dialog with no change.
     */
    private void verifyWithUserAndDeleteSelectedOwnDraftsAndTemplates(final File fileToDelete) {
        AlertDialog.Builder alertDialogBuilder = FbbUtils.createSimpleAlertDialog(
                getActivity()
                , "Delete Selected Template/Draft"
                , "This action is permanent. Are you sure to delete this template?"
                , true
                , "Delete"
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        FbbFileSystem.deleteRecursive(fileToDelete, true);
                        // The count passed is the adapter count before the delete minus one. For
                        // example, with 1 item this gives 0, so the empty message shows. Because
                        // the call returns false, the grid is then always rebuilt from a fresh
                        // listing.
                        if(!hideOwnDraftTemplatesAreaIfNecessary(yourOwnDraftsAndTemplatesAdapter.getCount() - 1)) {
                            reloadYourOwnDraftsAndTemplatesGridView();
                        }
                    }
                }

                , "Cancel"
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                });
        alertDialogBuilder.show();
    }



    /**
     * Keeps at most a capped number of complete draft folders, taken from the end of the sorted
     * array, and builds one view per folder.
     */
    static class YourOwnDraftsAndTemplatesAdapter extends BaseAdapter {

        Context context;
        ArrayList<File> items;
        LayoutInflater layoutInflater;

        /**
         * Keyed by folder name. Each folder's view is inflated and its icon loaded once per
         * adapter, and convertView is never reused. A reload creates a new adapter and therefore
         * an empty cache.
         */
        HashMap<String, View> viewsCache;

        public YourOwnDraftsAndTemplatesAdapter(final Context context, final File[] items) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();

            this.items = new ArrayList<>();
            // Because the count is raised before the check with >, the loop stops only after the
            // 51st item is added. After the 50th, itemsCount is 50, which is not over 50; after
            // the 51st it is 51, which breaks the loop.
            int maxDisplayItems = 50;
            int itemsCount = 0;
            //we assume items are added by currentTimeInMillis, we want the newest drafts first
            for(int i = items.length - 1; i >= 0; i--) {
                File currentFile = items[i];
                if(currentFile.exists()) {
                    // A folder is listed only if both config.dat and the editor image asset exist
                    // inside it. Folders missing either are skipped and do not count toward the
                    // cap.
                    File file1 = new File(currentFile, "config.dat");
                    if (file1.exists() && new File(currentFile, FileIconLoader.changeFileExtensionToEditorAsset("editor.png")).exists()) {
                        itemsCount++;
                        this.items.add(currentFile);
                        if (itemsCount > maxDisplayItems) {
                            //only display the first elements
                            break;
                        }
                    }
                }
            }

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int item) {
            return items.get(item);
        }

        @Override
        public long getItemId(final int itemId) {
            // Every item reports id 0, so ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(final int position, final View contentView, final ViewGroup parent) {
            Object object = getItem(position);
            File currentFile = null;
            if(object != null) {
                currentFile = (File)object;
            }

            View view;
            // Views are looked up by folder name, so a cached view is returned as is, with its
            // date and icon set when it was first built.
            if(!viewsCache.containsKey(currentFile.getName())) {
                view = layoutInflater.inflate(R.layout.item_draft_or_user_template, null);
                ImageView imageView = ((ImageView) view.findViewById(R.id.imageView));
                TextView tvCreationDate = (TextView) view.findViewById(R.id.tvCreationDate);
                try {
                    // The folder name is parsed as a millisecond timestamp and shown in the DD_MMM
                    // format. A non-numeric name throws, the exception is caught, and the date
                    // text keeps its layout default.
                    tvCreationDate.setText(FbbUtils.formatDate(FbbUtils.DATE_FORMATS.DD_MMM, FbbUtils.getDateFromTimestampInMillis(Long.parseLong(currentFile.getName()))));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final File fileToLoadIconFor = new File(currentFile, FileIconLoader.changeFileExtensionToEditorAsset("editor.png"));
                // When loading completes, the loaded bitmap is set into this view's ImageView. On
                // error, only the icon file's path is logged and the image is left unset.
                FileIconLoader imageFilter = new FileIconLoader(context, fileToLoadIconFor, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(final Bitmap result) {
                        imageView.setImageBitmap(result);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                        FbbUtils.log("onFileIconLoadingError in Drafts Gv Item  SNEditor Fragment : " + fileToLoadIconFor.getAbsolutePath());
                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW);
                imageFilter.executeOnPreferredExecutor();
                // The view is cached right after its icon load is started, so later calls for this
                // folder reuse it.
                viewsCache.put(currentFile.getName(), view);
            } else {
                view = viewsCache.get(currentFile.getName());
            }

            return view;
        }
    }

}
