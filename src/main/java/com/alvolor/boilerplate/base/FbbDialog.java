/*
 * Abstract dialog base. Subclasses supply their root view through inflateRootView and set
 * themselves up through initialize and initializeVariables. None of these is called here, so each
 * subclass chooses when they run. Its constructors pass straight to Dialog, and its log helpers
 * tag messages with the runtime subclass's simple name.
 */
package com.alvolor.boilerplate.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbDialog extends Dialog {
    protected View rootView;



    public FbbDialog(Context context) {
        super(context);
    }

    public FbbDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected FbbDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }





    protected void initializeButtons(){

    }


    protected abstract void initialize();

    protected abstract View inflateRootView();

    protected abstract void initializeVariables();


    public void log(String message){
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
    public void logError(String message){
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }
    public void logWarning(String message){
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }

}
