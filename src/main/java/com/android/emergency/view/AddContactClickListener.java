package com.android.emergency.view;

import android.view.View;

/** The empty list's add button opens the contact picker. */
class AddContactClickListener implements View.OnClickListener {
    private final ViewContactFragment mFragment;

    AddContactClickListener(ViewContactFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        mFragment.tryToStartContactPicker();
    }
}
