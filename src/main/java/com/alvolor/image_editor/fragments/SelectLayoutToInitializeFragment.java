/*
 * Builds a screen where the user picks either an editor layout preset from a horizontal row or an
 * instant template from downloaded template categories, and reports the choice to the listener
 * passed to newInstance. onCreateView inflates the root view, then initialize fills the preset row
 * from an adapter whose category comes from the container's tag, and prepares the instant-template
 * area. The instant-template rows are rebuilt by reloadInstantTemplatesIfNecessary only while the
 * static flag reloadInstantTemplatesOnShow is true. initInstantTemplatesArea sets that flag and
 * schedules the first build 200 ms later on a Handler. Template thumbnails load asynchronously,
 * and each image view is sized when its bitmap arrives.
 */
package com.alvolor.image_editor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Orientation;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.TemplatesManager;
import com.alvolor.image_editor.editor.EditorLayoutPreset;
import com.alvolor.image_editor.models.Template;
import com.alvolor.image_editor.models.TemplateCategory;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectLayoutToInitializeFragment extends FbbFragment
{
    /**
     * Set only by newInstance, and read by the click handlers of both the preset row and the
     * template thumbnails.
     */
    SelectLayoutToInitializeFragmentListener parentListener;
    LinearLayout llInstantTemplateCategories;
    ArrayList<TemplateCategory> instantTemplateCategoriesToShow;
    /**
     * Static, so one value is shared by every instance of this fragment. Setting it true makes the
     * next reloadInstantTemplatesIfNecessary call rebuild the template rows, and that call sets it
     * back to false.
     */
    public static boolean reloadInstantTemplatesOnShow = false;

    public interface SelectLayoutToInitializeFragmentListener
    {
        public void onLayoutToUseSelected(EditorLayoutPreset layoutPreset);

        public void onInstantTemplateItemSelected(Template template);
    }

    public SelectLayoutToInitializeFragment()
    {
        super();
    }

    /**
     * The listener is kept in a plain field, not in the fragment's arguments bundle.
     */
    public static SelectLayoutToInitializeFragment newInstance(SelectLayoutToInitializeFragmentListener listener)
    {
        SelectLayoutToInitializeFragment fragment = new SelectLayoutToInitializeFragment();
        fragment.parentListener = listener;
        return  fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view must be inflated before initialize runs, because initialize looks up its
        // children through rootView.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_select_layout_to_initialize, container, false);
        return rootView;
    }

    @Override
    protected void initialize()
    {
        initializeVariables();
        // The tag on this container names the preset category that the adapter asks
        // EditorLayoutPreset.getItemsForCategory for.
        initializeLayoutTypesGridView((LinearLayout)rootView.findViewById(R.id.llEditorLayoutPresetCategory_Basic));
        initInstantTemplatesArea();
    }

    @Override
    protected void initializeVariables()
    {

    }


    private void initializeLayoutTypesGridView(LinearLayout categoryView)
    {
        // Expects the category view's second child to be a HorizontalScrollView whose first child
        // is the LinearLayout that holds the preset views. A different layout structure makes
        // these casts fail.
        LinearLayout llLayoutTypes = (LinearLayout)((HorizontalScrollView)categoryView.getChildAt(1)).getChildAt(0);

        final EditorLayoutTypeAdapter editorLayoutTypeAdapter = new EditorLayoutTypeAdapter(getActivity(),
                categoryView.getTag().toString());

        int margin = FbbUtils.convertDpToPixels(getActivity(), 5.0F);
        for(int i = 0; i < editorLayoutTypeAdapter.getCount(); i++)
        {
            log("For index : " + i + " || " + editorLayoutTypeAdapter.getItem(i));
            // The adapter is used directly instead of through an AdapterView, so every preset view
            // is created up front and added once.
            View viewToAdd = editorLayoutTypeAdapter.getView(i, null, null);
            llLayoutTypes.addView(viewToAdd);

            // addView has already run, so the LinearLayout has given the view
            // LinearLayout.LayoutParams if it had none. The margin is changed on that live object
            // before the first layout pass.
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) viewToAdd.getLayoutParams();
            if(linearParams!=null) linearParams.leftMargin = margin;
            // The index is copied into a final local so the anonymous click listener can capture
            // it.
            final int finalIndex = i;
            viewToAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    EditorLayoutPreset editorLayoutPreset =  (EditorLayoutPreset)editorLayoutTypeAdapter.getItem(finalIndex);
                    parentListener.onLayoutToUseSelected(editorLayoutPreset);
                }
            });
        }

    }

    private void initializeLayoutTypesGridView_Old(LinearLayout categoryView)
    {
        GridView gvLayoutTypes = (GridView)categoryView.getChildAt(1);
        EditorLayoutTypeAdapter editorLayoutTypeAdapter = new EditorLayoutTypeAdapter(getActivity(),
                categoryView.getTag().toString());
        gvLayoutTypes.setNumColumns(editorLayoutTypeAdapter.getCount());
        gvLayoutTypes.setAdapter(editorLayoutTypeAdapter);
        gvLayoutTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(parentListener!=null)
                {
                    EditorLayoutPreset editorLayoutPreset = (EditorLayoutPreset)parent.getItemAtPosition(position);
                    parentListener.onLayoutToUseSelected(editorLayoutPreset);
                }
            }
        });

    }

    /**
     * Returns true whenever the flag was set and the activity is still running, even if the
     * rebuild threw. The flag is cleared before the work starts, so a failed rebuild is not
     * retried until the flag is set again.
     */
    public boolean reloadInstantTemplatesIfNecessary()
    {
        boolean reloaded = false;
        if(reloadInstantTemplatesOnShow && !isActivityFinished())
        {
            reloadInstantTemplatesOnShow = false;
            try
            {
                // The old rows and the shown-category list are both cleared first, so a repeated
                // reload does not duplicate entries.
                llInstantTemplateCategories.removeAllViews();
                int topMargin = FbbUtils.convertDpToPixels(getActivity(), 4.0F);
                ArrayList<TemplateCategory> instantTemplateCategoriesNew = TemplatesManager.getInstance(getActivity()).getInstantTemplateCategories();
                instantTemplateCategoriesToShow.clear();
                for(TemplateCategory templateCategory : instantTemplateCategoriesNew)
                {
                    // Only downloaded categories are shown. Each one added to
                    // instantTemplateCategoriesToShow gets a row at the same index in
                    // llInstantTemplateCategories.
                    if(templateCategory.isDownloaded())
                    {
                        instantTemplateCategoriesToShow.add(templateCategory);
                        View viewToAdd = inflateInstantTemplateCategoryView(templateCategory);
                        llInstantTemplateCategories.addView(viewToAdd);
                        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) viewToAdd.getLayoutParams();
                        if(linearParams!=null) linearParams.topMargin = topMargin;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            reloaded = true;
        }
        return reloaded;
    }

    /**
     * Builds one category row: the category's display name, then a horizontal list with one image
     * view per template. Each image view is tagged with its template and, when clicked, forwards
     * that template to the listener.
     */
    public View inflateInstantTemplateCategoryView(TemplateCategory templateCategory)
    {
        // Inflated with no parent, so the row's layout params are assigned when the caller adds it
        // to llInstantTemplateCategories.
        View viewToReturn =  getLayoutInflater().inflate(R.layout.item_instant_template_category,
                null, false);

        TextView tvInstantTemplateCategoryDisplayName = (TextView)viewToReturn.findViewById(R.id.tvInstantTemplateCategoryDisplayName);
        tvInstantTemplateCategoryDisplayName.setText(templateCategory.getDisplayName());

        // Every thumbnail gets the same 140 dp height, and the 5 dp value serves as both padding
        // and left margin. The width is chosen only once the bitmap is known.
        int heightOfImageView = FbbUtils.convertDpToPixels(getActivity(), 140.0F);
        int leftMargin = FbbUtils.convertDpToPixels(getActivity(), 5.0F);
        LinearLayout llInstantTemplateCategoryTemplateItems = (LinearLayout) viewToReturn.findViewById(R.id.llInstantTemplateCategoryTemplateItems);
        for(Template template : templateCategory.getTemplates())
        {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundResource(R.drawable.bg_card_material_normal);
            imageView.setPadding(leftMargin, leftMargin, leftMargin, leftMargin);
            // The callback reads the image view's LinearLayout params, which exist only after the
            // addView below. Any exception inside the callback is printed, and the view keeps its
            // default size.
            template.getThumbnailAsync(getActivity(), FileIconLoader.THUMBNAIL_SIZE.LOW, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bmp)
                {
                    // Views are not touched once the activity has finished, because the bitmap can
                    // arrive after the screen is gone.
                    if(!isActivityFinished())
                    {
                        try
                        {
                            imageView.setImageBitmap(bmp);
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                            // Portrait bitmaps get a 90 dp width and every other orientation gets
                            // 140 dp, matching the widths used for layout presets.
                            if(Orientation.from(Size.from(bmp))==Orientation.PORTRAIT)
                            {
                                linearParams.width = FbbUtils.convertDpToPixels(getActivity(), 90.0F);
                            }
                            else
                            {
                                linearParams.width = FbbUtils.convertDpToPixels(getActivity(), 140.0F);
                            }

                            linearParams.height = heightOfImageView;

                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFileIconLoadingError()
                {

                }
            });
            llInstantTemplateCategoryTemplateItems.addView(imageView);
            // The template is stored in the tag, and the click handler reads it back from there
            // instead of capturing the loop variable.
            imageView.setTag(template);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if(linearParams!=null) linearParams.leftMargin = leftMargin;
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(imageView.getTag()!=null)
                    {
                        parentListener.onInstantTemplateItemSelected((Template)imageView.getTag());
                    }
                }
            });
        }

        return viewToReturn;
    }

    /**
     * Must run after rootView exists. Setting the flag here makes the delayed call below perform
     * the first build.
     */
    private void initInstantTemplatesArea()
    {
        llInstantTemplateCategories = (LinearLayout)rootView.findViewById(R.id.llInstantTemplateCategories);
        instantTemplateCategoriesToShow = new ArrayList<TemplateCategory>();
        SelectLayoutToInitializeFragment.reloadInstantTemplatesOnShow = true;

        // A Handler created this way posts to the current thread's looper, which is the main
        // thread when this runs from onCreateView, so the rebuild happens on the UI thread about
        // 200 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadInstantTemplatesIfNecessary();
            }
        }, 200);
    }


    /**
     * Lists the presets of one category. Views are cached by preset name, so each preset's view is
     * inflated once and returned again on later getView calls, and convertView is ignored.
     */
    static class EditorLayoutTypeAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;
        Context context;

        List<EditorLayoutPreset> items;
        HashMap<String, View> viewsCache;

        public EditorLayoutTypeAdapter(Context context, String category)
        {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<String, View>();
            items = new ArrayList<EditorLayoutPreset>();
            // The category's presets are copied into the adapter's own list at construction, so
            // later clicks index into that fixed list.
            items.addAll(EditorLayoutPreset.getItemsForCategory(category));
        }


        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every item reports id 0.
            return 0;
        }

        /**
         * Adds 90 dp for each portrait preset and 140 dp for each other preset, then converts the
         * total once. For example, two portrait presets and one landscape preset give 90+90+140 =
         * 320 dp.
         */
        public int getExpectedWidth()
        {
            int width = 0;
            for (EditorLayoutPreset item : items)
            {
                if(item.getOrientation()==Orientation.PORTRAIT)
                {
                    width += 90;
                }
                else
                {
                    width += 140;
                }
            }
            return FbbUtils.convertDpToPixels(context, width);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View viewToReturn;
            EditorLayoutPreset editorLayoutPreset = (EditorLayoutPreset)getItem(position);
            if(!viewsCache.containsKey(editorLayoutPreset.name()))
            {
                viewToReturn = layoutInflater.inflate(R.layout.item_editor_layout_type, null, false);

                ImageView imageView = (ImageView)viewToReturn.findViewById(R.id.imageView);
                imageView.setImageBitmap(editorLayoutPreset.getPreviewImage(context));

                // The cast assumes the ImageView's parent in item_editor_layout_type is a
                // LinearLayout.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                if(editorLayoutPreset.getOrientation()==Orientation.PORTRAIT)
                {
                    linearParams.width = FbbUtils.convertDpToPixels(context, 90.0F);

                }
                else
                {
                    linearParams.width = FbbUtils.convertDpToPixels(context, 140.0F);
                }
                // The modified params are set back on the view so the new width takes effect.
                imageView.setLayoutParams(linearParams);

                TextView tvLayoutDisplayName = (TextView)viewToReturn.findViewById(R.id.tvLayoutDisplayName);
                tvLayoutDisplayName.setText(editorLayoutPreset.toString());

                viewsCache.put(editorLayoutPreset.name(), viewToReturn);
            }
            else
            {
                viewToReturn = viewsCache.get(editorLayoutPreset.name());
            }

            return viewToReturn;
        }
    }
}
