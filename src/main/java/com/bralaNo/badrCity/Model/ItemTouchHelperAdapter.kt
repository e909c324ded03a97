/*
 * Callbacks for moving a row between positions and dismissing one by position.
 */
package com.bralaNo.badrCity.Model

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
