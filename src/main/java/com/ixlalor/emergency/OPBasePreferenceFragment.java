/*
 * A preference fragment base that, once the library has built its view, replaces the standard
 * preference list with a SpringListView2 inflated from a layout. onCreateView runs the swap on the
 * new root view before returning it, and onCreatePreferences adds nothing.
 */
package com.ixlalor.emergency;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.preference.PreferenceFragmentCompat;

import com.android.emergency.R;
import com.ixlalor.emergency.widget.SpringListView2;

public class OPBasePreferenceFragment extends PreferenceFragmentCompat{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater,container,savedInstanceState);
        enableSpringEdgeEffect(inflater, rootView, container);
        return rootView;
    }

    /**
     * Does nothing if the root has no android.R.id.list view or that view has no parent. Otherwise
     * it removes the list and inserts the spring view at index 0 of the same parent. A height of 0
     * with weight 1 makes it take the space left over in a vertical LinearLayout.
     */
    void enableSpringEdgeEffect(LayoutInflater inflater, View rootView, ViewGroup container) {
        View listView = rootView.findViewById(android.R.id.list);
        if (listView == null) {
            return;
        }
        ViewParent listViewParent = listView.getParent();
        if (listViewParent == null) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) listViewParent;
        viewGroup.removeView(listView);

        // The view is inflated with no root, so it has no layout params until the ones built below
        // are passed to addView.
        SpringListView2 springListView = (SpringListView2) inflater.inflate(R.layout.spring_preference_listview, null,
                false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        viewGroup.addView(springListView, 0, params);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
