/*
 * Lists the downloaded fonts for one language in a grid, drawing each cell's preview text in that
 * font. Tapping a cell reports the font to the parent listener. A cell's delete button removes the
 * font through the fonts manager and reloads the list from it. The "get more fonts" row forwards
 * clicks to the parent only when a connection exists at creation time; otherwise it is hidden.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.utils.CustomFont;
import com.alvolor.image_editor.utils.CustomFontLanguage;
import com.alvolor.image_editor.utils.CustomFontsManager;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectDownloadedFontFragment extends FbbFragment {

	public static interface SelectDownloadedFontFragmentListener {
		void onDownloadedFontSelected(CustomFont customFont);
		void onGetMoreFontsClicked();
	}
	
	SelectDownloadedFontFragmentListener parentListener;
	
	CustomFontLanguage customFontLanguage;
	/**
	 * Preview strings: the Unicode one is used for fonts that support Unicode, the ASCII one for
	 * the others.
	 */
	String displayTextInUnicode, displayTextInAscii;
	
	public static SelectDownloadedFontFragment newInstance(CustomFontLanguage customFontLanguage, String displayTextInUnicode, String displayTextInAscii, SelectDownloadedFontFragmentListener parentListener) {
		SelectDownloadedFontFragment fragment = new SelectDownloadedFontFragment();
		fragment.parentListener = parentListener;
		
		fragment.customFontLanguage = customFontLanguage;
		fragment.displayTextInUnicode = displayTextInUnicode;
		fragment.displayTextInAscii = displayTextInAscii;
		
		return fragment;
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}
	
	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_downloaded_font, container, false);
        return rootView;
	}
	
	@Override
	protected void initialize() {
		initializeVariables();
		initializeButtons();
	}

	@Override
	protected void initializeVariables() {
		initializeFontsGridView();
	}
	
	
	@Override
	protected void initializeButtons() {
		// Connectivity is checked once, when the view is created; a later change does not show or
		// hide the row.
		if (BasicNetworkType.isConnectedToInternet(getActivity())) {
			
			rootView.findViewById(R.id.llGetMoreFonts).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentListener.onGetMoreFontsClicked();
				}
			});
		} else {
			rootView.findViewById(R.id.llGetMoreFonts).setVisibility(View.GONE);
		}
		
	}
	
	GridView gvFonts;
	CustomFontFamiliesAdapter customFontFamiliesAdapter;
	private void initializeFontsGridView() {
		gvFonts = (GridView) rootView.findViewById(R.id.gvDownloadedFonts);
		// This long-click listener serves as the delete callback: it expects the clicked cell's
		// tag to hold the font, which the delete button sets before calling it.
		customFontFamiliesAdapter = new CustomFontFamiliesAdapter(getActivity(), displayTextInUnicode, displayTextInAscii, customFontLanguage, new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				onDeleteCustomFontClicked((CustomFont) v.getTag());
				return true;
			}
		});
		gvFonts.setAdapter(customFontFamiliesAdapter);
		gvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// A cast is needed because BaseAdapter.getItem returns Object; the list holds only
				// CustomFont values.
				CustomFont clickedCustomFont = (CustomFont) customFontFamiliesAdapter.getItem(position);
				parentListener.onDownloadedFontSelected(clickedCustomFont);
			}
		});
	}
	
	private void onDeleteCustomFontClicked(CustomFont customFont) {
		CustomFontsManager customFontsManager = CustomFontsManager.getSharedInstance(getActivity(), customFontLanguage);
		
		log("font deleting : " + customFont);
		
		// The list is reloaded and the toast shown only when the manager reports that the font was
		// removed.
		if (customFontsManager.removeDownloadedCustomFont(customFont)) {
			customFontFamiliesAdapter.reloadCustomFonts(true);
			FbbUtils.showShortToast(getActivity(), "Font Deleted ");
		}
	}
	
	public void reloadGridView() {
		// Safe to call before the view exists; the adapter is null until onCreateView runs.
		if (customFontFamiliesAdapter != null) {
			customFontFamiliesAdapter.reloadCustomFonts(true);
		}
	}
	
	static class CustomFontFamiliesAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		
		Context context;
		ArrayList<CustomFont> customFonts;
		HashMap<String, View> viewsCache;
		String displayTextInUnicode, displayTextInAscii;
		CustomFontLanguage customFontLanguage;
		View.OnLongClickListener onDeleteButtonClickedListener;
		
		public CustomFontFamiliesAdapter(Context context, String displayTextInUnicode, String displayTextInAscii, CustomFontLanguage customFontLanguage, View.OnLongClickListener onDeleteButtonClickedListener) {
			this.context = context;
			this.displayTextInUnicode = displayTextInUnicode;
			this.displayTextInAscii = displayTextInAscii;
			this.customFontLanguage = customFontLanguage;
			this.onDeleteButtonClickedListener = onDeleteButtonClickedListener;
			
			layoutInflater = LayoutInflater.from(context);
			viewsCache = new HashMap<String, View>();
			customFonts = new ArrayList<>();
			// No notification here, since nothing observes the adapter while it is still being
			// constructed.
			reloadCustomFonts(false);
		}
		
		/**
		 * Clears and refills the same list from the manager. The view cache is kept, so fonts
		 * still listed keep their existing cells.
		 */
		public void reloadCustomFonts(boolean notifyDataSetChanged) {
			customFonts.clear();
			customFonts.addAll(CustomFontsManager.getSharedInstance(context, customFontLanguage).getDownloadedCustomFonts());
			if (notifyDataSetChanged) {
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return customFonts.size();
		}
		
		@Override
		public Object getItem(int position) {
			return customFonts.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewToReturn = null;
			
			final CustomFont customFont = customFonts.get(position);
			
			// The cache is keyed by font id and convertView is ignored, so each font's cell is
			// built once and reused.
			if (!viewsCache.containsKey(customFont.getId())) {
				viewToReturn = layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
				
				TextView tvDisplayText = (TextView) viewToReturn.findViewById(R.id.tvDisplayText);
				TextView tvFontFamilyName = (TextView) viewToReturn.findViewById(R.id.tvFontFamilyName);
				
				tvFontFamilyName.setText(customFont.getFontFamily());
				// The Unicode logo is toggled only for Hindi; for other languages it keeps its
				// layout default.
				if (customFontLanguage == CustomFontLanguage.HINDI) {
					
					if (customFont.isUnicodeSupported()) {
						viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.VISIBLE);
					} else {
						viewToReturn.findViewById(R.id.imgUnicodeLogo).setVisibility(View.GONE);
					}
				}
				if (customFont.isUnicodeSupported()) {
					FbbUtils.log("Setting u value for " + customFont.getFontFamily() + " - (" + displayTextInUnicode +")");
					if (customFont.isUpperCaseOnly()) {
						// Fonts with upper case only show the Unicode preview upper-cased in an
						// English locale, so "abc" becomes "ABC".
						tvDisplayText.setText(displayTextInUnicode.toUpperCase(FbbUtils.getEnglishLocale()));
					} else {
						tvDisplayText.setText(displayTextInUnicode);
					}
				} else {
					FbbUtils.log("Setting a value for " + customFont.getFontFamily() + " - (" + displayTextInAscii + ")");
					tvDisplayText.setText(displayTextInAscii);
				}
				tvDisplayText.setTypeface(customFont.getTypeface(context));
				
				viewsCache.put(customFont.getId(), viewToReturn);
				
				// Only downloaded fonts get a visible delete button.
				if (customFont.isDownloaded()) {
					final View view = viewToReturn;
					viewToReturn.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.VISIBLE);
					viewToReturn.findViewById(R.id.imgDeleteDownloadedFontButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag is set at click time so the shared callback can read which
							// font this cell shows.
							view.setTag(customFont);
							onDeleteButtonClickedListener.onLongClick(view);
						}
					});
				} else {
					viewToReturn.findViewById(R.id.imgDeleteDownloadedFontButton).setVisibility(View.GONE);
				}
			} else {
				viewToReturn = viewsCache.get(customFont.getId());
			}

			return viewToReturn;
		}
	}

}
