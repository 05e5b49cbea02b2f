/*
 * Exercises the Offline tab with touch mode off, so each click on the record button starts, pauses
 * or resumes instead of needing a hold. The tone file feeds the microphone and the permission is
 * granted up front. saveAs drives the save dialog by filling its name field and pressing the
 * chosen button, and closeAnswering answers the close question. Each part depends on the recorder
 * state, the records and the selected tab that the previous part left.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder.State
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Offline tab with touch mode off (taps): one test, the app's singletons keep state. */
@RunWith(RobolectricTestRunner::class)
class OfflineTabTest {
    @Test
    fun recordPauseResumeContinueSaveAndClose() {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("stethoscope.mic.file", toneMicFile().path)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("SP Headset Help 1", false).putBoolean("sp_key_touch_mode", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val menu = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Selecting the menu item switches to the Offline tab, and the idle lets its views exist
        // before they are looked up.
        menu.selectedItemId = R.id.navigation_offline
        ShadowLooper.idleMainLooper()
        val rec = activity.findViewById<View>(R.id.layout_btn_rec)
        val time = activity.findViewById<TextView>(R.id.tv_time)
        val recorder = MediaManager.getDectoneRecorder()
        val records = MediaManager.getRecordsRepository().allRecords

        tap(rec)
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        waitLooping { time.text == "00:01" }
        tap(rec)
        assertEquals(State.PAUSED, recorder.state)
        // About 1 s recorded, 600 ms paused, then 700 ms more: the saved take should be near 1.7
        // s, which the 1500..2300 ms range below allows for.
        Thread.sleep(600) // paused time is not recorded
        tap(rec)
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        Thread.sleep(700)
        tap(rec)

        // "continue" saves under the new name and records on into a new file
        saveAs(activity, "Lungs A", AlertDialog.BUTTON_NEGATIVE)
        waitLooping { records.value?.size == 1 && recorder.state == State.RECORDING_TO_FILE }
        val first = records.value!![0]
        assertEquals("Lungs A", first.title)
        // The path is the records directory plus the typed name and .aac.
        assertEquals(File(RecordsRepository.getRecordsDirPath(), "Lungs A.aac").path, first.path)
        assertTrue("${first.length} ms", first.length in 1500..2300)
        // About one amplitude per 100 ms: an 1800 ms record should have 18 amplitudes, give or
        // take 3.
        assertEquals(first.length / 100.0, first.amplitudes.size.toDouble(), 3.0)
        // Seeing 00:00 first confirms the clock restarted for the new file before a second is
        // awaited.
        waitLooping { time.text == "00:00" }
        waitLooping { time.text == "00:01" }

        // "save" keeps the offered name and opens the Records tab
        tap(rec)
        // A null name leaves the offered Record_ name; the positive button saves and switches to
        // Records.
        saveAs(activity, null, AlertDialog.BUTTON_POSITIVE)
        waitLooping { menu.selectedItemId == R.id.navigation_records }
        assertEquals(2, records.value!!.size)
        assertTrue(records.value!![0].title.startsWith("Record_"))
        // Newest first: the new Record_ save is at index 0 and Lungs A is at index 1.
        assertEquals("Lungs A", records.value!![1].title)

        // a record of no length fails to save, which the tab shows; close and "no" discards
        menu.selectedItemId = R.id.navigation_offline
        ShadowLooper.idleMainLooper()
        tap(activity.findViewById(R.id.layout_btn_rec))
        tap(activity.findViewById(R.id.layout_btn_rec))
        // Answering yes tries to save; the failure shows the save-error toast, leaves the recorder
        // IDLE and keeps two records.
        closeAnswering(activity, AlertDialog.BUTTON_POSITIVE)
        waitLooping { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.main_error_save_record) }
        assertEquals(State.IDLE, recorder.state)
        assertEquals(2, records.value!!.size)
        // A fresh recording closed with no is discarded, the recorder goes IDLE and the bottom
        // menu is visible again.
        tap(activity.findViewById(R.id.layout_btn_rec))
        closeAnswering(activity, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(State.IDLE, recorder.state)
        assertEquals(View.VISIBLE, menu.visibility)

        // the screen closes while recording: the recorder's updates after its view is gone do nothing
        closeWhileRecording(controller, recorder) { tap(activity.findViewById(R.id.layout_btn_rec)) }
    }

    /**
     * Clicks btn_save, types the name into the dialog's edit_text when one is given, presses the
     * button and drains the looper; the save itself finishes later, so callers wait on the
     * records.
     */
    private fun saveAs(activity: MainActivity, name: String?, button: Int) {
        activity.findViewById<View>(R.id.btn_save).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (name != null) dialog.findViewById<EditText>(R.id.edit_text)!!.setText(name)
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * With touch mode off, a click alone toggles the recorder; draining the looper runs what the
     * click posted.
     */
    private fun tap(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }
}
