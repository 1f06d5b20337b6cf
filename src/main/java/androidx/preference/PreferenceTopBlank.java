/*
 * A preference category used as a blank spacer: each constructor calls initViews, which records
 * the context and sets the blank layout, so the row looks the same whichever constructor is used.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceTopBlank extends PreferenceCategory
{
    private Context mContext;

    public PreferenceTopBlank(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public PreferenceTopBlank(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public PreferenceTopBlank(Context context)
    {
        super(context);
        initViews(context);
    }

    private void initViews(Context context)
    {
        mContext = context;

        setLayoutResource(R.layout.ctrl_preference_blank);
    }
}
