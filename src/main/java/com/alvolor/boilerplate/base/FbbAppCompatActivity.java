/*
 * Base activity that applies a theme on creation and keeps the live activity in a static field, so
 * other code can post work to the UI thread through it. It also manages one progress dialog at a
 * time, either spinning or with a 0 to 100 bar. Subclasses must implement initialize and
 * initializeVariables and may override the empty initialize* hooks; nothing in this class calls
 * any of them, so each subclass chooses the order. It receives fragment view-creation callbacks
 * through FbbFragment.FbbFragmentEvents.
 */
package com.alvolor.boilerplate.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.ThemeSwitcher;

public abstract class FbbAppCompatActivity extends AppCompatActivity implements FbbFragment.FbbFragmentEvents {


    /**
     * Set to the most recently resumed activity and cleared when that activity is destroyed, so
     * isRunning() and runOnUiThreadV2() are false while no activity is alive.
     */
    private static FbbAppCompatActivity sharedInstance = null;
    protected boolean isInitialized = false;
    /**
     * Holds the dialog most recently shown, or null after dismissProgressDialog; each show method
     * replaces it.
     */
    public ProgressDialog progressDialog;


    protected void initializeToolbar() {

    }


    protected void initializeActionBar() {

    }


    protected void initializeTextViews() {

    }


    protected void initializeButtons() {

    }


    protected void initializeListViews() {


    }


    protected void initializeRecyclerViews() {


    }


    protected void initializeViewPagers() {
    }


    protected void initializeVideoViews() {
    }


    protected void initializeSpinners() {


    }


    protected void initializeFragments() {


    }

    /**
     * Returns null here. Static methods are hidden, not overridden, so a caller gets a subclass's
     * version only by naming that subclass.
     */
    protected static Intent getIntentToStart(Context context) {
        return null;
    }

    public static boolean isRunning() {
        return sharedInstance != null;
    }

    /**
     * Returns false without running the runnable when no activity is tracked or the tracked one is
     * finishing.
     */
    public static boolean runOnUiThreadV2(Runnable runnable) {
        if (sharedInstance != null && !sharedInstance.isFinishing()) {

            sharedInstance.runOnUiThread(runnable);
            return true;
        } else {
            return false;
        }
    }

    public void showProgressDialog(String title, String message) {
        // Dismisses any dialog already showing first, so repeated calls never leave two dialogs
        // open.
        dismissProgressDialog();
        this.progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showIncrementableProgressDialog(String title, String message) {
        dismissProgressDialog();
        this.progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // The bar starts a tenth full (10 of 100) before any update arrives.
        progressDialog.setMax(100);
        progressDialog.setProgress(10);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Null or empty title and message leave the current text unchanged, but progress is always
     * applied. Returns false and changes nothing once the dialog is gone, for example after
     * dismissProgressDialog.
     */
    public boolean updateProgressDialogContent(String title, String message, int progress) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            if (!TextUtils.isEmpty(title)) {
                this.progressDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                this.progressDialog.setMessage(message);
            }
            this.progressDialog.setProgress(progress);
            this.progressDialog.show();
            return true;
        }
        return false;
    }

    public void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // Cleared even when the dialog was not showing, so updateProgressDialogContent returns
        // false afterwards.
        progressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so a subclass that calls super before setContentView inflates
        // its views with this theme.
        ThemeSwitcher.onActivityCreateSetTheme(this);
        sharedInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sharedInstance = this;
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points at this activity. Destroying an older activity
        // after a newer one has resumed therefore keeps the newer reference.
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        super.onDestroy();
    }

    protected abstract void initialize();

    protected abstract void initializeVariables();

    @Override
    public void onCreateViewComplete(FbbFragment fragment, int position) {

    }

    public void log(String message) {
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }


}
