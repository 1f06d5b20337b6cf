package com.android.emergency;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.View;

/**
 * Keeps a screen's content clear of the display cutout: the view with the given id (the whole
 * content when 0) gets the cutout's side insets, plus the given extra padding, as side padding.
 */
public class CutoutHelper {
    public CutoutHelper(int viewId, int extraPadding, Activity activity) {
        View view = activity.findViewById(viewId != 0 ? viewId : android.R.id.content);
        if (view == null) {
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            DisplayCutout cutout = insets.getDisplayCutout();
            int left = cutout != null ? cutout.getSafeInsetLeft() : 0;
            int right = cutout != null ? cutout.getSafeInsetRight() : 0;
            v.setPadding(left + extraPadding, v.getPaddingTop(), right + extraPadding,
                    v.getPaddingBottom());
            return v.onApplyWindowInsets(insets);
        });
    }
}
