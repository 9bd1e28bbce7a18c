/*
 * Lists the recorded video segments of one channel over a date range and starts playback of the
 * one the user picks. onCreate reads the extras and calls requestStreamingStatus, whose request id
 * drives loadFileList. loadFileList polls on an IO thread, collects segments into playbackItems
 * and finally renders them through setupPlaybackList. A tap goes through onPlaybackItemClick to
 * playRecording, which sends a "history" request for that segment's time span. On success it opens
 * LiveVideoLandscapeActivity with the RTMP URL built by buildStreamUrl. The polling state in
 * requestId, fileListFound and retryCount is shared between the response callbacks and timer
 * callbacks.
 */
package com.welratec.btrackmanager.ui.activity.livecamera.mdvr

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import core.common.base.api.ApiResponse
import com.google.gson.JsonObject
import com.sahaj.schoolbusmanager.R
import com.welratec.btrackmanager.extra.utils.LanguageUtils
import com.welratec.btrackmanager.model.PlaybackVideoListItem
import com.welratec.btrackmanager.model.VideoData
import com.welratec.btrackmanager.ui.adapter.PlaybackVideoAdapter
import com.welratec.btrackmanager.widget.BaseActivity
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_playback_video.*
import java.util.concurrent.TimeUnit

class PlaybackVideoActivity : BaseActivity(), PlaybackVideoAdapter.PlaybackClickListener {

    private var vehicleId = 0
    private var imeiNo = ""
    private var fromDate = 0L
    private var toDate = 0L
    private var channelName = ""
    private lateinit var videoData: VideoData
    private var channelNumber = ""
    private var channelReceiverUrl = ""
    private var channelCameraType = ""

    /**
     * Set from REQUEST_ID in requestStreamingStatus and sent unchanged on every poll.
     */
    private var requestId = 0
    /**
     * Set once a poll returns a non-empty FILE_LIST; from then on loadFileList only renders the
     * list.
     */
    private var fileListFound = false
    private var retryCount = 0
    /**
     * Items are only ever appended, never cleared, so each segment returned by a poll stays in the
     * list.
     */
    private var playbackItems = ArrayList<PlaybackVideoListItem>()
    private lateinit var playbackVideoAdapter: PlaybackVideoAdapter

    enum class StreamType { HLS, RTMP }

    private fun buildStreamUrl(channelNumber: String, time: Long, type: StreamType): Pair<String, String> {
        val url = StringBuilder()
        val streamingChannel: String
        if (type == StreamType.HLS) {
            streamingChannel = "live_${imeiNo}_${channelNumber}_00_${time}_hi"
            url.append("http://").append(videoData.broadcastUrl)
                .append("/").append(streamingChannel).append(".m3u8")
        } else {
            streamingChannel = "live_${imeiNo}_${channelNumber}_00_${time}"
            url.append("rtmp://").append(videoData.broadcastUrl)
                .append("/live").append("/").append(streamingChannel)
        }
        return Pair(url.toString(), streamingChannel)
    }

