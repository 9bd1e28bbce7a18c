/*
 * Shows one row per camera channel of the vehicle passed in the "vehicleModel" extra, and opens
 * LiveImageActivity for the channel the user taps. onCreate reads the TooltipItem and then calls
 * setupChannelList, which fills the adapter from buildChannelList and switches between the list
 * and the empty view. Taps come back through onChannelClick, which forwards the same TooltipItem
 * along with the chosen channel.
 */
package com.welratec.btrackmanager.ui.activity.livecamera.mdvr

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.sahaj.schoolbusmanager.R
import com.welratec.btrackmanager.extra.utils.LanguageUtils
import com.welratec.btrackmanager.model.TooltipItem
import com.welratec.btrackmanager.model.VideoData
import com.welratec.btrackmanager.ui.adapter.ChannelListAdapter
import com.welratec.btrackmanager.widget.BaseActivity
import kotlinx.android.synthetic.main.activity_live_video_snapshot.*

class LiveVideoSnapshotActivity : BaseActivity(), ChannelListAdapter.ChannelClickListener {

    private lateinit var adapter: ChannelListAdapter
    private val channelList = ArrayList<VideoData>()
    // Set only in onCreate when extras exist; buildChannelList reads it, so setupChannelList must
    // not run before it is assigned.
    private lateinit var tooltipItem: TooltipItem

    // Builds one entry per camera channel once, numbering channels from 01.
    private fun buildChannelList(): ArrayList<VideoData> {
        // Because of this size check, later calls return the cached list instead of adding the
        // same channels again.
        if (channelList.size == 0) {
            val totalChannel = tooltipItem.videoData.totalChannel
            for (i in 0 until totalChannel) {
                // For example, a totalChannel of 4 gives "01" to "04"; a totalChannel of zero or
                // less gives an empty list and the no-data view.
                val channelNumber = String.format("%02d", i + 1)
                val videoData = VideoData()
                videoData.channelNumber = channelNumber
                videoData.channelTitle = getString(R.string.channel) + " " + channelNumber
                videoData.receiverUrl = tooltipItem.videoData.receiverUrl
                videoData.cameraTypeName = tooltipItem.videoData.cameraTypeName
                channelList.add(videoData)
            }
        }
        return channelList
    }

    private fun setupChannelList() {
        rvSnapshotChannelList.layoutManager = LinearLayoutManager(this)
        adapter = ChannelListAdapter(this, this)
        rvSnapshotChannelList.adapter = adapter
        adapter.setData(buildChannelList())

        // Visibility is reset first, so the empty view shows only when no channels were built.
        no_data_view_white.visibility = View.GONE
        rvSnapshotChannelList.visibility = View.VISIBLE
        if (channelList.size == 0) {
            no_data_view_white.visibility = View.VISIBLE
            rvSnapshotChannelList.visibility = View.GONE
        }
    }

    override fun onChannelClick(liveVideoItem: VideoData, channelNum: String) {
        startActivity(
            Intent(this, LiveImageActivity::class.java)
                .putExtra("vehicleModel", tooltipItem)
                .putExtra("videoData", liveVideoItem)
                .putExtra("channelNumber", channelNum)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_video_snapshot)
        initToolbar()
        initViews()
        LanguageUtils.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        toolbar.title = getString(R.string.snapshot)

        // Without extras, tooltipItem stays unassigned and no list is set up.
        if (intent.extras != null) {
            tooltipItem = intent.getSerializableExtra("vehicleModel") as TooltipItem
            setupChannelList()
        }
    }
}
