/*
 * Keeps the parsed JSON elements as given, so getPortJson returns each port's fields untouched,
 * only in the new order. Rows are built in code from a name that fills the width and a handle. A
 * press on the handle hands the holder to the DragListener; moveItem then updates the list and
 * animates the move.
 */
package com.welratec.btrackmanager.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.welratec.btrackmanager.widget.drag.DragListener

/**
 * Rows of the port JSON (an array of ports, each shown by its "name") in their order. Each row's handle
 * starts a drag; getPortJson gives the current order back.
 */
class PortSettingAdapter(private val context: Context, private val dragListener: DragListener) :
    RecyclerView.Adapter<PortSettingAdapter.PortViewHolder>() {

    private val ports = ArrayList<JsonElement>()

    class PortViewHolder(row: LinearLayout, val name: TextView, val handle: TextView) : RecyclerView.ViewHolder(row)

    fun setPortJson(portJson: String?) {
        ports.clear()
        // Null or blank text gives an empty list. Malformed JSON throws a syntax exception, and
        // JSON that is not an array throws IllegalStateException.
        if (!portJson.isNullOrBlank()) ports.addAll(JsonParser().parse(portJson).asJsonArray)
        notifyDataSetChanged()
    }

    /** The ports in their current order, or null when there are none. */
    fun getPortJson(): String? {
        // Returns null instead of "[]".
        if (ports.isEmpty()) return null
        val array = JsonArray()
        ports.forEach { array.add(it) }
        return array.toString()
    }

    fun moveItem(from: Int, to: Int) {
        // With [A, B, C], moveItem(0, 2) removes A to leave [B, C], then inserts it at index 2,
        // giving [B, C, A].
        ports.add(to, ports.removeAt(from))
        notifyItemMoved(from, to)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortViewHolder {
        val row = LinearLayout(context)
        // Turns 16 dp into pixels; at density 2 that is 32 px on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        row.setPadding(padding, padding, padding, padding)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val name = TextView(context)
        val handle = TextView(context)
        handle.text = "≡"
        // Width 0 with weight 1 gives the name all spare room, which pushes the handle to the
        // right edge.
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(handle)
        val holder = PortViewHolder(row, name, handle)
        handle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) dragListener.onStartDrag(holder)
            // Returns false so the touch is not consumed and the row still receives it.
            false
        }
        return holder
    }

    override fun onBindViewHolder(holder: PortViewHolder, position: Int) {
        // Each port must be an object with a string "name"; without one, binding throws.
        holder.name.text = ports[position].asJsonObject["name"].asString
    }

    override fun getItemCount() = ports.size
}
