package com.android.emergency.view;

import android.content.DialogInterface;

/** "Not now" in the new-contact dialog: the dialog closes and no SMS goes out. */
class ContactCancelListener implements DialogInterface.OnClickListener {
    ContactCancelListener(ViewContactFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
