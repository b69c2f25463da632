/*
 * Lets the user delete an alert row by swiping it left or right: drags are disabled, swipes are
 * allowed both ways, and a finished swipe hands the row's adapter position to
 * AlertListAdapter.deleteItem.
 */
package com.galsaro.blueiris.library;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private static final String TAG = "SwipeToDeleteCallback";
    private AlertListAdapter mAdapter;

    public SwipeToDeleteCallback(AlertListAdapter adapter) {
        // Zero drag directions, so only horizontal swipes are handled.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false refuses any reordering.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        Log.d(TAG, "onSwiped: ");
        int position = viewHolder.getAdapterPosition();
        mAdapter.deleteItem(position);
    }
}
