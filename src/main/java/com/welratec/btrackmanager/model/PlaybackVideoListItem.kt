package com.welratec.btrackmanager.model

/** One recording a vehicle's camera holds. */
class PlaybackVideoListItem(
    val duration: String,
    val fromDateTime: String,
    val toDateTime: String,
    val filename: String,
    val fromTime: Long,
    val toTime: Long,
    val videoUrl: String,
    val channelNumber: String,
    val channelStatusUrl: String
)
