/*
 * Non-persistent preference forced to the end of its list that reuses the contact row layout for
 * plain text. On bind it hides the image and remove control, zeroes the title and summary margins
 * and sets both texts with their own colours.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emergency.R;

public class EmergencyNumberPreference extends Preference {

    public EmergencyNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The highest order places it after every other preference with a lower order.
        setOrder(Integer.MAX_VALUE);
        setPersistent(false);
        setLayoutResource(R.layout.preference_item_contact);
    }

    @Override
    protected void onBindView(View view) {
        if (view != null) {
            Log.d("EmergencyNumberPreference", "onBindView enter");
            super.onBindView(view);
            // Replaces the background that the superclass binding left in place.
            view.setBackgroundResource(R.drawable.immersive_preference_bg);

            ImageView icon = (ImageView) view.findViewById(R.id.preference_image);
            TextView titleView = (TextView) view.findViewById(R.id.double_title);
            TextView summaryView = (TextView) view.findViewById(R.id.double_summary);
            View removeLayout = view.findViewById(R.id.remove_contact);

            icon.setVisibility(View.GONE);
            removeLayout.setVisibility(View.GONE);

            // Margins are zeroed so the text starts at the row edge once the icon is gone.
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);

            layoutParams = (ViewGroup.MarginLayoutParams) summaryView.getLayoutParams();
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);

            // The layout's double_title and double_summary views are filled directly from the
            // preference's title and summary.
            titleView.setText(getTitle());
            titleView.setTextColor(
                    getContext().getResources().getColor(R.color.emergency_numbers_text_normal));
            summaryView.setText(getSummary());
            summaryView.setTextColor(getContext().getResources().getColor(R.color.emergency_numbers_text_light));
        }
    }
}
