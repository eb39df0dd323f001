/*
 * A token-entry field for Hashtag objects built on the TokenCompleteTextView library: each hashtag
 * token is drawn as an inflated chip that shows the hashtag's toString text. Typed text is never
 * turned into a token by defaultObject, so tokens come only from objects handed to the view.
 */
package com.alvolor.image_editor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class HashtagCompletionView extends TokenCompleteTextView<Hashtag>
{
    //region Variables
    boolean allowCreateHashtags = false;
    //endregion


    //region Constructor(s)
    public HashtagCompletionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    //endregion


    //region Overridden methods
    @Override
    protected View getViewForObject(Hashtag hashtag)
    {
        // Inflates against the parent so layout params resolve, but without attaching, because the
        // library places the chip itself.
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewToReturn = l.inflate(R.layout.view_hashtag_filter_item, (ViewGroup) getParent(), false);

        // Keeps the Hashtag on the chip so code holding only the view can find its token.
        viewToReturn.setTag(hashtag);

        TextView tvDisplayName = (TextView) viewToReturn.findViewById(R.id.tvDisplayName);
        tvDisplayName.setText(hashtag.toString());

        return viewToReturn;
    }

    @Override
    protected Hashtag defaultObject(String text)
    {
        // No Hashtag is built from raw typed text.
        return null;
    }
    //endregion


    //region Public methods
    public void setAllowCreateHashtags(boolean allowCreateHashtags)
    {
    }

    /**
     * Static so it can be used without a view instance; tags messages with this view's name.
     */
    public static void log(String data)
    {
        FbbUtils.log("HashtagCompletionView", data);
    }
    //endregion


    //region Interface
    public interface OnTagClickListener
    {
        public void onCloseButtonClicked(Object objectClicked);
    }
    //endregion
}
