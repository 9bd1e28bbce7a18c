/*
 * Binds each recording into Android's two-line list row: the time span on the first line and the
 * duration on the second. setData swaps in the caller's list without copying it and redraws every
 * row. A tap passes the tapped recording to the listener.
 */
package com.welratec.btrackmanager.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welratec.btrackmanager.model.PlaybackVideoListItem

/** A row per recording showing its from and to time and its duration; a tap reports the recording. */
class PlaybackVideoAdapter(private val context: Context, private val listener: PlaybackClickListener) :
    RecyclerView.Adapter<PlaybackVideoAdapter.PlaybackViewHolder>() {

    interface PlaybackClickListener {
        fun onPlaybackItemClick(liveVideoItem: PlaybackVideoListItem)
    }

    class PlaybackViewHolder(val row: View) : RecyclerView.ViewHolder(row) {
        /**
         * simple_list_item_2 holds its two lines under text1 and text2.
         */
        val time: TextView = row.findViewById(android.R.id.text1)
        val duration: TextView = row.findViewById(android.R.id.text2)
    }

    private var recordings: List<PlaybackVideoListItem> = emptyList()

    fun setData(recordings: List<PlaybackVideoListItem>) {
        this.recordings = recordings
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PlaybackViewHolder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: PlaybackViewHolder, position: Int) {
        val recording = recordings[position]
        // A recording from "10:00" to "10:05" shows as "10:00 - 10:05".
        holder.time.text = "${recording.fromDateTime} - ${recording.toDateTime}"
        holder.duration.text = recording.duration
        // The position is read at tap time, so the listener gets the recording the row shows now.
        holder.row.setOnClickListener { listener.onPlaybackItemClick(recordings[holder.adapterPosition]) }
    }

    override fun getItemCount() = recordings.size
}
