/*
 * Extends AbsSavedState with a presenter Bundle, so view state can carry the menu presenter's
 * saved values. writeToParcel writes the superclass state first and the Bundle after it, and the
 * constructor reads them back in that order through readFromParcel. CREATOR implements
 * ClassLoaderCreator so the platform can supply a loader, and the plain createFromParcel passes
 * null instead.
 */
package com.google.android.material.tabbar;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

class TabBarView$SavedState extends AbsSavedState {
    Bundle menuPresenterState;

    public TabBarView$SavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // A null loader, as passed by createFromParcel(Parcel), is replaced by this class's loader
        // before the Bundle is read.
        readFromParcel(source, loader != null ? loader : TabBarView$SavedState.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBundle(menuPresenterState);
    }

    private void readFromParcel(Parcel in, ClassLoader loader) {
        menuPresenterState = in.readBundle(loader);
    }

    public static final Parcelable.Creator<TabBarView$SavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<TabBarView$SavedState>() {
                @Override
                public TabBarView$SavedState createFromParcel(
                        Parcel source, ClassLoader loader) {
                    return new TabBarView$SavedState(source, loader);
                }

                @Override
                public TabBarView$SavedState createFromParcel(Parcel source) {
                    return new TabBarView$SavedState(source, null);
                }

                @Override
                public TabBarView$SavedState[] newArray(int size) {
                    return new TabBarView$SavedState[size];
                }
            };
}
