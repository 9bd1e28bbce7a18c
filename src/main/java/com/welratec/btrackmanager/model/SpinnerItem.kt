/*
 * An id and its display text for one spinner entry.
 */
package com.welratec.btrackmanager.model

class SpinnerItem(val spinnerId: String, val spinnerText: String)
