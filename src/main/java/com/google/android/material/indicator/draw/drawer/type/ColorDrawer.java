/*
 * Subclasses BaseDrawer without adding fields or methods; its constructor only forwards the paint
 * and indicator to the superclass.
 */
package com.google.android.material.indicator.draw.drawer.type;

import android.graphics.Paint;

import com.google.android.material.indicator.draw.data.Indicator;

/**
 * ColorDrawer - 用来描绘选中Color Indicator
 */
public class ColorDrawer extends BaseDrawer {

    public ColorDrawer(Paint paint, Indicator indicator) {
        super(paint, indicator);
    }

}
