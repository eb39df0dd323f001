/*
 * Hosts a device folder browser as a child fragment and passes each image picked in it to the
 * parent listener as an absolute path. This fragment is the browser's OnImageSelectedListener, so
 * a selection goes from the browser to onImageSelected and then to parentListener.
 */
package com.alvolor.image_editor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.image_editor.interfaces.OnImageSelectedListener;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

import java.io.File;

/**
 * The "In Device" watermark tab: the device's image folders, and the chosen image's path goes to
 * the listener.
 */
public class SelectLocalWatermarkImageFragment extends FbbFragment implements OnImageSelectedListener {

    /**
     * Assigned only in newInstance; onImageSelected calls it directly, so the fragment has to be
     * created through newInstance.
     */
    SelectLocalWatermarkImageFragmentListener parentListener;

    /**
     * The listener lives in a field, as in SelectOnlineWatermarkImageFragment.
     */
    public static SelectLocalWatermarkImageFragment newInstance(SelectLocalWatermarkImageFragmentListener parentListener) {
        SelectLocalWatermarkImageFragment fragment = new SelectLocalWatermarkImageFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_local_watermark_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        // Adds the browser only when the container is empty, e.g. not when the child fragment
        // manager has already restored one from saved state, so that no second browser is stacked
        // on top.
        if (getChildFragmentManager().findFragmentById(R.id.flSelectLocalWatermarkImageContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.flSelectLocalWatermarkImageContainer, ListImageFoldersFragment.newInstance(this, false, null))
                    .commit();
        }
    }

    @Override
    public void onImageSelected(File file) {
        log("onImageSelected : " + file);
        // Only the absolute path string goes on to the listener, not the File itself.
        parentListener.onLocalWatermarkImageSelected(file.getAbsolutePath());
    }

    public interface SelectLocalWatermarkImageFragmentListener {
        void onLocalWatermarkImageSelected(String fileAbsolutePath);
    }
}
