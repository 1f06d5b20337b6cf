/*
 * A switch preference row with two click targets. The left area runs the normal preference-click
 * path, and the widget frame toggles the switch itself. Each bind attaches both listeners and
 * caches the switch view, so a toggle can be refused while the switch is disabled.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class DividerSwitchPreference extends SwitchPreference implements View.OnClickListener {
    private Switch mSwitch;
    /**
     * Left-area click: offers the click to the tree-click listener first, and only if that
     * listener is absent or returns false does it start the preference's intent, when one is set.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferenceManager preferenceManager = getPreferenceManager();
            if (null != preferenceManager) {
                PreferenceManager.OnPreferenceTreeClickListener listener =
                        preferenceManager.getOnPreferenceTreeClickListener();
                if (null != listener && listener.onPreferenceTreeClick(DividerSwitchPreference.this)) {
                    return;
                }
            }
            if (getIntent() != null) {
                getContext().startActivity(getIntent());
            }
        }
    };

    public DividerSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dividerSwitchPreferenceStyle);
    }

    public DividerSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DividerSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        View leftLayout = preferenceViewHolder.findViewById(R.id.left_layout);
        if (leftLayout != null) {
            if (mOnClickListener != null) {
                leftLayout.setOnClickListener(mOnClickListener);
            }
        }
        View widgetFrame = preferenceViewHolder.findViewById(android.R.id.widget_frame);
        // Cached again on each bind; if the bound layout has no switch widget this is null, and
        // onClick then toggles without the enabled check.
        mSwitch = (Switch) preferenceViewHolder.findViewById(R.id.switchWidget);
        if (widgetFrame != null) {
            widgetFrame.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (null != mSwitch && !mSwitch.isEnabled()) {
            return;
        }
        // Flips the state first, then asks the change listener; a veto flips it back, so
        // persistBoolean runs only for accepted changes. Example: mChecked false becomes true, and
        // a veto returns it to false.
        setChecked(!mChecked);
        if (!callChangeListener(mChecked)) {
            setChecked(!mChecked);
        } else {
            persistBoolean(mChecked);
        }
        // Runs whether the change was accepted or vetoed.
        doVibrate();
    }
}
