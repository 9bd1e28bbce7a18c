/*
 * Callback a row uses to ask its owner to begin dragging it.
 */
package com.welratec.btrackmanager.widget.drag

import androidx.recyclerview.widget.RecyclerView

interface DragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
