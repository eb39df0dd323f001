/*
 * Abstract RecyclerView view holder that passes its item view to the base class and leaves button
 * setup as an empty hook. Subclasses must implement initialize and initializeVariables, which
 * nothing here calls. Its log helpers tag messages with the runtime subclass's simple name.
 */
package com.alvolor.boilerplate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbViewHolder extends RecyclerView.ViewHolder {
    public FbbViewHolder(View itemView) {
        super(itemView);
    }


    protected void initializeButtons(){

    }


    protected abstract void initialize();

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
