package com.welratec.btrackmanager.model

/** A map the user can choose, and whether it is the default. */
class MapTypeBean(var mapId: Int, var mapName: String, var isDefaultMap: Boolean)
