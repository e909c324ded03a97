/*
 * Tells ItemTouchHelper which cells may move and forwards each finished step to the
 * ItemTouchHelperAdapter. Drag and swipe are enabled for every cell except the add cell. onMove
 * returns whatever the adapter answers, so the adapter decides which reorderings are allowed.
 */
package com.bralaNo.badrCity.Class

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Model.AdapterItemType
import com.bralaNo.badrCity.Model.ItemTouchHelperAdapter

/**
 * Long-press drags a number or image cell in any direction (the menu images sit in a grid) and
 * hands the move to the adapter, which refuses moves onto or off its trailing add cell. A swipe
 * dismisses the cell.
 */
class SimpleItemTouchHelperCallback(
    context: Context,
    private val adapter: ItemTouchHelperAdapter
) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // The trailing add cell stays put: it can be neither dragged nor swiped.
        if (viewHolder.itemViewType == AdapterItemType.Add.id) return 0
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // ItemTouchHelper treats the drag step as done only when the adapter returns true, so a
        // refused move leaves the dragged cell where it was.
        return adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
