/*
 * Non-persistent preference placed last whose text depends on its key. Only for
 * "entry_auto_sos_message_tips" does it hide the tips text and show the move-to-SOS text, filled
 * by EmergencyUtils.setMoveToSosText.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;

public class SimpleTextPreference extends Preference {

    private Context context;

    public SimpleTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrder(Integer.MAX_VALUE);
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        if (view != null) {
            super.onBindView(view);

            // Both views are looked up on every bind but used only for the matching key.
            TextView tipsView = (TextView) view.findViewById(R.id.tips_text);
            TextView moveView = (TextView) view.findViewById(R.id.move_to_sos_text);

            switch (getKey()) {
                case "entry_auto_sos_message_tips":
                    tipsView.setVisibility(View.GONE);
                    moveView.setVisibility(View.VISIBLE);
                    EmergencyUtils.setMoveToSosText(context, moveView);
                    break;

                default:
                    break;
            }
        }
    }
}
