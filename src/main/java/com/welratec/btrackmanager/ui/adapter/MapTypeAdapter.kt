/*
 * Lists map choices in single-choice rows. A tap does not move the check mark; it only tells the
 * listener.
 */
package com.welratec.btrackmanager.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.welratec.btrackmanager.model.MapTypeBean
import lib.maps.provider.MapProvider

/** The maps to choose from, the default one checked; a tap reports position and map. */
class MapTypeAdapter(private val context: Context, private val listener: MapTypeListener) :
    RecyclerView.Adapter<MapTypeAdapter.MapViewHolder>() {

    interface MapTypeListener {
        fun onItemClick(position: Int, mapType: MapTypeBean?)
    }

    class MapViewHolder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)

    /**
     * Starts with Google Maps, checked, and OpenStreetMap. Assigning a new list redraws all rows.
     */
    var items = arrayListOf(
        MapTypeBean(MapProvider.MAP_PROVIDER_GOOGLE, "Google Maps", true),
        MapTypeBean(MapProvider.MAP_PROVIDER_OSM, "OpenStreetMap", false)
    )
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MapViewHolder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView
    )

    override fun onBindViewHolder(holder: MapViewHolder, position: Int) {
        holder.row.text = items[position].mapName
        // The check comes only from isDefaultMap. To move it, the caller must change the flags and
        // assign the list again, because changing a bean in place does not redraw.
        holder.row.isChecked = items[position].isDefaultMap
        holder.row.setOnClickListener {
            val p = holder.adapterPosition
            // The position is read at tap time and always comes with its item, never null.
            listener.onItemClick(p, items[p])
        }
    }

    override fun getItemCount() = items.size
}
