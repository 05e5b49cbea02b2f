/*
 * Handles the close icon through a save-or-discard dialog: -1 stops the recorder and returns to
 * idle at once, 1 saves under a timestamp name and leaves the stop to onSaved; other values do
 * nothing.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.view.View
import com.evnovio.stethoscope.utils.adSaveRecordShow

internal class ToolbarCloseClickListener(val fragment: OfflineFragment) : View.OnClickListener{

    override fun onClick(v: View?) {
        adSaveRecordShow(fragment.requireActivity()) { adEvent: Int ->
            when(adEvent) {
                -1 -> {
                    fragment.recorder.stopRecorder()
                    // back to the idle state
                    fragment.updateUI(OfflineFragment.STATE_IDLE)
                }
                1 -> {
                    // Set before saveRecord so onSaved already sees it.
                    fragment.isCloseAfterSaveRecord = true
                    fragment.recorder.saveRecord("Record_${System.currentTimeMillis() / 1000}")
                }
            }
        }
    }
}
