/*
 * Stand-in for com.michael.easydialog.EasyDialog (EasyDialog 1.4, not on Maven Central), written
 * from the app's callers: a full-screen translucent Dialog whose content, placed above or below an
 * anchor view (or a point), is the app's view inside a LinearLayout with the app's id R.id.llContent
 * and a GradientDrawable background.
 */
package com.michael.easydialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

/**
 * Unlike the library's EasyDialog, which draws a small triangle pointing at the anchor, this stub
 * shows only the rounded content box with no arrow.
 */
public class EasyDialog {

    /** The content goes above the anchor. */
    public static final int GRAVITY_TOP = 0;
    /** The content goes below the anchor. */
    public static final int GRAVITY_BOTTOM = 1;

    public interface OnEasyDialogShow {
        void onShow();
    }

    public interface OnEasyDialogDismissed {
        void onDismissed();
    }

    private final Dialog dialog;
    private final FrameLayout root;
    private final LinearLayout llContent;
    private final GradientDrawable background = new GradientDrawable();

    private View attachedView;
    private int[] location;
    private int gravity = GRAVITY_BOTTOM;
    private boolean touchOutsideDismiss = true;
    private boolean matchParent;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private int showDuration, dismissDuration;
    private float[] showAlphas, dismissAlphas;
    private OnEasyDialogShow onEasyDialogShow;
    private OnEasyDialogDismissed onEasyDialogDismissed;

    public EasyDialog(Context context) {
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        root = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                placeContent();
            }
        };
        llContent = new LinearLayout(context);
        llContent.setId(R.id.llContent);
        llContent.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so touches on the content don't reach the outside area
        llContent.setClickable(true);
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        llContent.setBackground(background);
        root.addView(llContent);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchOutsideDismiss) {
                    dismiss();
                }
            }
        });
        dialog.setContentView(root);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (showAlphas != null) {
                    ObjectAnimator.ofFloat(llContent, View.ALPHA, showAlphas).setDuration(showDuration).start();
                }
                if (onEasyDialogShow != null) {
                    onEasyDialogShow.onShow();
                }
            }
        });
        // Called after the window is gone; the app's view is still inside llContent then
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onEasyDialogDismissed != null) {
                    onEasyDialogDismissed.onDismissed();
                }
            }
        });
    }

    public EasyDialog setLayout(View view) {
        llContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public EasyDialog setLocationByAttachedView(View view) {
        attachedView = view;
        location = null;
        return this;
    }

    /** Places the content beside the screen point {x, y} instead of an anchor view. */
    public EasyDialog setLocation(int[] point) {
        location = point;
        attachedView = null;
        return this;
    }

    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setAnimationAlphaShow(int duration, float... values) {
        showDuration = duration;
        showAlphas = values;
        return this;
    }

    public EasyDialog setAnimationAlphaDismiss(int duration, float... values) {
        dismissDuration = duration;
        dismissAlphas = values;
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.touchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    public EasyDialog setMarginLeftAndRight(int left, int right) {
        marginLeft = left;
        marginRight = right;
        return this;
    }

    public EasyDialog setMarginTopAndBottom(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
        return this;
    }

    public EasyDialog setOutsideColor(int color) {
        root.setBackgroundColor(color);
        return this;
    }

    public EasyDialog setOnEasyDialogShow(OnEasyDialogShow onEasyDialogShow) {
        this.onEasyDialogShow = onEasyDialogShow;
        return this;
    }

    public EasyDialog setOnEasyDialogDismissed(OnEasyDialogDismissed onEasyDialogDismissed) {
        this.onEasyDialogDismissed = onEasyDialogDismissed;
        return this;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public EasyDialog show() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        llContent.setLayoutParams(lp);
        dialog.show();
        return this;
    }

    /** Runs the dismiss animation, if one is set, then closes the dialog. */
    public void dismiss() {
        if (dismissAlphas == null) {
            dialog.dismiss();
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(llContent, View.ALPHA, dismissAlphas).setDuration(dismissDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dialog.dismiss();
            }
        });
        animator.start();
    }

    /** Centres the content horizontally on the anchor and puts it above or below it, inside the screen. */
    private void placeContent() {
        int left, top, right, bottom;
        if (attachedView != null) {
            int[] pos = new int[2];
            attachedView.getLocationOnScreen(pos);
            left = pos[0];
            top = pos[1];
            right = left + attachedView.getWidth();
            bottom = top + attachedView.getHeight();
        } else if (location != null) {
            left = right = location[0];
            top = bottom = location[1];
        } else {
            return;
        }
        int[] rootPos = new int[2];
        root.getLocationOnScreen(rootPos);
        int w = llContent.getWidth();
        int h = llContent.getHeight();
        int x = (left + right) / 2 - w / 2 - rootPos[0];
        x = Math.max(marginLeft, Math.min(x, root.getWidth() - marginRight - w));
        int y = (gravity == GRAVITY_TOP ? top - h : bottom) - rootPos[1];
        y = Math.max(marginTop, Math.min(y, root.getHeight() - marginBottom - h));
        llContent.setTranslationX(x - llContent.getLeft());
        llContent.setTranslationY(y - llContent.getTop());
    }
}
