/*
 * Builds the edit screen's rows: one per contact URI, then an add footer while mFooterVisible is
 * set. A contact's name and number are looked up through EmergencyContactManager each time its row
 * is bound. Remove taps, drag-handle touches and footer taps all go to EditContactActivity.
 */
package com.android.emergency.edit;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.emergency.EmergencyContact;
import com.android.emergency.EmergencyContactManager;
import com.android.emergency.R;

import java.util.List;

/**
 * The edit screen's rows: one per contact (remove control, name, number, drag handle), then the
 * add footer while it is visible.
 */
public class EmergencyContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_CONTACT = 0;
    static final int TYPE_FOOTER = 1;

    private final EditContactActivity mActivity;
    /**
     * The list is held by reference, so edits made by its owner show after the adapter is
     * notified.
     */
    private final List<Uri> mContacts;
    /**
     * This must match ContactTouchCallback's footer flag, so both treat the same last position as
     * the footer.
     */
    private boolean mFooterVisible;

    public EmergencyContactAdapter(EditContactActivity activity, List<Uri> contacts) {
        mActivity = activity;
        mContacts = contacts;
    }

    public void setFooterVisible(boolean footerVisible) {
        mFooterVisible = footerVisible;
    }

    @Override
    public int getItemCount() {
        // Example: 2 contacts give 3 items when the footer is visible and 2 when it is not.
        return mContacts.size() + (mFooterVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the contacts is the footer.
        return position < mContacts.size() ? TYPE_CONTACT : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            View footer = inflater.inflate(R.layout.edit_contact_footer, parent, false);
            footer.setOnClickListener(v -> mActivity.onAddContact());
            // The footer holder needs no fields: its only action is the click listener set above.
            return new RecyclerView.ViewHolder(footer) { };
        }
        return new ContactHolder(inflater.inflate(R.layout.edit_contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders have nothing to bind.
        if (holder instanceof ContactHolder) {
            ((ContactHolder) holder).bind(
                    EmergencyContactManager.getContact(mActivity, mContacts.get(position)));
        }
    }

    private class ContactHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final TextView mNumber;
        private EmergencyContact mContact;

        ContactHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.double_title);
            mNumber = view.findViewById(R.id.double_summary);
            // The listener reads mContact when tapped, so it removes the contact last bound to
            // this reused holder, not the contact it had when it was created.
            view.findViewById(R.id.remove_contact).setOnClickListener(
                    v -> mActivity.showRemoveDialog(mContact));
            view.findViewById(R.id.drag_handle).setOnTouchListener((v, event) -> {
                // Only the first touch of the handle starts a drag. Returning false leaves the
                // touch unconsumed.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mActivity.onDragStarted(this);
                }
                return false;
            });
        }

        void bind(EmergencyContact contact) {
            mContact = contact;
            mName.setText(contact.getName());
            mNumber.setText(contact.getPhoneNumber());
        }
    }
}
