/*
 * Every field starts as 0 or empty text, so an unset field is never null.
 */
package com.welratec.btrackmanager.model

import java.io.Serializable

/** A vehicle's camera set, or one of its channels. */
class VideoData : Serializable {
    var totalChannel = 0
    var receiverUrl = ""
    var cameraTypeName = ""
    var channelNumber = ""
    var channelTitle = ""
    var broadcastUrl = ""
}
