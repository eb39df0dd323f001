/*
 * Shows the fragment_main layout, which has four MaterialButtons. onCreateView only inflates the
 * root view. initialize runs initializeVariables and then initializeButtons, which finds each
 * button by id and attaches a click listener to it. newInstance records the page position in
 * positionInViewPager, a field inherited from FbbFragment.
 */
package com.alvolor.image_editor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.materialbutton.MaterialButton;
import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;

public class MainFragment extends FbbFragment {

    private final static int START_NEW_EDITOR_INSTANCE = 2001;


    //region VARIABLES
    MaterialButton mbOpenEditor;
    MaterialButton mbOpenEditorForImageCustom;
    MaterialButton mbOpenViewExportedEditorImage;
    MaterialButton mbAddOrEditText;
    //endregion


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initializeButtons() {
        // findViewById returns null for an id that is not in fragment_main, and the
        // setOnClickListener call after it would then throw a NullPointerException.
        mbOpenEditor = rootView.findViewById(R.id.mbOpenEditor);
        mbOpenEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mbOpenEditorForImageCustom = rootView.findViewById(R.id.mbOpenEditorForImageCustom);
        mbOpenEditorForImageCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mbOpenViewExportedEditorImage = rootView.findViewById(R.id.mbOpenViewExportedEditorImage);
        mbOpenViewExportedEditorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mbAddOrEditText = rootView.findViewById(R.id.mbAddOrEditText);
        mbAddOrEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public static MainFragment newInstance(int position) {
        // No arguments Bundle is set, so the position is held only in the inherited
        // positionInViewPager field.
        MainFragment mainFragment = new MainFragment();
        mainFragment.positionInViewPager = position;
        return mainFragment;
    }



}
