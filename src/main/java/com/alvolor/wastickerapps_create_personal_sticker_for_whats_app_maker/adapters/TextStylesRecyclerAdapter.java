/*
 * Lists text styles in a RecyclerView, each row previewing one style applied to a shared base
 * string. An error mode replaces the whole list with a single error row, and an optional ad slot
 * shifts later rows by one. getItemCount, getItemViewType and getItemAtPosition each apply the
 * same ad-slot rule, so the three must be changed together. On each bind, item holders receive
 * their style from getItemAtPosition and render it with the adapter's baseStringToStyle. Button
 * and row taps go to the listener with the style bound at that moment, and switching modes redraws
 * every row through notifyDataSetChanged.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.models.TextStyle;

import java.util.ArrayList;


public class TextStylesRecyclerAdapter extends RecyclerView.Adapter<TextStylesRecyclerAdapter.TextStyleViewHolderBase> {

    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_AD = 2;
    public static final int VIEW_TYPE_ERROR = 4;

    /**
     * When true, one extra position is reserved for an ad: at position 9 when there are more than
     * nine styles, or at position 3 when there are four to nine.
     */
    public boolean areAdsEnabled = false;
    /**
     * When true, the list is replaced by one error row. Change it through setToErrorMode and
     * setToNormalMode so that a redraw follows.
     */
    boolean isError = false;
    RecyclerView recyclerView;
    Activity parentActivity;
    private final int itemViewCacheSize;
    private LayoutInflater inflater;
    private ArrayList<TextStyle> textStyles;
    private TextStylesRecyclerAdapterListener listener;
    /**
     * Text that each row renders through its style; it starts as "Hello" and is read at bind time.
     */
    public String baseStringToStyle;

    public TextStylesRecyclerAdapter(Activity parentActivity, ArrayList<TextStyle> TextStyles, RecyclerView recyclerView, int itemViewCacheSize, TextStylesRecyclerAdapterListener listener) {
        this.textStyles = TextStyles;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        this.baseStringToStyle = "Hello";
        // -1 keeps the RecyclerView's own cache size; any other value is passed straight to
        // setItemViewCacheSize.
        if (itemViewCacheSize != -1) {
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
    }

    /**
     * Rows already on screen are not rebound here; they show the new text once rebound.
     */
    public void setBaseStringToStyle(String newStr) {
        this.baseStringToStyle = newStr;
    }

    @Override
    public TextStyleViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        TextStyleViewHolderBase viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_ITEM:
                View view = this.inflater.inflate(R.layout.item_text_style, viewGroup, false);
                viewHolder = new TextStyleViewHolder(this, view, listener);
                break;
            case VIEW_TYPE_ERROR:
                View view_for_footer = this.inflater.inflate(R.layout.item_text_style_error, viewGroup, false);
                viewHolder = new TextStyleViewHolderForError(this, view_for_footer, listener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TextStyleViewHolderBase viewHolderBase, int position) {

        // Error rows carry no data, so only item holders are bound.
        if (viewHolderBase instanceof TextStyleViewHolder) {
            TextStyle textStyle = getItemAtPosition(position);
            TextStyleViewHolder viewHolder = (TextStyleViewHolder) viewHolderBase;
            viewHolder.setTextStyle(textStyle);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_ITEM;

        // Error mode takes precedence over ads: with isError set, every position reports the error
        // type.
        if (isError) {
            viewType = VIEW_TYPE_ERROR;
        } else if (areAdsEnabled) {
            // With 12 styles the ad sits at position 9, and with 5 styles it sits at position 3;
            // with 3 or fewer styles no position is an ad.
            if (textStyles.size() > 9) {
                if ((position == 9)) {
                    viewType = VIEW_TYPE_AD;
                }
            } else if (textStyles.size() > 3) {
                if ((position == 3)) {
                    viewType = VIEW_TYPE_AD;
                }
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;

        // Error mode always shows exactly one row, whatever the list size.
        if (isError) {
            //returning error view item
            itemCount = 1;
        } else {
            itemCount = textStyles.size();
            if (areAdsEnabled) {
                // Example: with ads on, 12 styles give 13 rows and 5 styles give 6, while 3 styles
                // stay at 3 because no ad slot is inserted.
                if (itemCount > 0) {
                    if (textStyles.size() > 9) {
                        itemCount = itemCount + 1;  //VIEW for AD => inserted at position 9
                    } else if (textStyles.size() > 3) {
                        itemCount = itemCount + 1;  //VIEW for AD => inserted at position 3
                    }

                }
            }
        }
        return itemCount;
    }

    public TextStyle getItemAtPosition(int viewHolderPosition) {
        TextStyle item = null;
        // In error mode no lookup happens and the result is null.
        if (!isError) {
            // Positions after an ad view map to one less in the list.
            int realAdapterPosition = viewHolderPosition;
            int realItemCount = textStyles.size();
            if (areAdsEnabled) {
                if (realItemCount > 0) {
                    if (textStyles.size() > 9) {
                        // Trace with 12 styles: position 8 reads index 8, position 10 reads index
                        // 9, and the last position, 12, reads index 11.
                        if ((viewHolderPosition > 9)) {
                            realAdapterPosition = viewHolderPosition - 1;
                        }
                    } else if (textStyles.size() > 3) {
                        if ((viewHolderPosition > 3)) {
                            realAdapterPosition = viewHolderPosition - 1;
                        }
                    }
                }
            }

            // An index exactly equal to the list size yields null; larger indices still reach
            // List.get and throw.
            if (realAdapterPosition != textStyles.size()) {
                item = textStyles.get(realAdapterPosition);
            }
        }
        return item;
    }

    public boolean isInErrorMode() {
        return isError;
    }

    public void setToErrorMode() {
        // The guard skips a redundant redraw when already in error mode, whereas setToNormalMode
        // below redraws every time.
        if (!isError) {
            isError = true;
            notifyDataSetChanged();
        }
    }

    public void setToNormalMode() {
        isError = false;
        notifyDataSetChanged();
    }

    public static void log(String data) {
        FbbUtils.log("TextStylesRecyclerAdapter", data);
    }


    /**
     * Receives every row action. showReplaceTextInIncomingAppButton is asked by each item holder
     * at creation to choose between the replace button and the share-on-WhatsApp button.
     */
    public interface TextStylesRecyclerAdapterListener {

        void onFooterViewClicked();

        void onErrorViewClicked();

        void onTextStyleSelected(TextStyle textStyle);

        void onTextStyleShareButtonClicked(TextStyle textStyle);

        void onTextStyleCopyButtonClicked(TextStyle textStyle);

        void onTextStyleShareOnWhatsAppButtonClicked(TextStyle textStyle);

        void onTextStyleReplaceTextOnIncomingAppButtonClicked(TextStyle textStyle);

        boolean showReplaceTextInIncomingAppButton();
    }


    public static class TextStyleViewHolderForError extends TextStyleViewHolderBase {

        public TextStyleViewHolderForError(TextStylesRecyclerAdapter parentAdapter, View itemView, TextStylesRecyclerAdapterListener listener) {

            super(parentAdapter, itemView, listener);
            initialize();
        }

        protected void initialize() {
            initializeVariables();
        }

        protected void initializeVariables() {
            // The whole error row is the tap target, and tapping it only reports
            // onErrorViewClicked.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onErrorViewClicked();
                }
            });
        }
    }

    public static class TextStyleViewHolderForFooter extends TextStyleViewHolderBase {

        public TextStyleViewHolderForFooter(TextStylesRecyclerAdapter parentAdapter, View itemView, TextStylesRecyclerAdapterListener listener) {

            super(parentAdapter, itemView, listener);
            initialize();
        }

        protected void initialize() {
            initializeVariables();
        }

        protected void initializeVariables() {
            try {
                // When either listed package is installed, the row becomes fully transparent but
                // stays laid out and gets no click listener. Only otherwise is it made opaque and
                // clickable.
                if (FbbUtils.isAppInstalled(parentAdapter.parentActivity, "com.fourbigbrothers.malayalam_troll_greetings_maker_edit_movie_images_font_seasonal_photo_comments") || FbbUtils.isAppInstalled(parentAdapter.parentActivity, "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment")) {
                    itemView.setAlpha(0.0f);
                } else {
                    itemView.setAlpha(1.0f);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onFooterViewClicked();
                        }
                    });
                }

            } catch (Exception e) {
                // If a package check throws, the failure is only printed; the row keeps its
                // current alpha and gets no click listener.
                e.printStackTrace();

            }

        }
    }

    public static abstract class TextStyleViewHolderBase extends FbbViewHolder {

        TextStylesRecyclerAdapterListener listener;
        public TextStylesRecyclerAdapter parentAdapter;

        public TextStyleViewHolderBase(TextStylesRecyclerAdapter parentAdapter, View itemView, TextStylesRecyclerAdapterListener listener) {

            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;

        }
    }

    public static class TextStyleViewHolder extends TextStyleViewHolderBase {

        View tvReplaceTextOnIncomingAppButton;
        TextStyle textStyle;
        TextView tvTextStylePreview;

        public TextStyleViewHolder(TextStylesRecyclerAdapter parentAdapter, View itemView, TextStylesRecyclerAdapterListener listener) {

            super(parentAdapter, itemView, listener);
            initialize();
        }

        protected void initialize() {

            initializeVariables();

            // Every listener reads the textStyle field at click time, so after a rebind it reports
            // the newly bound style without being registered again.
            tvTextStylePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleSelected(textStyle);
                }
            });

            itemView.findViewById(R.id.imgShareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleShareButtonClicked(textStyle);

                }
            });

            itemView.findViewById(R.id.imgCopyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleCopyButtonClicked(textStyle);

                }
            });

            itemView.findViewById(R.id.imgShareOnWhatsAppButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextStyleShareOnWhatsAppButtonClicked(textStyle);
                }
            });

            tvReplaceTextOnIncomingAppButton = itemView.findViewById(R.id.tvReplaceTextOnIncomingAppButton);
            // Decided once per holder, so a recycled holder keeps the choice made at creation even
            // if the listener's answer later changes. The replace button and the WhatsApp share
            // button are never visible together.
            if (listener.showReplaceTextInIncomingAppButton()) {
                tvReplaceTextOnIncomingAppButton.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.imgShareOnWhatsAppButton).setVisibility(View.GONE);
                tvReplaceTextOnIncomingAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTextStyleReplaceTextOnIncomingAppButtonClicked(textStyle);
                    }
                });
            } else {
                tvReplaceTextOnIncomingAppButton.setVisibility(View.GONE);
                itemView.findViewById(R.id.imgShareOnWhatsAppButton).setVisibility(View.VISIBLE);

            }

        }

        /**
         * Only the preview is kept as a field; the button views are looked up in initialize.
         */
        protected void initializeVariables() {

            tvTextStylePreview = (TextView) itemView.findViewById(R.id.tvTextStylePreview);


        }

        public void setTextStyle(TextStyle textStyle) {

            // The text is reset on every bind, so a changed baseStringToStyle also reaches a
            // holder rebound with an equal style.
            this.textStyle = textStyle;
            // Expects a non-null style, because replaceChars is called on it with the adapter's
            // current base string.
            tvTextStylePreview.setText(textStyle.replaceChars(parentAdapter.baseStringToStyle));

        }
    }
}
