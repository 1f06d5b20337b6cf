/*
 * Non-persistent preference placed last. Only for the key "service_notice_text_view" does it show
 * the title view and fill it through EmergencyUtils.setServiceNoticeText; any other key keeps the
 * default binding.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;

public class ServiceNoticeTextPreference extends Preference {

    private Context context;

    public ServiceNoticeTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrder(Integer.MAX_VALUE);
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        if (view == null) {
            return;
        }
        super.onBindView(view);

        // Binding stops here if the layout has no view with the title id.
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView == null) {
            return;
        }

        // Any other key leaves the title view as the superclass bound it.
        switch(getKey()) {
            case "service_notice_text_view":
                titleView.setVisibility(View.VISIBLE);
                EmergencyUtils.setServiceNoticeText(context, titleView);
                break;
            default:
                break;
        }
    }
}
