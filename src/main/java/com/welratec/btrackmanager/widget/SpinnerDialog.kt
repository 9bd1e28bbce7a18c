/*
 * Shows a list of SpinnerItem texts in a plain Dialog and reports the tapped item's id and text to
 * one OnItemCheckListener. Call setItems before showing: it stores the list that the click handler
 * indexes into and builds the adapter from that same list, so a row's position always matches its
 * item.
 */
package com.welratec.btrackmanager.widget

import android.app.Dialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import app.core.common.listener.OnItemCheckListener
import com.welratec.btrackmanager.model.SpinnerItem

/** A picker dialog: lists the items with the selected one checked; a tap reports it and closes. */
class SpinnerDialog(context: Context, style: Int, cancelable: Boolean) : Dialog(context, style) {
    private val listView = ListView(context)
    private var items: List<SpinnerItem> = emptyList()
    private var listener: OnItemCheckListener? = null

    init {
        setCancelable(cancelable)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // The dialog closes after the listener runs, and also when no listener has been set.
        listView.setOnItemClickListener { _, _, position, _ ->
            listener?.onItemChecked(items[position].spinnerId, items[position].spinnerText)
            dismiss()
        }
        setContentView(listView)
    }

    fun setItems(items: List<SpinnerItem>, selectedId: String) {
        this.items = items
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, items.map { it.spinnerText })
        listView.setItemChecked(items.indexOfFirst { it.spinnerId == selectedId }, true)
    }

    fun setOnItemCheckListener(listener: OnItemCheckListener) {
        this.listener = listener
    }
}
