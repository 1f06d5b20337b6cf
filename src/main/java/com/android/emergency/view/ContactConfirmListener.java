package com.android.emergency.view;

import android.content.DialogInterface;

/** "Notify now" in the new-contact dialog: the contact is told by SMS. */
class ContactConfirmListener implements DialogInterface.OnClickListener {
    private final ViewContactFragment mFragment;

    ContactConfirmListener(ViewContactFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mFragment.notifyContactBySms();
    }
}
