package com.android.emergency;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.android.emergency.view.ViewPrivacyNotificationActivity;

/** A link in a text that opens the privacy statement (the tag names the link). */
public class PrivacyLinkSpan extends ClickableSpan {
    private final Context context;
    private final String tag;

    public PrivacyLinkSpan(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onClick(View widget) {
        Log.d("PrivacyLinkSpan", "open " + tag);
        context.startActivity(new Intent(context, ViewPrivacyNotificationActivity.class));
    }
}
