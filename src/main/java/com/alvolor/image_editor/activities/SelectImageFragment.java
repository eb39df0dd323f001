/*
 * A full-screen dialog lets the user pick an image from tabbed lists, confirm it in a zoomable
 * preview, and return its absolute path to the listener given at creation. The listener decides
 * whether the pager shows one tab (webp files from the WhatsApp sticker folders) or four tabs
 * (recent, camera, WhatsApp folders, other folders). Child list fragments report a pick through
 * onImageSelected. That stores selectedFile and reveals the confirm panel. Confirming hands back
 * the path and dismisses. Back or a tap on the panel clears selectedFile and hides the panel
 * again.
 */
package com.alvolor.image_editor.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.image_editor.fragments.ListImageFoldersFragment;
import com.alvolor.image_editor.fragments.ListImagesFromDiskByDateFragment;
import com.alvolor.image_editor.fragments.ListRecentImagesFragment;
import com.alvolor.image_editor.interfaces.OnImageSelectedListener;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectImageFragment extends FbbDialogFragment implements OnImageSelectedListener {

	public final static String SELECTED_IMAGE_PATH = "SELECTED_IMAGE_PATH";
	/**
	 * Cache tag whose loaded icons are dropped in onDestroy.
	 */
	public static final String IMAGE_CACHE_TAG = "SelectImageActivity_IMAGE_CACHE_TAG";
	
	/**
	 * showStickersTabOnly is asked separately by getCount, getItem and getPageTitle, so it must
	 * give the same answer for the fragment's whole life. onImageSelected receives an absolute
	 * path; onImageCancelled fires when back leaves without a pick.
	 */
	public interface SelectImageFragmentListener {
		boolean showStickersTabOnly();
		void onImageSelected(String path);
		void onImageCancelled();
	}
	
	/**
	 * Set only by newInstance; the adapter and the result and cancel paths all read it.
	 */
	SelectImageFragmentListener parentListener;
	
	public static SelectImageFragment newInstance(SelectImageFragmentListener listener) {
		SelectImageFragment f = new SelectImageFragment();
		f.parentListener = listener;
		return f;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Routes the hardware back key through handleBackPressed, the same path as the on-screen
		// back button, instead of dismissing at once.
		Dialog dialog = new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				handleBackPressed();
			}
		};
		// A window feature must be requested before content is added, so it is done here on the
		// new dialog; the transparent background lets the layout draw its own.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    return dialog;
	}

	@Override
	public void onStart()
	{
	   super.onStart();
	   Dialog dialog = getDialog();
	   
	   
	   // getDialog() is null when the fragment is shown embedded rather than as a dialog.
	   // Otherwise the window is stretched to full screen now that it exists.
	   if (dialog != null)
	   {
	      int width = ViewGroup.LayoutParams.MATCH_PARENT;
	      int height = ViewGroup.LayoutParams.MATCH_PARENT;
	      dialog.getWindow().setLayout(width, height);
	   }
	}
	
	
	int selectedImageLayerId = -1;

	private View imgBackButton;

	private int selectedPageIndex = 0;


	/**
	 * Returns true only on API 23 or later and only when at least one of the two sticker
	 * directories is non-null and exists. For example, on API 22 it returns false even if both
	 * folders are present.
	 */
	public static boolean isSelectWhatsAppStickerSupported(Context ctx) {
		boolean isSupported = false;

		File[] whatsAppFoldersToCheck = new File[] {
				FbbFileSystem.getWhatsAppStickersDirectory(ctx)
				,FbbFileSystem.getWhatsAppBusinessStickersDirectory(ctx)
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//foreach folder check if file exists
			for (File folder :
					whatsAppFoldersToCheck) {
				if (folder != null && folder.exists()) {
					isSupported = true;
					break;
				}

			}
		}
		return isSupported;
	}


	private TabLayout mTabLayout;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}
	
	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_select_image, container, false);
		return rootView;
	}
	
	@Override
	protected void initialize() {
		initializeVariables();
	}
	
	@Override
	protected void initializeVariables() {
		llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
		// The confirm panel stays hidden until a file is picked.
		llConfirmImageContainer.setVisibility(View.GONE);
		mTabLayout = (TabLayout) rootView.findViewById(R.id.tlMain);
		imgBackButton = rootView.findViewById(R.id.imgBackButton);

		// Create the adapter that will return a fragment for each section.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Setting the limit to the page count (1 or 4) keeps every page alive, so switching tabs
		// does not rebuild the lists.
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
		    TabLayout.Tab tab = mTabLayout.newTab();
		    tab.setText(mSectionsPagerAdapter.getPageTitle(i));
		}

		// Fills the tab strip from the adapter's getPageTitle values and links tab clicks to
		// pages.
		mTabLayout.setupWithViewPager(mViewPager);
		mViewPager.setCurrentItem(0);

		imgBackButton.setClickable(true);
		imgBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the attacher's hold on the preview image view; it is created lazily, so it may
		// still be null here.
		if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
		}

		FileIconLoader.destroyCacheForTag(IMAGE_CACHE_TAG);
	}

	@Override
	public void onPause() {
		super.onPause();

		log("On Pause Called : "  + selectedFile);

	}

	@Override
	public void onResume() {
		super.onResume();

		log("On Resume Called : "  + selectedFile);

	}

	
	/**
	 * Non-null exactly while a pick is shown in the confirm panel. It blocks a second pick, steers
	 * back handling and lets late loader callbacks know they are stale.
	 */
	File selectedFile;

	/**
	 * Builds each tab's fragment on demand and keeps it in a public field, so handleBackPressed
	 * can reach the folder tabs.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public Fragment recentImagesFragment = null;
		public Fragment cameraFragment = null;
		public Fragment whatsAppImagesFragment = null;
		public Fragment allFolderImagesFragment = null;
		public Fragment allWebPImagesFragment = null;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		boolean enableWebPTab = false;


		@Override
		public Fragment getItem(int position) {

			// Position 0 passes 1 and position 1 passes 2 as the first argument to
			// ListRecentImagesFragment.
			int newPosition = position + 1;
			// In stickers-only mode getCount is 1, so only position 0 arrives. That page lists
			// webp files from the two sticker folders, either of which may be null.
			if(parentListener.showStickersTabOnly()) {

				File[] whatsAppFoldersToCheck = new File[] {

						FbbFileSystem.getWhatsAppStickersDirectory(getActivity())
						,FbbFileSystem.getWhatsAppBusinessStickersDirectory(getActivity())

				};

				allWebPImagesFragment = ListImagesFromDiskByDateFragment.newInstance(new String[]{"webp"}, whatsAppFoldersToCheck, SelectImageFragment.this);
				return allWebPImagesFragment;

			} else {

				switch (position) {

					case 0: {
						recentImagesFragment = ListRecentImagesFragment.newInstance(newPosition, SelectImageFragment.this, null);
						return recentImagesFragment;
					}
					case 1: {
						// These are SQL selection clauses on the bucket_display_name column. LIKE
						// with % matches a substring, so a bucket called "Camera Roll" lands in
						// this tab. Tab 3 excludes only Camera and WhatsApp, so a bucket named
						// DCIM appears both here and under Folders.
						String condition = "bucket_display_name like '%Camera%' OR bucket_display_name like '%DCIM%'";
						cameraFragment = ListRecentImagesFragment.newInstance(newPosition, SelectImageFragment.this, condition);
						return cameraFragment;
					}
					case 2: {
						String condition = "bucket_display_name like '%WhatsApp%'";
						whatsAppImagesFragment = ListImageFoldersFragment.newInstance(SelectImageFragment.this, false, condition);
						return whatsAppImagesFragment;
					}
					case 3: {

						String condition = "bucket_display_name not like '%Camera%' AND bucket_display_name not like '%WhatsApp%' ";
						allFolderImagesFragment = ListImageFoldersFragment.newInstance(SelectImageFragment.this, false, condition);
						return allFolderImagesFragment;
					}
					default: {
					}
				}
			}






			// Reached only for positions above 3, which getCount never yields.
			return null;
		}

		@Override
		public int getCount() {
			// Must agree with the positions getItem and getPageTitle handle.
			return parentListener.showStickersTabOnly() ? 1 : 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A fixed English locale keeps upper-casing independent of the device locale; in
			// Turkish, for example, "i" would become a dotted capital.
			Locale l = Locale.ENGLISH;


			if(parentListener.showStickersTabOnly()) {

				return getString(R.string.title_sectionImageWebP).toUpperCase(l);

			} else {
				switch (position) {
					case 0:
						return getString(R.string.title_sectionImageRecents).toUpperCase(l);
					case 1:
						return getString(R.string.title_sectionImageCamera).toUpperCase(l);
					case 2:
						return getString(R.string.title_sectionImageWhatsApp).toUpperCase(l);
					case 3:
						return getString(R.string.title_sectionImageFolders).toUpperCase(l);
				}
			}
			return null;
		}
	}

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	SectionsPagerAdapter mSectionsPagerAdapter;

	@Override
	public void onImageSelected(File file) {
		// The first pick wins. Later picks are only logged until hideOnItemSelectedWindow clears
		// selectedFile.
		if (selectedFile != null) {
			log("Item Selected two times : " + "\n" + selectedFile.getName() + " -- " + file.getName());
		} else {
			selectedFile = file;
			log("Item Selected : " + "\n" + selectedFile);
			showOnItemSelectedWindow(selectedFile);
		}
	}

	boolean isConfirmImageDialogInitialized = false;

	View llConfirmImageContainer;

	public void showOnItemSelectedWindow(File selectedFile2) {
		// The panel's views live as long as the fragment, so their listeners are wired once, on
		// the first pick.
		if (isConfirmImageDialogInitialized == false) {
			initializeConfirmImageDialog();
			isConfirmImageDialogInitialized = true;
		}

		setUpLocalZoomableImageView(selectedFile2);
		llConfirmImageContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Reached only from the confirm button, which is visible only after a pick, so selectedFile is
	 * set. The path goes to the listener before the dialog closes.
	 */
	public void returnSelectedItemToCaller() {
		log("returnSelectedItemToCaller : " + selectedFile.getAbsolutePath());
		parentListener.onImageSelected(selectedFile.getAbsolutePath());
		dismiss();
	}
	
	/**
	 * An open confirm panel is closed first. On tab 2 or 3 the folder fragment's
	 * handleOnBackPressed is asked: false keeps the dialog open, true falls through to cancelling.
	 * In stickers-only mode the current item is always 0, so the casts are not reached.
	 */
	public void handleBackPressed() {
		if (selectedFile != null) {
			hideOnItemSelectedWindow();
		} else if (mViewPager.getCurrentItem() == 2 && !((ListImageFoldersFragment)mSectionsPagerAdapter.whatsAppImagesFragment).handleOnBackPressed()) {

		} else if (mViewPager.getCurrentItem() == 3 && !((ListImageFoldersFragment)mSectionsPagerAdapter.allFolderImagesFragment).handleOnBackPressed()) {

		} else {
			parentListener.onImageCancelled();
			dismiss();
		}
	}

	View btnConfirm;
	View localPreviewPanel;

	private void initializeConfirmImageDialog() {


		btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
		localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);

		imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

		llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// A finger lift anywhere on the panel hides it.
					case MotionEvent.ACTION_UP:
						hideOnItemSelectedWindow();
						break;

					default:
						break;
				}
				// The event is not consumed, so it keeps propagating
				return false;
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnSelectedItemToCaller();
			}
		});
		
	}

	public void hideOnItemSelectedWindow() {
		// Clearing the selection also makes pending preview loads discard their result.
		selectedFile = null;
		llConfirmImageContainer.setVisibility(View.GONE);
	}

	ImageView imgLocalZoomablePreviewCustomIcon;

	PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

	private void setUpLocalZoomableImageView(File selectedFile) {

		// Blanks the previous bitmap so the old pick is not shown while the new one loads. The
		// attacher is created on the first pick and then only refreshed.
		imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);

		if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
		} else {
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
		}

		// Loads the bitmap off the main thread on the loader's preferred executor and reports back
		// through this listener.
		new FileIconLoader(getActivity(), selectedFile, new FileIconLoader.OnFileIconLoaderListener() {

			@Override
			public void onFileIconLoadingComplete(Bitmap loadedBitmap) {
				// Drops the result if the panel was hidden meanwhile or the activity has finished.
				if (SelectImageFragment.this.selectedFile == null || isActivityFinished()) {
					return;
				}
				imgLocalZoomablePreviewCustomIcon.setImageBitmap(loadedBitmap);
				imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
			}

			@Override
			public void onFileIconLoadingError() {
				if (SelectImageFragment.this.selectedFile == null || isActivityFinished()) {
					return;
				}
				// Falls back to a default icon chosen from the current selection's file extension.
				imgLocalZoomablePreviewCustomIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getActivity(), SelectImageFragment.this.selectedFile));
				imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
			}
		}, true,FileIconLoader.THUMBNAIL_SIZE.GOOD)
		.executeOnPreferredExecutor();

	}
}
