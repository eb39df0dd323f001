/*
 * Abstract broadcast receiver base that adds log, logError and logWarning helpers. Each helper
 * sends the message through FbbUtils tagged with the runtime subclass's simple name.
 */
package com.alvolor.boilerplate.base;

import android.content.BroadcastReceiver;

import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbBroadcastReceiver extends BroadcastReceiver {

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
