/*
 * Callbacks for a dialog's OK and cancel choices.
 */
package core.common.base.listener

interface DialogListener {
    fun onOk()
    fun onCancel()
}
