/*
 * Callback that hands on a checked item's id and its name.
 */
package app.core.common.listener

interface OnItemCheckListener {
    fun onItemChecked(checkId: String, checkName: String)
}
