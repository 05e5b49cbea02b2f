/*
 * Keeps the main screen's record list and help-sequence state across activity recreation.
 * nextHelpPage posts a runnable on a Handler bound to the creating thread's looper, which
 * publishes the next page to currentPageHelp every 3000 ms and stops after publishing 3.
 * closeHelpPage advances a running sequence at once, or returns true when none is running.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.os.Handler

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.recorder.MicRecord

class MainViewModel : ViewModel() {
    val listRecords: LiveData<List<MicRecord>> = MediaManager.getRecordsRepository().allRecords
    val isDevicePlugged: Boolean?
        get() = ExtApplication.deviceManager.isPluggedDevice.value
    private val handler = Handler()
    val currentPageHelp = MutableLiveData<Int>()
    private var isHelpShowing = false

    fun startHelpPage() {
        nextHelpPage()
    }

    fun closeHelpPage(): Boolean {
        if (isHelpShowing) {
            // Cancel the pending page switch and show the next page at once
            handler.removeMessages(0)
            nextHelpPage()
        }
        // After an advance isHelpShowing is true again, so this returns false; true means nothing
        // was running.
        return !isHelpShowing
    }

    private fun nextHelpPage() {
        isHelpShowing = true
        val runnable: Runnable = object : Runnable {
            override fun run() {
                var page = currentPageHelp.value ?: -1
                // Starting from a null value, an unplugged device gets 0, 1, 2, 3 three seconds
                // apart. If plugged in at start, -1 becomes 1, so 2 then 3 follow and pages 0 and
                // 1 are skipped.
                if (ExtApplication.deviceManager.isPluggedDevice.value == true && page == -1) {
                    page = 1
                }
                currentPageHelp.value = page + 1
                if (page < 2) handler.postDelayed(this, 3000)
                else isHelpShowing = false
            }
        }
        handler.post(runnable)
    }
}
