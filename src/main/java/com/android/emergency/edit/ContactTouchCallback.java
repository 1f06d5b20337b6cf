/*
 * Lets contact rows be dragged vertically and reports the drag to ContactListCallbacks.
 * onSelectedChanged records the start position, each onMove swaps rows and records the latest
 * target, and clearView reports the drop once. The footer is taken to be the last adapter item
 * while mFooterVisible is set, so this flag must match the adapter's own footer flag.
 */
package com.android.emergency.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Drags contact rows up and down; the add footer neither drags nor takes a dropped row. */
public class ContactTouchCallback extends ItemTouchHelper.Callback {
    private final ContactListCallbacks mCallbacks;
    private boolean mFooterVisible;
    /**
     * NO_POSITION means no drag is in progress. clearView reports a drop only when this is set.
     */
    private int mFromPosition = RecyclerView.NO_POSITION;
    private int mToPosition = RecyclerView.NO_POSITION;

    public ContactTouchCallback(ContactListCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void setFooterVisible(boolean footerVisible) {
        mFooterVisible = footerVisible;
    }

    private boolean isFooter(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Example: 3 contacts plus the footer give a count of 4, so position 3 is the footer. If
        // the flag is wrong, the last contact is treated as the footer.
        return mFooterVisible && holder.getAdapterPosition()
                == recyclerView.getAdapter().getItemCount() - 1;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        if (isFooter(recyclerView, holder)) {
            return 0;
        }
        // Swipe flags are 0, so rows cannot be swiped and onSwiped does nothing.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Rows are dragged by their handle.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
            RecyclerView.ViewHolder target) {
        // Refusing a move onto the footer keeps it in the last place.
        if (isFooter(recyclerView, target)) {
            return false;
        }
        int from = holder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // The caller's data is swapped before the adapter is notified, so rebinding reads the new
        // order.
        mCallbacks.onItemMoved(from, to);
        recyclerView.getAdapter().notifyItemMoved(from, to);
        // Only the last target is kept: dragging row 0 past 1 and then onto 2 reports the drop as
        // (0, 2).
        mToPosition = to;
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        super.onSelectedChanged(holder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
            mFromPosition = holder.getAdapterPosition();
            mToPosition = mFromPosition;
            mCallbacks.onSwipeStarted();
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            mCallbacks.onSwipeEnded();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        // The start position is reset afterwards, so a clearView with no drag in progress reports
        // nothing.
        if (mFromPosition != RecyclerView.NO_POSITION) {
            mCallbacks.onItemDropped(mFromPosition, mToPosition);
            mFromPosition = RecyclerView.NO_POSITION;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
    }
}
