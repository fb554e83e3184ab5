package com.dn.forefront2;

/**
 * Interface to notify an item ViewHolder of relevant callbacks from {@link ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperAdapter {

    // Called when the Item has been dragged to a new position.
    void onItemMove(int fromPosition, int toPosition);
    // Called when the Item has been dismissed.

    void onItemDismiss(int position);
}
