package com.welratec.btrackmanager.ui.activity

import com.welratec.btrackmanager.widget.BaseActivity

/** Opened by this code only; it offers no job of its own here. */
class ActivationActivity : BaseActivity()
