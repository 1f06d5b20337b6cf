/*
 * A preference category that only swaps in the divider layout; every constructor routes through
 * initViews, so the layout is set whichever way the preference is inflated.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceDivider extends PreferenceCategory
{
    private Context mContext;

    public PreferenceDivider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public PreferenceDivider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public PreferenceDivider(Context context)
    {
        super(context);
        initViews(context);
    }

    private void initViews(Context context)
    {
        mContext = context;

        setLayoutResource(R.layout.preference_divider);
    }
}
