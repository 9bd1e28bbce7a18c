/*
 * Lets an ItemTouchHelper reorder port rows by vertical drag only, passing each step of a drag to
 * the adapter's moveItem.
 */
package com.welratec.btrackmanager.widget.drag

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welratec.btrackmanager.ui.adapter.PortSettingAdapter

/** Drags port rows up and down; a drag moves the item in the adapter. Drags start from a row's handle. */
class PortItemTouchCallback(private val adapter: PortSettingAdapter?) : ItemTouchHelper.Callback() {
    /**
     * Zero swipe flags mean rows can't be swiped, so onSwiped never runs.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter?.moveItem(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * With long press off, a drag begins only when something calls the helper's startDrag.
     */
    override fun isLongPressDragEnabled() = false
}
