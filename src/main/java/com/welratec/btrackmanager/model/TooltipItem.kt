package com.welratec.btrackmanager.model

import java.io.Serializable

/** A vehicle as the map's tooltip holds it, with its cameras. */
class TooltipItem(var videoData: VideoData) : Serializable
