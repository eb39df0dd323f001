/*
 * A token-entry field on TokenCompleteTextView that holds mixed filter tokens: people, categories
 * and plain keyword strings. Each token is drawn as a chip whose layout depends on the token's
 * runtime type and whose label is the token's toString text; typed text is not turned into a token
 * by defaultObject.
 */
package com.alvolor.image_editor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.models.TaggedImageCategory;
import com.alvolor.image_editor.models.TaggedImagePerson;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class TaggedImageFilterCompletionView extends TokenCompleteTextView<Object>
{
    //region Constructor(s)
    public TaggedImageFilterCompletionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    //endregion


    //region Overridden methods
    @Override
    protected View getViewForObject(Object obj)
    {
        // Inflation uses the parent for layout params only; the library attaches the chip.
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewToReturn = null;

        // Layout is chosen by runtime type: TaggedImagePerson, then TaggedImageCategory, then
        // String for a free keyword.
        if(obj instanceof TaggedImagePerson)
        {
            viewToReturn = l.inflate(R.layout.view_tagged_image_filter_item_person, (ViewGroup) getParent(), false);
        }
        else if(obj instanceof TaggedImageCategory)
        {
            viewToReturn = l.inflate(R.layout.view_tagged_image_filter_item_category, (ViewGroup) getParent(), false);
        }
        else if(obj instanceof String)
        {
            viewToReturn = l.inflate(R.layout.view_tagged_image_filter_item_keyword, (ViewGroup) getParent(), false);
        }

        // The token object is stored on the chip so it can be recovered from the view.
        viewToReturn.setTag(obj);

        TextView tvDisplayName = (TextView) viewToReturn.findViewById(R.id.tvDisplayName);
        // Every one of the three layouts must contain a tvDisplayName TextView; the label is the
        // object's toString, so a keyword String shows as itself.
        tvDisplayName.setText(obj.toString());

        return viewToReturn;
    }

    @Override
    protected Object defaultObject(String text)
    {
        // Returning null means free text is not wrapped in a token object here.
        return null;
    }
    //endregion


    //region Public methods
    public static void log(String data)
    {
        // Static logger tagged with this view's name.
        FbbUtils.log("TaggedImageFilterCompletionView", data);
    }
    //endregion


    //region Interface
    public interface OnTagClickListener
    {
        public void onCloseButtonClicked(Object objectClicked);
    }
    //endregion
}
