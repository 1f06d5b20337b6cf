/*
 * Holds a selected item id and a sparse array of badge states so they can be written to a Parcel
 * and rebuilt from one. writeToParcel writes the int first and then the nested parcelable, and the
 * Parcel constructor must read them back in that same order. CREATOR is how the platform rebuilds
 * instances and arrays from a Parcel.
 */
package com.google.android.material.tabbar;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.internal.ParcelableSparseArray;

class TabBarPresenter$SavedState implements Parcelable {
    int selectedItemId;
    ParcelableSparseArray badgeSavedStates;

    TabBarPresenter$SavedState() {
    }

    TabBarPresenter$SavedState(Parcel in) {
        selectedItemId = in.readInt();
        // This class's own loader is passed so the nested ParcelableSparseArray class can be
        // resolved while unparcelling.
        badgeSavedStates =
                in.readParcelable(TabBarPresenter$SavedState.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectedItemId);
        dest.writeParcelable(badgeSavedStates, 0);
    }

    public static final Parcelable.Creator<TabBarPresenter$SavedState> CREATOR =
            new Parcelable.Creator<TabBarPresenter$SavedState>() {
                public TabBarPresenter$SavedState createFromParcel(Parcel in) {
                    return new TabBarPresenter$SavedState(in);
                }

                public TabBarPresenter$SavedState[] newArray(int size) {
                    return new TabBarPresenter$SavedState[size];
                }
            };
}
