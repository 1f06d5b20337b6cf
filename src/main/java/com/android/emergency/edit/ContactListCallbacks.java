package com.android.emergency.edit;

import androidx.recyclerview.widget.RecyclerView;

/** What the edit list tells its screen: drags, moves, drops and the add footer. */
public interface ContactListCallbacks {
    /** A row was picked up (drags are off until the drop is handled). */
    void onSwipeStarted();

    /** The picked-up row was let go. */
    void onSwipeEnded();

    /** A dragged row passed its neighbour: the two swap places. */
    void onItemMoved(int fromPosition, int toPosition);

    /** The row's drag handle was touched. */
    void onDragStarted(RecyclerView.ViewHolder viewHolder);

    /** A drag ended: the row went from fromPosition to toPosition. */
    void onItemDropped(int fromPosition, int toPosition);

    /** The add footer was tapped. */
    void onAddContact();
}
