/*
 * Declares an abstract contract for a helper that draws a title and subtitle onto a Canvas, placed
 * between expanded and collapsed bounds according to an expansion fraction. Only setState has a
 * body here; every other member is left for subclasses to implement.
 */
package com.google.android.material.internal;

import android.graphics.Canvas;
import android.widget.TextView;

public abstract class MultiCollapsingHelper {
    public abstract void setTitleView(TextView tv);

    public abstract void recalculate();

    public abstract void setCollapsedBounds(int left, int top, int right, int bottom);

    public abstract void setExpandedBounds(int left, int top, int right, int bottom);

    public abstract void setExpansionFraction(float fraction);

    public abstract void draw(Canvas canvas);

    public abstract void setSubTitleView(TextView tv);

    public abstract void setTitle(CharSequence text);

    public abstract void setSubtitle(CharSequence text);

    public abstract void setSyncTextView(TextView tv);

    /**
     * Margins here are passed as start, end, top, bottom, unlike the left, top, right, bottom
     * order that both bound setters use.
     */
    public abstract void setAppbarMargin(int collapsingStartMargin, int collapsingEndMargin,
                                         int collapsingTopMargin, int collapsingBottomMargin);

    public abstract CharSequence getTitle();

    public abstract void setMenuMargin(int menuMargin);

    public abstract void drawLine(Canvas canvas);

    public abstract boolean getIsDrawLineInit();

    public final boolean setState(final int[] state) {
        throw null;
    }

    public abstract boolean isExistSyncCloud();

    public abstract float getExpansionFraction();

    public abstract float getTitleViewCollapsedTextSize();
}
