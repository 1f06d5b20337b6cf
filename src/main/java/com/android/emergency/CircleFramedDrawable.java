/*
 * Cuts a bitmap to a circle by wrapping a circular RoundedBitmapDrawable, and reports a fixed
 * intrinsic size in both directions. Layouts therefore size it as a square of that size, whatever
 * the bitmap's own size.
 */
package com.android.emergency;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.DrawableWrapper;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/** A photo cut to a circle, size pixels across. */
public class CircleFramedDrawable extends DrawableWrapper {
    private final int mSize;

    public static CircleFramedDrawable getInstance(Context context, Bitmap icon) {
        return new CircleFramedDrawable(icon,
                (int) context.getResources().getDimension(R.dimen.circle_avatar_size));
    }

    public CircleFramedDrawable(Bitmap icon, int size) {
        super(RoundedBitmapDrawableFactory.create(Resources.getSystem(), icon));
        ((RoundedBitmapDrawable) getDrawable()).setCircular(true);
        mSize = size;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }
}
