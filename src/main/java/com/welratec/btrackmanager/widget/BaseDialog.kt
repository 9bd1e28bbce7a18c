/*
 * A new AlertDialog is built on every show. OK calls onOk. Back or an outside tap calls onCancel
 * only when cancelable is true; otherwise OK is the only way to close it. Pressing OK never calls
 * onCancel.
 */
package com.welratec.btrackmanager.widget

import android.app.AlertDialog
import android.content.Context
import android.view.View
import core.common.base.listener.DialogListener

/** A dialog showing the given view with one OK button; closing it otherwise counts as cancel. */
class BaseDialog(
    private val context: Context,
    private val listener: DialogListener,
    private val view: View,
    private val okText: String,
    private val cancelable: Boolean
) {
    fun show() {
        AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(cancelable)
            .setPositiveButton(okText) { _, _ -> listener.onOk() }
            .setOnCancelListener { listener.onCancel() }
            .show()
    }
}
