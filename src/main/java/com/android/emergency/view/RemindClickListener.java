package com.android.emergency.view;

import android.view.View;

/** The list's "add emergency contact" footer opens the contact picker. */
class RemindClickListener implements View.OnClickListener {
    private final ViewContactFragment mFragment;

    RemindClickListener(ViewContactFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        mFragment.tryToStartContactPicker();
    }
}
