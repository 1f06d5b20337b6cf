/*
 * Single-line entry row with an icon and a fixed emergency-contacts title, whose click listener is
 * picked by its key at each bind. Three keys get their own listener, and the SOS entry also hides
 * its icon and uses the zero start margin; other keys get no listener here.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.emergency.R;

public class EntryContactPreference extends Preference {

    Context context = null;


    public EntryContactPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutResource(R.layout.preference_item_entry);
    }


    @Override
    protected void onBindView(View view) {
        if (view != null) {
            super.onBindView(view);
            ImageView icon = (ImageView) view.findViewById(R.id.preference_image);
            TextView titleView = (TextView) view.findViewById(R.id.single_text);

            icon.setBackgroundResource(R.drawable.ic_contacts_edit_nickname);
            // The title always comes from this string resource, whatever title the preference was
            // given.
            titleView.setText(getContext().getString(R.string.emergency_contacts_title));
            titleView.setTextColor(
                    getContext().getResources().getColor(
                            R.color.preference_text_color,
                            getContext().getTheme()));
            LinearLayout.LayoutParams titleLayoutparams =
                    (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // Default start margin, overridden for the SOS entry below.
            int titleMarginStart = getContext().getResources().getDimensionPixelSize(
                    R.dimen.all_marginstart_sos_emergency_entry);
            titleLayoutparams.setMarginStart(titleMarginStart);

            // Runs on every bind, so the listener is replaced with a new instance each time the
            // row is rebound.
            switch (getKey()) {
                case "entry_contact_view":
                    setOnPreferenceClickListener(new ViewContactClickListener(this));
                    break;
                case "entry_contact_edit":
                    setOnPreferenceClickListener(new EditContactClickListener(this));
                    break;
                case "sos_entry_emergency_contact":
                    setOnPreferenceClickListener(new AutoSosClickListener(this));

                    // The SOS entry hides the icon, so the title moves to the zero start margin.
                    final int autoSosMarginStart = getContext().getResources().getDimensionPixelSize(
                            R.dimen.zero_marginstart);
                    titleLayoutparams.setMarginStart(autoSosMarginStart);
                    icon.setVisibility(View.GONE);

                    break;
                default:
                    break;
            }
            // Set again after the switch so the SOS margin override takes effect.
            titleView.setLayoutParams(titleLayoutparams);

        }
    }


}
