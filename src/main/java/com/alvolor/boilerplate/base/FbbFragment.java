/*
 * Abstract fragment base. Subclasses inflate their root view in inflateRootView, set up in
 * initialize and initializeVariables, and override whichever empty initialize* hooks they need.
 * The position hooks, from onNearByBeforeFirst through onNearByAfterFirst plus onSelected and
 * onUnselected, do nothing here. getFbbActivity gives typed access to the host activity, and the
 * log helpers tag messages with the runtime subclass's simple name.
 */
package com.alvolor.boilerplate.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbFragment extends Fragment implements FbbLogger {

    protected boolean isInitialized;
    protected View rootView;

    /**
     * Starts at -1 until a subclass assigns a position.
     */
    protected int positionInViewPager = -1;

    public void onNearByBeforeFirst(){}
    public void onNearByBefore(){}
    public void onSelected(){}
    public void onUnselected(){}
    public void onNearByAfter(){}
    public void onNearByAfterFirst(){}



    protected void initializeTextViews(){

    }


    protected void initializeButtons(){

    }


    protected void initializeListViews(){


    }


    protected void initializeRecyclerViews(){


    }


    protected void initializeViewPagers(){
    }


    protected void initializeVideoViews(){    }


    protected void initializeSpinners(){


    }

    protected boolean isActivityFinished(){
        return this.getActivity() == null || this.getActivity().isFinishing();
    }
    /**
     * Throws ClassCastException if the host is not an FbbAppCompatActivity, and returns null while
     * the fragment is detached.
     */
    public FbbAppCompatActivity getFbbActivity(){
        return (FbbAppCompatActivity)this.getActivity();
    }
    protected abstract void initializeVariables();

    protected abstract void initialize();

    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

    public boolean handleBackPressed(){
        return false;
    }

    @Override
    public void log(String message){
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
    @Override
    public void logError(String message){
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }
    @Override
    public void logWarning(String message){
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }

    public interface FbbFragmentEvents {
        void onCreateViewComplete(FbbFragment fragment, int position);
    }
}
