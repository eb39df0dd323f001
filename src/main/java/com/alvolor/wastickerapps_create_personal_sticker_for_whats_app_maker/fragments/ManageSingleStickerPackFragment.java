/*
 * Shows one sticker pack: its name, its publisher, whether it is already added to WhatsApp, and a
 * grid of its stickers that can be reordered by dragging and that opens a popup menu for each
 * sticker. Opening editors, changing names and getting the sticker pack manager all go through a
 * parent listener given at creation. The fragment keeps its own copy of the pack's sticker list
 * for the grid, and after each change it writes the pack through the manager and rebuilds that
 * copy. Edited images are turned into WebP files, either natively or through an upload, convert
 * and download path. Progress and retry dialogs are shown along the way. The fragment must be
 * built with newInstance so that the listener and the pack are set before onCreateView, because
 * initialize reads both.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.adapters.StickerPackItemsRecyclerAdapter;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.controllers.StickerPacksManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.Sticker;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas.StickerPack;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.presenters.SimpleShareMenuFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageSingleStickerPackFragment extends FbbFragment {

    /**
     * Set only in newInstance. Every button, menu action and conversion result is forwarded
     * through it, so it must be non-null by the time initialize runs.
     */
    ManageSingleStickerPackFragmentListener parentListener;

    /**
     * Copied from the pack when the fragment is created. It stays fixed while selectedStickerPack
     * may be replaced, and it is the key used to fetch the pack again from the manager and to find
     * this pack's exported editor images.
     */
    int stickerPackIdentifier;
    /**
     * Replaced with the manager's instance on every reload. The name, publisher and whitelist
     * setters below change this object directly.
     */
    StickerPack selectedStickerPack;
    TextView tvStickerPackAlreadyAddedToWhatsApp;
    TextView tvStickerPackDisplayName;
    TextView tvStickerPackPublisherName;
    View btnAddStickerPackToWhatsApp;
    Spinner spStickerPackIcon;
    View btnEditStickerPackDisplayName;
    View btnEditStickerPackPublisherName;
    View btnCreateNewSticker;
    FbbRecyclerView rvStickerPackItems;
    /**
     * Created in initializeRecyclerViews. Drags start only when the adapter's doStartDrag callback
     * hands it a view holder.
     */
    ItemTouchHelper rvAnimationOrderItemTouchHelper;

    /**
     * The list given to the adapter. Drag moves swap entries here only, and a reload clears and
     * refills this same list object so the adapter keeps pointing at it.
     */
    List<Sticker> stickersToShowInRecyclerView;
    StickerPackItemsRecyclerAdapter stickerPackItemsRecyclerAdapter;

    /**
     * Implemented by the host. getStickerPacksManager supplies the manager that writes the
     * contents JSON and returns fresh pack instances on reload.
     */
    public interface ManageSingleStickerPackFragmentListener {
        void onManageSingleStickerPackLoadComplete(ManageSingleStickerPackFragment fragment);

        void onEditStickerPackDisplayNameClicked(StickerPack selectedStickerPack);

        void onEditStickerPackPublishedNameClicked(StickerPack selectedStickerPack);

        void onEditStickerClicked(StickerPack selectedStickerPack, Sticker sticker);

        void onCopyStickerClicked(StickerPack selectedStickerPack, Sticker sticker);

        void onCreateNewStickerClicked(StickerPack selectedStickerPack);

        void onAddToWhatsAppClicked(StickerPack selectedStickerPack);

        StickerPacksManager getStickerPacksManager();

        void showAdmobAdsIfNecessary();
    }

    /**
     * Sets the fields directly instead of passing them in an arguments Bundle, so the id, listener
     * and pack exist only on the instance built here.
     */
    public static ManageSingleStickerPackFragment newInstance(StickerPack stickerPack, ManageSingleStickerPackFragmentListener parentListener) {
        ManageSingleStickerPackFragment fragment = new ManageSingleStickerPackFragment();
        fragment.stickerPackIdentifier = stickerPack.getId();
        fragment.parentListener = parentListener;
        fragment.selectedStickerPack = stickerPack;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view must be inflated first, because each initialize step finds its views
        // inside rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_manage_single_sticker_pack, container, false);
        return rootView;
    }

    /**
     * Views are looked up before the recycler is built from selectedStickerPack. The host is told
     * about the load only at the end, so every view field is already set if it calls methods such
     * as updateAddToWhatsAppButtonArea.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeTextViews();
        initializeSpinners();
        initializeButtons();
        initializeRecyclerViews();
        parentListener.onManageSingleStickerPackLoadComplete(this);
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeTextViews() {
        tvStickerPackDisplayName = (TextView) rootView.findViewById(R.id.tvStickerPackDisplayName);
        // Filled once from the pack here. Later renames update this text only through
        // updateStickerPackDisplayName.
        tvStickerPackDisplayName.setText(getStickerPackDisplayName());

        tvStickerPackPublisherName = (TextView) rootView.findViewById(R.id.tvStickerPackPublisherName);
        tvStickerPackPublisherName.setText(getStickerPackPublisherName());

        // Only found here. Its visibility is switched in updateAddToWhatsAppButtonArea.
        tvStickerPackAlreadyAddedToWhatsApp = (TextView) rootView.findViewById(R.id.tvStickerPackAlreadyAddedToWhatsApp);
    }

    @Override
    protected void initializeSpinners() {
        this.spStickerPackIcon = (Spinner) rootView.findViewById(R.id.spStickerPackIcon);
        // No adapter is set on the spinner here, and a selection only writes a log line.
        spStickerPackIcon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
                // Logs the spinner object itself, not the position that was picked.
                ManageSingleStickerPackFragment.this.log("Icon to use changed : " + spStickerPackIcon);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //nothing
            }
        });
    }

    @Override
    protected void initializeButtons() {
        this.btnEditStickerPackDisplayName = rootView.findViewById(R.id.btnEditStickerPackDisplayName);
        btnEditStickerPackDisplayName.setClickable(true);
        btnEditStickerPackDisplayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current pack object, which may have been replaced since creation by a
                // reload.
                parentListener.onEditStickerPackDisplayNameClicked(selectedStickerPack);
            }
        });

        this.btnEditStickerPackPublisherName = rootView.findViewById(R.id.btnEditStickerPackPublisherName);
        btnEditStickerPackPublisherName.setClickable(true);
        btnEditStickerPackPublisherName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onEditStickerPackPublishedNameClicked(selectedStickerPack);
            }
        });

        this.btnCreateNewSticker = rootView.findViewById(R.id.btnCreateNewSticker);
        btnCreateNewSticker.setClickable(true);
        btnCreateNewSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Counts the stickers in selectedStickerPack, not in the grid list. For example, a
                // pack with 30 stickers only shows the toast, while one with 29 goes on to open
                // the editor.
                if (selectedStickerPack.getStickers().size() >= 30) {
                    FbbUtils.showLongToast(getActivity(), "Max 30 stickers are allowed per pack. Please delete some stickers to create new sticker.");
                } else {
                    //set delay to avoid quick click of opening multiple editor screens
                    btnCreateNewSticker.setAlpha(0.5f);
                    // The button is dimmed and made unclickable before the listener call is
                    // posted. Taps between the click and the end of the 300 ms delay after the
                    // callback returns are therefore ignored.
                    btnCreateNewSticker.setClickable(false);
                    btnCreateNewSticker.post(new Runnable() {
                        @Override
                        public void run() {
                            parentListener.onCreateNewStickerClicked(selectedStickerPack);
                            // The re-enable delay starts only after onCreateNewStickerClicked has
                            // returned.
                            btnCreateNewSticker.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnCreateNewSticker.setAlpha(1.0f);
                                    btnCreateNewSticker.setClickable(true);
                                }
                            }, 300);
                        }
                    });
                }
            }
        });

        // Whether this button or the already-added label is visible is decided by
        // updateAddToWhatsAppButtonArea.
        this.btnAddStickerPackToWhatsApp = rootView.findViewById(R.id.btnAddStickerPackToWhatsApp);
        btnAddStickerPackToWhatsApp.setClickable(true);
        btnAddStickerPackToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onAddToWhatsAppClicked(selectedStickerPack);
            }
        });

        // Assumes the button is a ViewGroup whose first child is a TextView. If a cast or the text
        // lookup throws, the stack trace is printed and the text from the layout stays.
        try {
            TextView tvBtnAddToWhatsApp = (TextView) ((ViewGroup) btnAddStickerPackToWhatsApp).getChildAt(0);
            String addToWhatsAppString = StickerPacksManager.getAddToWhatsAppButtonText(getContext());
            tvBtnAddToWhatsApp.setText(addToWhatsAppString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeRecyclerViews() {
        // A separate list from the pack's own list, so reordering in the grid and refilling on
        // reload happen on this copy.
        stickersToShowInRecyclerView = new ArrayList<>();
        stickersToShowInRecyclerView.addAll(selectedStickerPack.getStickers());

        rvStickerPackItems = (FbbRecyclerView) rootView.findViewById(R.id.rvStickerPackItems);
        rvStickerPackItems.setHasFixedSize(true);

        //determine number of columns to show in current device
        int noOfColumns = (int) Math.floor(FbbApplication.getDeviceScreenInfo().widthPixels / FbbUtils.convertDpToPixels(getActivity(), 100));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), noOfColumns);
        rvStickerPackItems.setLayoutManager(gridLayoutManager);

        // A tap on a sticker opens its popup menu. The adapter's drag request is passed to the
        // ItemTouchHelper, which is assigned further down but before any touch can arrive.
        StickerPackItemsRecyclerAdapter.StickerPackItemsRecyclerAdapterListener listener = new StickerPackItemsRecyclerAdapter.StickerPackItemsRecyclerAdapterListener() {
            @Override
            public void onStickerSelected(Sticker sticker, StickerPackItemsRecyclerAdapter.StickerPackItemViewHolder stickerPackItemViewHolder) {
                ManageSingleStickerPackFragment.this.log("onStickerSelected : " + sticker);
                showContextMenuForItem(sticker, stickerPackItemViewHolder);
            }

            @Override
            public void doStartDrag(Sticker sticker, RecyclerView.ViewHolder stickerPackItemViewHolder) {
                ManageSingleStickerPackFragment.this.log("doStartDrag : " + sticker);
                rvAnimationOrderItemTouchHelper.startDrag(stickerPackItemViewHolder);
            }
        };

        stickerPackItemsRecyclerAdapter = new StickerPackItemsRecyclerAdapter(
                getActivity(),
                stickersToShowInRecyclerView,
                rvStickerPackItems,
                100,
                listener);

        rvStickerPackItems.setAdapter(stickerPackItemsRecyclerAdapter);

        // Drags begin only through startDrag, because long-press dragging and swiping are both
        // turned off.
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {

            @Override
            public boolean isLongPressDragEnabled() {
                //we will start dragging manually when drag indicator is clicked
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only up and down drag directions are allowed, and swiping is disabled with zero
                // swipe flags.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                ManageSingleStickerPackFragment.this.log("onMove");
                // Each move swaps the two adapter positions in the grid list and then notifies the
                // adapter. For example, with [A, B, C], dragging A onto B swaps positions 0 and 1
                // into [B, A, C] and reports a move from 0 to 1.
                Collections.swap(stickersToShowInRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                stickerPackItemsRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                ManageSingleStickerPackFragment.this.log("Swiped");
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                ManageSingleStickerPackFragment.this.log("Moved");
            }
        };

        rvAnimationOrderItemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        rvAnimationOrderItemTouchHelper.attachToRecyclerView(rvStickerPackItems);
    }

    /**
     * Fetches the pack again by id from the manager, replaces selectedStickerPack, and refills the
     * grid list in place before redrawing every item. The name and publisher text views are not
     * refreshed here.
     */
    protected void reloadCurrentViewsDueToStickerPackUpdate() {
        selectedStickerPack = parentListener.getStickerPacksManager().getStickerPack(stickerPackIdentifier);

        //we need to update the sticker list in the recycler view too
        stickersToShowInRecyclerView.clear();
        stickersToShowInRecyclerView.addAll(selectedStickerPack.getStickers());
        stickerPackItemsRecyclerAdapter.notifyDataSetChanged();
    }

    public int getStickerPackId() {
        return stickerPackIdentifier;
    }

    public StickerPack getStickerPack() {
        return selectedStickerPack;
    }

    public String getStickerPackDisplayName() {
        return selectedStickerPack.getName();
    }

    public String getStickerPackPublisherName() {
        return selectedStickerPack.getPublisher();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Always returns false. What that value means to the back handling is decided by the base
     * class.
     */
    @Override
    public boolean handleBackPressed() {
        boolean closeCurrentFragments = false;
        return closeCurrentFragments;
    }

    /**
     * Changes only the flag on the in-memory pack, then syncs the button area. Nothing is written
     * through the manager here.
     */
    public void setStickerPackAsWhitelisted(boolean isWhitelisted) {
        log("setStickerPackAsWhitelisted : " + selectedStickerPack.toFriendlyString());
        selectedStickerPack.setIsWhitelisted(isWhitelisted);
        updateAddToWhatsAppButtonArea();
    }

    /**
     * Exactly one of the already-added label and the add button is visible after each call.
     */
    public void updateAddToWhatsAppButtonArea() {
        if (selectedStickerPack.getIsWhitelisted()) {
            tvStickerPackAlreadyAddedToWhatsApp.setVisibility(View.VISIBLE);
            btnAddStickerPackToWhatsApp.setVisibility(View.GONE);
        } else {
            tvStickerPackAlreadyAddedToWhatsApp.setVisibility(View.GONE);
            btnAddStickerPackToWhatsApp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the message from a fixed line, and adds the error on a new line only when the error
     * is non-empty. For example, "timeout" gives the fixed line, a newline, then "timeout", while
     * null or "" leaves the fixed line alone. Retry runs the whole conversion again through
     * onNewExportedEditorImageCreated, and Cancel only logs.
     */
    public void verifyWithUserAndRetryWebpConversion(final ExportedEditorImage exportedEditorImage, String optionalErrorMessage) {
        String message = "Failed to convert image to webp. Please try again.";
        if (!TextUtils.isEmpty(optionalErrorMessage)) {
            message += "\n" + optionalErrorMessage;
        }
        FbbUtils.createSimpleAlertDialog(
                getActivity(),
                "Failed to Create WebP Image",
                message,
                false,
                "Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onNewExportedEditorImageCreated(exportedEditorImage);
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ManageSingleStickerPackFragment.this.log("Cancel clicked : delete image here or do some other logic");
                    }
                }).show();
    }

    /**
     * Returns false only when no activity is attached, in which case nothing starts. Otherwise it
     * starts the conversion and returns true at once, and the outcome arrives later through the
     * callbacks.
     */
    public boolean onNewExportedEditorImageCreated(final ExportedEditorImage exportedEditorImage) {
        log("onNewExportedEditorImageCreated : " + exportedEditorImage);

        if (getActivity() == null) {
            return false;
        }

        doConvertStickerToWebpAndDownload(exportedEditorImage, new DoConvertStickerToWebpAndDownloadListener() {
            @Override
            public void onDoConvertStickerToWebpAndDownloadSuccess() {
                ManageSingleStickerPackFragment.this.log("onDoConvertStickerToWebpAndDownloadSuccess");

                // Stops here if the activity is already finished, so no views or dialogs are
                // touched after the screen closes.
                if (ManageSingleStickerPackFragment.this.isActivityFinished()) {
                    return;
                }

                // Passes false so no ad is offered after a new sticker is created. The pack is
                // written and the grid is rebuilt from the manager.
                updateStickerManagerContentsAndReload(false);

                // A visible add button means the pack is not marked as added, so the user gets a
                // hint to add it.
                if (btnAddStickerPackToWhatsApp.getVisibility() == View.VISIBLE) {
                    FbbUtils.showShortToast(getActivity(), "Please click " + getActivity().getString(R.string.add_to_whatsapp) + " if not added yet.");
                }
            }

            @Override
            public void onDoConvertStickerToWebpAndDownloadFailed(String optionalErrorMessage) {

                log("onDoConvertStickerToWebpAndDownloadFailed : " + optionalErrorMessage);

                if (ManageSingleStickerPackFragment.this.isActivityFinished()) {
                    return;
                }
                //do conversion again if necessary
                verifyWithUserAndRetryWebpConversion(exportedEditorImage, optionalErrorMessage);
            }
        });
        return true;
    }

    /**
     * Same message rule as the single-image dialog, but Retry rescans all of the pack's pending
     * images instead of retrying one image.
     */
    public void verifyWithUserAndRetryWebpConversionOfPendingExportedEditorImagesIfNecessary(String optionalErrorMessage) {
        String message = "Failed to convert image to webp. Please try again.";
        if (!TextUtils.isEmpty(optionalErrorMessage)) {
            message += "\n" + optionalErrorMessage;
        }
        FbbUtils.createSimpleAlertDialog(
                getActivity(),
                "Failed to create Pack Image",
                message,
                false,
                "Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        convertPendingExportedEditorImageToWebpIfNecessary();
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ManageSingleStickerPackFragment.this.log("Cancel clicked : delete image here or do some other logic");
                    }
                }).show();
    }

    /**
     * Collects this pack's exported images whose WebP file is missing or smaller than 1024 bytes,
     * and converts only the first one. On success, if more than one was pending, it calls itself
     * again and rescans the disk. When the converted image was the only one pending, the pack is
     * written and reloaded. For example, with 3 pending images it converts one, rescans and finds
     * 2, converts one, rescans and finds 1, then converts that one and writes the pack. Returns
     * true whenever a conversion was started.
     */
    public boolean convertPendingExportedEditorImageToWebpIfNecessary() {

        boolean webpConversionRequired = false;

        ArrayList<ExportedEditorImage> exportedEditorImages = ExportedEditorImagesManager.getInstance(getActivity()).getAllExportedEditorImageOfStickerPack(stickerPackIdentifier);
        ArrayList<ExportedEditorImage> requireConversion = new ArrayList<>();

        // Logs the number of images for this pack next to the number of exported images for all
        // packs.
        log("exportedEditorImages : " + exportedEditorImages.size() + " | " + ExportedEditorImagesManager.getInstance(getActivity()).getAllExportedEditorImages().size());

        for (ExportedEditorImage exportedEditorImage : exportedEditorImages) {
            if (!exportedEditorImage.getWebpImageFile().exists()) {
                requireConversion.add(exportedEditorImage);
            } else {
                // An existing file under 1 KB counts as invalid. For example, an 800-byte file is
                // converted again, while a 1024-byte file is kept.
                if (exportedEditorImage.getWebpImageFile().length() < 1024) {
                    //image is less than 1kb. consider image as invalid
                    requireConversion.add(exportedEditorImage);
                }
            }
        }

        log("requireConversion : " + requireConversion.size());

        if (requireConversion.size() != 0) {
            //delegate to single method for performing download request one by one
            final int totalNumberOfItems = requireConversion.size();
            doConvertStickerToWebpAndDownload(requireConversion.get(0), new DoConvertStickerToWebpAndDownloadListener() {
                @Override
                public void onDoConvertStickerToWebpAndDownloadSuccess() {
                    log("onDoConvertStickerToWebpAndDownloadSuccess ");

                    // More than one pending image means others may remain, so the disk is scanned
                    // again instead of reloading the pack.
                    if (totalNumberOfItems > 1) {
                        convertPendingExportedEditorImageToWebpIfNecessary();
                    } else {
                        updateStickerManagerContentsAndReload(false);
                    }
                }

                @Override
                public void onDoConvertStickerToWebpAndDownloadFailed(String optionalErrorMessage) {

                    log("onDoConvertStickerToWebpAndDownloadFailed : " + optionalErrorMessage);

                    if (isActivityFinished()) {
                        return;
                    }
                    //do conversion again if necessary
                    verifyWithUserAndRetryWebpConversionOfPendingExportedEditorImagesIfNecessary(optionalErrorMessage);
                }
            });
            webpConversionRequired = true;
        }

        return webpConversionRequired;
    }

    /**
     * During one call of doConvertStickerToWebpAndDownload, at most one of these methods runs, and
     * it runs after the progress dialog is dismissed. Neither runs if the activity is finishing
     * when a result arrives.
     */
    public interface DoConvertStickerToWebpAndDownloadListener {
        void onDoConvertStickerToWebpAndDownloadSuccess();

        void onDoConvertStickerToWebpAndDownloadFailed(String optionalErrorMessage);
    }

    /**
     * Shows a progress dialog, then picks the native encoder when the image reports support for it
     * on this activity, and otherwise takes the upload, convert and download path. A native
     * failure is not reported to the listener. It raises the stored minimum SDK for native
     * encoding and calls this method again, which checks for native support again and shows a new
     * progress dialog.
     */
    public void doConvertStickerToWebpAndDownload(final ExportedEditorImage exportedEditorImage, final DoConvertStickerToWebpAndDownloadListener listener) {

        log("getWebpImageFile : " + exportedEditorImage.getWebpImageFile().getAbsolutePath());

        // The activity is captured once, and every callback checks that same activity's
        // isFinishing before touching the dialog or the listener.
        final FbbAppCompatActivity fbbActivity = getFbbActivity();
        fbbActivity.showProgressDialog("Creating Sticker Image", "Please wait while we convert the image to webp format");

        if (exportedEditorImage.doesSupportNativeImageEncoding(getActivity())) {
            exportedEditorImage.doConvertOriginalImageToWebPImageAsync(getActivity(), new ExportedEditorImage.DoConvertOriginalImageToWebPImageAsyncListener() {
                @Override
                public void onConvertSuccess() {
                    log("onConvertSuccess native : ");

                    if (fbbActivity.isFinishing()) {
                        return;
                    }

                    fbbActivity.dismissProgressDialog();
                    listener.onDoConvertStickerToWebpAndDownloadSuccess();
                }

                @Override
                public void onConvertError(String optionalErrorMessage) {

                    log("onConvertError : " + optionalErrorMessage);

                    if (fbbActivity.isFinishing()) {
                        return;
                    }

                    // Sets the native-encoding minimum SDK to two above the running SDK. For
                    // example, on SDK 28 it becomes 30, and the support check made by the
                    // recursive call runs after this change.
                    ExportedEditorImage.setMinSdkIntForLibWebPEncoding(getActivity(), Build.VERSION.SDK_INT + 2);

                    fbbActivity.dismissProgressDialog();

                    //repeat the whole process again
                    doConvertStickerToWebpAndDownload(exportedEditorImage, listener);
                }
            });
        } else {
            exportedEditorImage.doUploadStickerToServerAndConvertAsync(getActivity(), new ExportedEditorImage.DoUploadStickerToServerAndConvertAsyncListener() {
                @Override
                public void onDoUploadStickerToServerAndConvertSuccess(String accessUrl) {

                    log("onDoUploadStickerToServerAndConvertSuccess : " + accessUrl);

                    if (fbbActivity.isFinishing()) {
                        return;
                    }

                    // The second step fetches the converted file from the URL returned by the
                    // first step. A failure at either step reaches the listener with its message.
                    exportedEditorImage.downloadConvertedWebpFileFromServer(accessUrl, new ExportedEditorImage.DownloadConvertedWebpFileFromServerListener() {
                        @Override
                        public void onDownloadConvertedWebpFileFromServerSuccess() {
                            log("onDownloadConvertedWebpFileFromServerSuccess : ");

                            if (fbbActivity.isFinishing()) {
                                return;
                            }
                            fbbActivity.dismissProgressDialog();
                            listener.onDoConvertStickerToWebpAndDownloadSuccess();
                        }

                        @Override
                        public void onDownloadConvertedWebpFileFromServerFailed(String optionalErrorMessage) {

                            log("onDownloadConvertedWebpFileFromServerFailed : " + optionalErrorMessage);

                            if (fbbActivity.isFinishing()) {
                                return;
                            }
                            fbbActivity.dismissProgressDialog();

                            //do conversion again if necessary
                            listener.onDoConvertStickerToWebpAndDownloadFailed(optionalErrorMessage);
                        }
                    });
                }

                @Override
                public void onDoUploadStickerToServerAndConvertFailed(String optionalErrorMessage) {

                    log("onDoUploadStickerToServerAndConvertFailed : " + optionalErrorMessage);

                    if (fbbActivity.isFinishing()) {
                        return;
                    }
                    fbbActivity.dismissProgressDialog();

                    //do conversion again if necessary
                    listener.onDoConvertStickerToWebpAndDownloadFailed(optionalErrorMessage);
                }
            });
        }
    }

    /**
     * The popup is anchored to the sticker cell's menu icon. A pack with 4 or more stickers gets
     * the menu that includes delete, while 3 or fewer get the variant without it.
     */
    private void showContextMenuForItem(final Sticker sticker, StickerPackItemsRecyclerAdapter.StickerPackItemViewHolder stickerPackItemViewHolder) {
        PopupMenu popup = new PopupMenu(getActivity(), stickerPackItemViewHolder.imgStickerPackItemContextMenu);
        Menu menu = popup.getMenu();

        if (selectedStickerPack.getStickers().size() >= 4) {
            popup.getMenuInflater().inflate(R.menu.menu_item_single_sticker_item, menu);
        } else {
            popup.getMenuInflater().inflate(R.menu.menu_item_single_sticker_item_without_delete, menu);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                //a little delay for better app navigation experience for click actions
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Ids not listed here, including any from the menu variant without delete,
                        // fall to default and do nothing.
                        switch (item.getItemId()) {
                            case R.id.menuItemSingleSticker_Edit:
                                parentListener.onEditStickerClicked(selectedStickerPack, sticker);
                                break;

                            case R.id.menuItemSingleSticker_Copy:
                                parentListener.onCopyStickerClicked(selectedStickerPack, sticker);
                                break;

                            case R.id.menuItemSingleSticker_Delete:
                                verifyWithUserAndDeleteSticker(sticker);
                                break;

                            case R.id.menuItemSingleSticker_Share:
                                doShareSingleStickerImage(getActivity(), sticker);
                                break;

                            case R.id.menuItemSingleSticker_SendAsSticker:
                                doSendAsStickerInWhatsAppDialog(getActivity());
                                break;

                            default:
                                break;
                        }
                    }
                }, 100);


                return true;
            }
        });
        popup.show();
    }

    /**
     * Builds a bottom sheet from an empty menu and lets SimpleShareMenuFactory fill in its
     * entries. Each click maps the item id back to a share entry, and unknown ids are ignored. The
     * file shared is the sticker's exported editor image, not its WebP file.
     */
    private static void doShareSingleStickerImage(Activity activityContext, Sticker sticker) {

        final Activity activityContextFinal = activityContext;
        final Sticker stickerFinal = sticker;

        BottomSheet.Builder builder = new BottomSheet.Builder(activityContext).sheet(R.menu.empty_menu).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (stickerFinal != null) {
                    FbbUtils.log("onMenuItemClick : " + menuItem.getItemId() + ",," + menuItem.getTitle() + " --- " + stickerFinal);

                    SimpleShareMenuFactory.ShareMenuEntry shareMenuEntry = SimpleShareMenuFactory.getShareMenuEntry(menuItem.getItemId());
                    if (shareMenuEntry != null) {
                        // Starts empty so the shared text is only the app's share message.
                        String messageToUse = "";
                        //append the app's share message to the shared content
                        messageToUse += SimpleShareMenuFactory.getShareMessageToAppend(FbbApplication.getSharedApplicationContext());

                        // Entries not handled in-app use their generic image share, while the
                        // others go through their own share handler.
                        if (!shareMenuEntry.isHandledWithinWhatsTools) {
                            shareMenuEntry.shareImage(activityContextFinal, stickerFinal.getExportedEditorImageFile().getAbsolutePath(), messageToUse, true);
                        } else {
                            //custom implementation that needs to be handled separately
                            shareMenuEntry.handleShareClickForImage(activityContextFinal, stickerFinal.getExportedEditorImageFile().getAbsolutePath(), messageToUse, true);
                        }

                    }
                }

                return true;
            }
        }).title("Share");
        BottomSheet bottomSheet = builder.build();
        Menu menu = bottomSheet.getMenu();
        SimpleShareMenuFactory.populateMenuObject(activityContext, menu);
        bottomSheet.show();

    }

    /**
     * Deletion happens only after the user confirms with Delete. Cancel only writes a log line.
     */
    public void verifyWithUserAndDeleteSticker(final Sticker sticker) {

        final String message = "Are you sure you want to delete the selected sticker.";

        FbbUtils.createSimpleAlertDialog(
                getActivity(),
                "Delete Sticker",
                message,
                false,
                "Delete",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doDeleteStickerAndUpdateContentsFile(sticker);
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ManageSingleStickerPackFragment.this.log("Cancel clicked : delete image here or do some other logic");
                    }
                }).show();
    }

    /**
     * Looks up the exported image by the sticker's item id. If none is found, the sticker's WebP
     * file is deleted directly and the pack is synced. Otherwise the image is deleted
     * asynchronously and the pack is synced on success. On a delete error only a log line is
     * written, so the grid keeps the sticker.
     */
    public void doDeleteStickerAndUpdateContentsFile(final Sticker sticker) {
        ExportedEditorImagesManager exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getActivity());
        ExportedEditorImage exportedEditorImage = exportedEditorImagesManager.getExportedEditorImageFromId(sticker.getItemId());

        if (exportedEditorImage == null) {
            //for some reason exported editor image could not be found
            //this means the image webp file exists even though it is not listed in the managed list
            sticker.getWebpImageFile().delete();
            // Passes true, so an ad may be offered after a delete.
            updateStickerManagerContentsAndReload(true);
        } else {
            exportedEditorImagesManager.deleteSingleExportedEditorImageAsync(exportedEditorImage, new ExportedEditorImagesManager.DeleteSingleExportedEditorImageListener() {
                @Override
                public void onExportedEditorImageDeleteSuccessful() {
                    ManageSingleStickerPackFragment.this.log("onExportedEditorImageDeleteSuccessful : " + sticker.getWebpImageFile().getAbsolutePath());
                    updateStickerManagerContentsAndReload(true);
                }

                @Override
                public void onExportedEditorImageDeleteError() {
                    ManageSingleStickerPackFragment.this.log("onExportedEditorImageDeleteError : ");
                }
            });
        }
    }

    /**
     * Sets the publisher on the in-memory pack before writing the contents JSON. The text view
     * changes only when the write succeeds, and the pack object keeps the new value even when
     * false is returned.
     */
    public boolean updateStickerPackPublisherName(String newPublisherName) {
        selectedStickerPack.setPublisher(newPublisherName);

        boolean success;
        try {
            parentListener.getStickerPacksManager().updateContentsJsonFileWithNewPublisherNameOfStickerPack(selectedStickerPack);
            tvStickerPackPublisherName.setText(newPublisherName);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Same order as the publisher update. The pack's name is set first, and the text view changes
     * only after the JSON write succeeds.
     */
    public boolean updateStickerPackDisplayName(String newDisplayName) {
        selectedStickerPack.setName(newDisplayName);

        boolean success;
        try {
            parentListener.getStickerPacksManager().updateContentsJsonFileWithNewDisplayNameOfStickerPack(selectedStickerPack);
            tvStickerPackDisplayName.setText(newDisplayName);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Writes the pack and rebuilds the grid from the manager, with an ad allowed afterwards.
     */
    public void handleNewStickerCopiedToStickerPack(Sticker newSticker) {
        updateStickerManagerContentsAndReload(true);
    }

    // ---------------------------------------------- Private Utilities Functions ---------------------------------
    private static void doSendAsStickerInWhatsAppDialog(final Activity activity) {

        // Text for the send-as-sticker dialog. The dialog also shows an illustration below, and
        // its Open WhatsApp button asks FbbUtils to open the app while Cancel does nothing.
        final String message = "Inside your WhatsApp chat, click on this icon to see all stickers. " +
                "This feature is now available for latest WhatsApp version only." +
                "\n\nMake sure to click 'Add To WhatsApp' button one time before sending\n";

        AlertDialog.Builder simpleAlertDialog = FbbUtils.createSimpleAlertDialog(
                activity,
                "Send As Sticker",
                message,
                true,
                "Open WhatsApp",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FbbUtils.openWhatsAppApplication(activity);
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        // The image view is set as the dialog's custom view before the dialog is shown.
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.img_whats_app_sticker_area);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        simpleAlertDialog.setView(imageView);
        simpleAlertDialog.show();

    }

    // ---------------------------------------------- Private Utilities Functions ---------------------------------
    private void updateStickerManagerContentsAndReload(boolean allowAdmob) {
        // Writes the contents JSON for the current pack first, then fetches the pack again and
        // rebuilds the grid, so the fetch happens after the write. If any step throws, the stack
        // trace is printed and the later steps are skipped. For example, a failed write leaves the
        // grid as it was and offers no ad.
        try {
            parentListener.getStickerPacksManager().updateContentsJsonFileBasedOnCurrentData(selectedStickerPack);
            reloadCurrentViewsDueToStickerPackUpdate();
            if (allowAdmob) {
                parentListener.showAdmobAdsIfNecessary();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
