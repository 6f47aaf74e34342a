/*
 * Lets an ItemTouchHelper swipe rows out of a RecyclerView and passes the adapter position of the
 * dismissed row to the listener.
 */
package cn.allenex.naptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe a row left or right to dismiss it; the listener decides what dismissing means.
 */
public class MusicItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener mListener;

    public MusicItemTouchHelperCallback(ItemTouchListener listener) {
        mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag directions, only swipes toward start or end, so dragging never starts.
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the data changed just before;
        // the listener gets it as it is.
        mListener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    public interface ItemTouchListener {
        void onItemDismiss(int position);
    }
}
