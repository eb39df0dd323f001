/*
 * Token input view whose chips are built per object type. Categories and plain strings each
 * inflate their own layout. The object's toString is shown in the chip's display-name text view,
 * and the object itself is stored as the view's tag. defaultObject returns null for any completion
 * text.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.TrendingWorkCategory;
import com.tokenautocomplete.TokenCompleteTextView;

public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object> {


    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object obj) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only TrendingWorkCategory and String get a layout. viewToReturn stays null for any other
        // type, so setTag below requires one of these two.
        View viewToReturn = null;
        if (obj instanceof TrendingWorkCategory) {
            // Passing the parent with attachToRoot false lets layout params resolve without
            // attaching the chip here.
            viewToReturn = l.inflate(R.layout.view_tagged_image_filter_item_category, (ViewGroup) getParent(), false);
        } else if (obj instanceof String) {
            viewToReturn = l.inflate(R.layout.view_tagged_image_filter_item_keyword, (ViewGroup) getParent(), false);
        }

        viewToReturn.setTag(obj);
        ((TextView) viewToReturn.findViewById(R.id.tvDisplayName)).setText(obj.toString());

        return viewToReturn;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return null;
    }

    public static void log(String data) {
        FbbUtils.log(TaggedImageFilterCompletionView.class.getSimpleName(), data);
    }

    public interface OnTagClickListener {
        void onCloseButtonClicked(Object obj);
    }
}
