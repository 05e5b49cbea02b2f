/*
 * Six callbacks for a listener to implement; onChoose, onShare and onDelete receive the MicRecord
 * they concern.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.view.View

import com.evnovio.stethoscope.ndk.recorder.MicRecord

interface ItemActionListener {
    fun onPlay()
    fun onMode(view: View, isPressed: Boolean)
    fun onDetails()
    fun onChoose(record: MicRecord)
    fun onShare(record: MicRecord)
    fun onDelete(record: MicRecord)
}
