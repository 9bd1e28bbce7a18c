package com.welratec.btrackmanager.ui.activity.livecamera.mdvr

import com.welratec.btrackmanager.widget.BaseActivity

/** Opened by this code only; it offers no job of its own here. */
class LiveImageActivity : BaseActivity()
