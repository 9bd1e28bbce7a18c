/*
 * Shows each channel's title in Android's single-line list row. setData swaps the whole list and
 * redraws it. A tap hands the listener the channel at the row's current position together with its
 * channelNumber.
 */
package com.welratec.btrackmanager.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welratec.btrackmanager.model.VideoData

/** A row per camera channel showing its title; a tap reports the channel and its number. */
class ChannelListAdapter(private val context: Context, private val listener: ChannelClickListener) :
    RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>() {

    interface ChannelClickListener {
        fun onChannelClick(liveVideoItem: VideoData, channelNum: String)
    }

    /**
     * The inflated simple_list_item_1 is itself the TextView, so the title view is also the row.
     */
    class ChannelViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    private var channels: List<VideoData> = emptyList()

    fun setData(channels: List<VideoData>) {
        /**
         * The caller's list is kept as given, not copied.
         */
        this.channels = channels
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelViewHolder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.title.text = channels[position].channelTitle
        holder.title.setOnClickListener {
            // The position is read at tap time, so the listener gets the channel the row shows
            // now, not the one it was bound with.
            val channel = channels[holder.adapterPosition]
            listener.onChannelClick(channel, channel.channelNumber)
        }
    }

    override fun getItemCount() = channels.size
}
