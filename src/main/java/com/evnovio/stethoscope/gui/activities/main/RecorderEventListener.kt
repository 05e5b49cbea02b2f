/*
 * Applies recorder callbacks to OfflineFragment on the main thread. Progress updates the
 * visualizer and timer; a finished save reads the fragment's close, continue and touch-mode fields
 * to return to idle, record into a new file or open the records tab. A failed save shows an error,
 * returns to idle and clears both flags.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.widget.TextView
import android.widget.Toast
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.customViews.RecorderVisualizer
import com.evnovio.stethoscope.ndk.recorder.MicRecord
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import com.evnovio.stethoscope.utils.getTimerString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecorderEventListener(private val fragment: OfflineFragment) : IDectoneRecorder.Listener {

    /**
     * The view work is posted to the main thread, since this callback may not arrive there. The
     * recorder outlives the fragment's view: an update that comes after the view is gone is dropped.
     */
    override fun onProgressChanged(amplitude: Byte, currentPosition: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            if (fragment.view == null) return@launch
            fragment.requireView().findViewById<RecorderVisualizer>(R.id.recorder_visualizer).progress(amplitude, currentPosition)
            fragment.requireView().findViewById<TextView>(R.id.tv_time).text = getTimerString(currentPosition)
        }
    }

    override fun onStopped() {
    }

    override fun onSaveStarted() {
    }

    /**
     * Branches are checked in order and touch mode always takes the first. Outside it: close true,
     * continue false stops and goes idle; continue true, close false opens a new file; both false,
     * or both true, opens the records tab.
     */
    override fun onSaved(record: MicRecord?) {
        GlobalScope.launch(Dispatchers.Main) {
            when {
                (fragment.isCloseAfterSaveRecord && !fragment.isContinueAfterSaveRecord) || fragment.isTouchMode -> {
                    fragment.isCloseAfterSaveRecord = false
                    fragment.recorder.stopRecorder()
                    // back to the idle state
                    fragment.updateUI(OfflineFragment.STATE_IDLE)
                }
                !fragment.isCloseAfterSaveRecord && fragment.isContinueAfterSaveRecord -> {
                    fragment.isContinueAfterSaveRecord = false
                    // If no new file opens, the screen keeps its current state.
                    if (fragment.recorder.routeRecordToFile()) {
                        // recording state
                        fragment.updateUI(OfflineFragment.STATE_RECORDING)
                    }
                }
                else -> fragment.mainActivity.bottomMenu.selectedItemId = R.id.navigation_records
            }
        }
    }

    override fun onSaveFail(record: MicRecord?) {
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(
                fragment.requireActivity(),
                fragment.getString(R.string.main_error_save_record),
                Toast.LENGTH_SHORT
            ).show()
            // back to the idle state
            fragment.updateUI(OfflineFragment.STATE_IDLE)
            fragment.isCloseAfterSaveRecord = false
            fragment.isContinueAfterSaveRecord = false
        }
    }
}
