/*
 * Renders the activity's rows in one of three layouts, chosen by each item's view type: 0 is a
 * section heading, 1 a title and value pair, and 2 a contact with an avatar that places a call
 * when tapped. The adapter keeps the caller's list by reference, so changes appear after
 * notifyDataSetChanged. Every row reports as disabled, so list selection is off, and taps on
 * contact rows reach only the click listener set on the row view.
 */
package com.ixlalor.emergency;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.emergency.R;
import com.ixlalor.emergency.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class OnePlusEmergencyAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<OnePlusEmergencyItem> mList;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public OnePlusEmergencyAdapter(Context context, ArrayList list) {
        this.mList = new ArrayList<OnePlusEmergencyItem>();
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        OnePlusEmergencyItem item = mList.get(position);
        NormalViewHolder holder;
        switch (getItemViewType(position)) {
            case 0:
                HeadViewHolder headHolder = new HeadViewHolder();
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.oneplus_emergency_head_item,
                            parent, false);
                    headHolder.headView = convertView.findViewById(R.id.headTextView);
                    convertView.setTag(headHolder);
                } else {
                    headHolder = (HeadViewHolder) convertView.getTag();
                }
                headHolder.headView.setText(item.getTitle());
                break;

            case 1:
                holder = new NormalViewHolder();
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.oneplus_emergency_info_item,
                            parent, false);
                    holder.titleView = convertView.findViewById(R.id.title);
                    holder.textView = convertView.findViewById(R.id.text);
                    holder.emergencyItem = convertView.findViewById(R.id.emergencyItem);
                    convertView.setTag(holder);
                } else {
                    holder = (NormalViewHolder) convertView.getTag();
                }
                holder.titleView.setText(item.getTitle());
                // The organ donor row is found by comparing its title with the localized label.
                // Stored values of exactly "Yes" or "No" are shown with the translated strings,
                // and any other value is shown as is.
                if (mContext.getText(R.string.organ_donor).equals(item.getTitle())) {
                    if (TextUtils.equals(item.getSummary(), "Yes")) {
                        holder.textView.setText(mContext.getText(R.string.yes));
                    } else if (TextUtils.equals(item.getSummary(), "No")) {
                        holder.textView.setText(mContext.getText(R.string.no));
                    } else {
                        holder.textView.setText(item.getSummary());
                    }
                } else {
                    holder.textView.setText(item.getSummary());
                }
                // Type 1 rows remove any click listener from their emergencyItem container.
                holder.emergencyItem.setOnClickListener(null);
                break;
            case 2:
                holder = new NormalViewHolder();
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.oneplus_emergency_contact_item,
                            parent, false);
                    holder.imageview = convertView.findViewById(R.id.imageView);
                    holder.titleView = convertView.findViewById(R.id.title);
                    holder.textView = convertView.findViewById(R.id.text);
                    convertView.setTag(holder);
                } else {
                    holder = (NormalViewHolder) convertView.getTag();
                }
                holder.imageview.setImageDrawable(item.getIcon());
                holder.titleView.setText(item.getTitle());
                holder.textView.setText(item.getSummary());
                // A new listener is set on every bind, so a recycled row dials the item it now
                // shows.
                convertView.setOnClickListener(new PhoneClickListener(item));
                break;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must count every viewType value set on items, which here are 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).getViewType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position is disabled, so the list does not select or highlight rows.
        return false;
    }

    private class PhoneClickListener implements View.OnClickListener {

        private OnePlusEmergencyItem item;

        public PhoneClickListener(OnePlusEmergencyItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            dialPhone(item);
        }
    }

    /**
     * Builds an ACTION_CALL intent for "tel:" plus the stored number; for example, 112 becomes
     * tel:112. If resolution limited to system apps finds a match, the first one is targeted
     * explicitly. Two extras are added: a call marker and whether PermissionUtil reports location
     * permission. Launch failures, including a SecurityException when call permission is missing,
     * are printed and dropped.
     */
    private void dialPhone(OnePlusEmergencyItem item) {
        if (TextUtils.isEmpty(item.getPhone())) {
            Log.i("OnePlusEmergencyAdapter", "No phone number!");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        Uri uri = Uri.parse("tel:" + item.getPhone());
        intent.setData(uri);
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_SYSTEM_ONLY);
        if (activities != null && !activities.isEmpty()) {
            intent.setComponent(new ComponentName(
                        activities.get(0).activityInfo.packageName,
                        activities.get(0).activityInfo.name));
        }
        intent.putExtra("oneplus_emergency_call", true);
        boolean hasLocationPermission = PermissionUtil.hasLocationPermission(mContext);
        Log.i("OnePlusEmergencyAdapter",
                "performEmergencyCall() - hasLocationPermission: " + hasLocationPermission);
        intent.putExtra("EmergencyRescuePerssion", hasLocationPermission);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's view lookup so a rebind can skip findViewById.
     */
    public static class HeadViewHolder {
        public TextView headView;
    }

    /**
     * Shared by types 1 and 2. Type 1 fills titleView, textView and emergencyItem, while type 2
     * fills imageview, titleView and textView.
     */
    public static class NormalViewHolder {
        public ImageView imageview;
        public LinearLayout emergencyItem;
        public TextView titleView;
        public TextView textView;
    }
}
