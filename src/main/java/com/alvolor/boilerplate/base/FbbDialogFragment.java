/*
 * Abstract dialog-fragment base with the same shape as FbbFragment. Subclasses inflate their root
 * view in inflateRootView, set up in initialize and initializeVariables, and override whichever
 * empty initialize* hooks they need, plus onSelected and onUnselected. It logs through FbbLogger
 * using the runtime subclass's simple name as the tag.
 */
package com.alvolor.boilerplate.base;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbDialogFragment extends DialogFragment implements FbbLogger {

    protected View rootView;
    protected boolean isInitialized;
    /**
     * Starts at -1 until a subclass assigns a position.
     */
    protected int positionInViewPager = -1;

    public void onSelected(){}
    public void onUnselected(){}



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

    /**
     * True while detached, because getActivity is then null, or while the host activity is
     * finishing.
     */
    protected boolean isActivityFinished(){
        return this.getActivity() == null || this.getActivity().isFinishing();
    }

    protected abstract void initializeVariables();

    protected abstract void initialize();

    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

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


    /**
     * Declares its own FbbFragmentEvents, separate from the FbbFragment.FbbFragmentEvents that
     * FbbAppCompatActivity implements, although both take an FbbFragment.
     */
    public interface FbbFragmentEvents {
        void onCreateViewComplete(FbbFragment fragment, int position);
    }
}
