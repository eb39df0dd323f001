package com.alvolor.boilerplate.widgets.materialbutton;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button used on the editor's start screen; its look comes from the layout's style.
 */
public class MaterialButton extends AppCompatButton {

    /**
     * Only the inflation constructor exists, so the button can only come from a layout.
     */
    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