    /**
     * Requests "history_list" for the whole fromDate..toDate range. The REQUEST_ID it returns is
     * what loadFileList polls with, so polling starts only after a successful response; a refusal
     * shows the no-data view.
     */
    private fun requestStreamingStatus(videoData: VideoData) {
        // imeiNo must be numeric, because toLong is evaluated while the request arguments are
        // built.
        apiService.setStreamingStatus("setStreamingStatus", vehicleId, "history_list", fromDate, toDate, channelNumber,
            videoData.receiverUrl, videoData.cameraTypeName, imeiNo.toLong(),
            helper.authToken
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<JsonObject>> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {}

                override fun onNext(response: ApiResponse<JsonObject>) {
                    if (response.isSuccess) {
                        val jsonObject = response.data
                        requestId = jsonObject.get("REQUEST_ID").asInt

                        loadFileList()
                    } else {
                        // A refused request renders the still-empty playbackItems, which brings up
                        // the no-data view.
                        showProgress(false)
                        setupPlaybackList()
                    }
                }

                override fun onError(e: Throwable) {
                    showProgress(false)
                    showError()
                }
            })

    }

    private fun playRecording(item: PlaybackVideoListItem) {
        showProgress(true)
        // Uses the segment's own time span and channel, but the receiver URL and camera type of
        // the channel passed in.
        apiService.setStreamingStatus("setStreamingStatus", vehicleId, "history", item.fromTime, item.toTime,
            item.channelNumber, videoData.receiverUrl, videoData.cameraTypeName, imeiNo.toLong(),
            helper.authToken
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<JsonObject>> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {}

                override fun onNext(response: ApiResponse<JsonObject>) {
                    showProgress(false)
                    // Only a successful response opens the player; an unsuccessful one just hides
                    // the progress indicator.
                    if (response.isSuccess) {
                        startActivity(
                            Intent(applicationContext, LiveVideoLandscapeActivity::class.java)
                                .putExtra("vehicleId", vehicleId)
                                .putExtra("imeiNo", imeiNo)
                                .putExtra("channelReceiverUrl", channelReceiverUrl)
                                .putExtra("channelCameraType", channelCameraType)
                                .putExtra("channelUrl", item.videoUrl)
                                .putExtra("channelName", channelName)
                                .putExtra("channelNumber", channelNumber)
                                .putExtra("channelStatusUrl", item.channelStatusUrl)
                                .putExtra("isFromLive", false)
                        )
                    }
                }

                override fun onError(e: Throwable) {
                    showProgress(false)
                    showError()
                }

            })
    }

    // Polls the recorded file list up to five times, retrying after 10 seconds until files are returned.
    private fun loadFileList() {
        // The counter is incremented before the check, so calls one to five poll and the sixth
        // renders. If no files ever arrive, this takes five polls spaced by the 10-second timer.
        retryCount++
        if (retryCount <= 5 && !fileListFound) {
            // There is no observeOn here, so the callbacks below run off the main thread; this is
            // why the else branch uses runOnUiThread.
            apiService.getVideoHistoryFileList("getVideoHistoryFileList", requestId, helper.authToken)
                .subscribeOn(Schedulers.io())
                .doOnNext { response: ApiResponse<JsonObject> ->
                    if (response.isSuccess) {
                        val responseBody = response.data
                        if (responseBody.has("FILE_LIST")) {
                            val jsonArray = responseBody.getAsJsonArray("FILE_LIST")
                            // An empty FILE_LIST does not count as found, and polling goes on.
                            if (jsonArray.size() > 0) {
                                fileListFound = true
                                for (jsonElement in jsonArray) {
                                    val item = jsonElement.asJsonObject
                                    val channelId = item.get("channel_id").asInt
                                    // A channel_id of 3 becomes "03", which matches the channel
                                    // format used in the stream name.
                                    val channelNumberString = String.format("%02d", channelId)
                                    val streaming = buildStreamUrl(channelNumberString,
                                        item.get("from_time").asLong, StreamType.RTMP)

                                    // The positional arguments are, in order: duration, start and
                                    // end date-time text, file name, then start and end time.
                                    playbackItems.add(
                                        PlaybackVideoListItem(
                                            item.get("duration").asString,
                                            item.get("from_date_time").asString,
                                            item.get("to_date_time").asString,
                                            item.get("filename").asString,
                                            item.get("from_time").asLong,
                                            item.get("to_time").asLong,
                                            videoUrl = streaming.first,
                                            channelNumber = String.format("%02d", item.get("channel_id").asInt),
                                            channelStatusUrl = streaming.second
                                        )
                                    )
                                }
                                // Since fileListFound is now true, this call goes straight to the
                                // else branch and shows the list.
                                loadFileList()
                            }
                        }
                    }
                }
                .doOnComplete {
                    // The timer is scheduled after every completed poll, including a successful
                    // one. Once fileListFound is set, the delayed call only renders the list
                    // again.
                    Observable.timer(10L, TimeUnit.SECONDS)
                        .doOnComplete { loadFileList() }.subscribe()
                }
                .subscribe()
        } else {
            runOnUiThread {
                showProgress(false)
                setupPlaybackList()
            }
        }
    }

    /**
     * A new adapter is built on each call, so repeated rendering replaces the previous one.
     */
    private fun setupPlaybackList() {
        rvPlaybackVideoList.layoutManager = LinearLayoutManager(this)
        playbackVideoAdapter = PlaybackVideoAdapter(this, this)
        rvPlaybackVideoList.adapter = playbackVideoAdapter
        playbackVideoAdapter.setData(playbackItems)

        no_data_view_white.visibility = View.GONE
        rvPlaybackVideoList.visibility = View.VISIBLE
        if (playbackItems.size == 0) {
            no_data_view_white.visibility = View.VISIBLE
            rvPlaybackVideoList.visibility = View.GONE
        }
    }

    override fun onPlaybackItemClick(liveVideoItem: PlaybackVideoListItem) {
        // Connectivity is checked before any playback request is sent.
        if (isInternetAvailable()) {
            playRecording(liveVideoItem)
        } else {
            showNoInternetMessage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback_video)
        initToolbar()
        initViews()
        LanguageUtils.setStatusBarColor(this, R.color.colorLiveStreamBg)
        toolbar.setNavigationIcon(R.drawable.ic_back_blue)
        // These extras are required, because videoData is lateinit and requestStreamingStatus
        // reads it right after this block.
        if (intent.extras != null) {
            vehicleId = intent.getIntExtra("vehicleId", 0)
            imeiNo = intent.getStringExtra("imeiNo")
            fromDate = intent.getLongExtra("fromDate", 0L)
            toDate = intent.getLongExtra("toDate", 0L)
            channelName = intent.getStringExtra("channelName")
            videoData = intent.getSerializableExtra("videoData") as VideoData
            channelNumber = intent.getStringExtra("channelNumber")
            channelReceiverUrl = intent.getStringExtra("channelReceiverUrl")
            channelCameraType = intent.getStringExtra("channelCameraType")
        }
        toolbar.title = channelName

        // The progress indicator is hidden by whichever path ends the chain: a refusal, an error
        // or the final render in loadFileList.
        showProgress(true)
        requestStreamingStatus(videoData)
    }
}
