/*
 * Wraps AlertDialog.Builder so callers get a titled two-button dialog wired to one AlertListener.
 */
package core.common.base.dialog

import android.app.AlertDialog
import android.content.Context

/** Two-button alert: the first button runs onConfirm, the second onCancel. */
object AlertDialogHelper {
    interface AlertListener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * This overload makes the dialog cancelable.
     */
    @JvmStatic
    fun show(context: Context, title: String, message: String, firstButton: String, secondButton: String,
             listener: AlertListener) = show(context, title, message, firstButton, secondButton, true, listener)

    @JvmStatic
    fun show(context: Context, title: String, message: String, firstButton: String, secondButton: String,
             cancelable: Boolean, listener: AlertListener) {
        // No cancel listener is set, so closing a cancelable dialog with back or an outside tap
        // calls neither onConfirm nor onCancel.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(firstButton) { _, _ -> listener.onConfirm() }
            .setNegativeButton(secondButton) { _, _ -> listener.onCancel() }
            .show()
    }
}
