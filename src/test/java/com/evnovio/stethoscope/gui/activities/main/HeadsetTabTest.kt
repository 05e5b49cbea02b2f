/*
 * Drives the Headset tab with real touch events in one long Robolectric test. Two system
 * properties redirect the microphone to the tone file and the headphones to a temp file, so both
 * recorded and played-back sound can be checked. Headset plug broadcasts and permission grants set
 * the preconditions for each step. Every step leaves the shared recorder, records repository and
 * settings as the next step expects, so the steps cannot be reordered or split. The private
 * helpers plug, hold and tap send input and then drain the main looper, while waitLooping polls
 * for work done on other threads.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.Manifest
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.recorder.DectoneRecord
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.RandomAccessFile

/** The Headset tab as a user works it, in touch mode (the default): one test, the app's singletons keep state. */
@RunWith(RobolectricTestRunner::class)
class HeadsetTabTest {
    @Test
    fun holdToListenAndRecordPauseSaveCloseUnplug() {
        val app = RuntimeEnvironment.getApplication()
        val headphones = File.createTempFile("headphones", ".pcm").apply { deleteOnExit() }
        // Both properties are set before the activity is built; the tone file feeds the input and
        // the empty temp file collects what is played to the headphones.
        System.setProperty("stethoscope.mic.file", toneMicFile().path)
        System.setProperty("stethoscope.headphones.file", headphones.path)
        // Clearing the first help flag keeps the timed help pages off the tab; commit writes the
        // value at once, before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP Headset Help 1", false).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        val rec = activity.findViewById<View>(R.id.layout_btn_rec)
        val time = activity.findViewById<TextView>(R.id.tv_time)
        val recorder = MediaManager.getDectoneRecorder()
        // Only the holder is kept; each save changes its value, which the waits below read again.
        val records = MediaManager.getRecordsRepository().allRecords

        // a permission request the system cancels (no results) records nothing
        plug(1)
        // Without the permission, holding makes a request; answering it with empty arrays is how
        // the system reports a cancelled request.
        hold(rec)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        // 200 ms of looper time lets any delayed start run, so IDLE shows that none happened.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(State.IDLE, recorder.state)
        plug(0)
        // Granting through the shadow application makes later permission checks pass without a new
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // no headset: holding shows the headset help
        hold(rec)
        val help = activity.findViewById<View>(R.id.layout_help_bluetooth)
        assertEquals(View.VISIBLE, help.visibility)
        help.performClick()

        plug(1)
        // With the headset plugged in and the permission granted, a hold starts recording to file.
        hold(rec)
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        // The wait is in real time, because the clock text is updated from work on other threads;
        // 00:01 means at least a second has been recorded.
        waitLooping { time.text == "00:01" }
        // Sound reaches the headphones file while recording.
        assertTrue(lastBlockSounds(headphones))
        tap(rec, MotionEvent.ACTION_UP) // releasing pauses
        assertEquals(State.PAUSED, recorder.state)
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Saving also starts a new recording at once, so the wait needs both the record and the
        // state.
        waitLooping { records.value?.size == 1 && recorder.state == State.RECORDING_TO_FILE }
        val saved = records.value!![0]
        assertTrue(saved.title.startsWith("Record_"))
        // Length is in milliseconds, and about one amplitude is stored per 100 ms, so about 900 ms
        // gives at least 9 amplitudes.
        assertTrue(saved.length in 900..1500)
        assertTrue(saved.amplitudes.size >= 9)
        // The length read back from the saved file's metadata must equal the length the repository
        // reports.
        assertEquals(saved.length, DectoneRecord(saved.path).metaData.length)

        // the save went on into a new file; a tap pauses, close and "no" discards it
        tap(rec, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertEquals(State.PAUSED, recorder.state)
        closeAnswering(activity, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(State.IDLE, recorder.state)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)

        val mode = ExtApplication.stethoscopeSettings.mode
        activity.findViewById<View>(R.id.iv_btn_mode).performClick()
        // The button must flip the mode between 0 and 1, so 1 - mode is the expected value either
        // way.
        assertEquals(1 - mode, ExtApplication.stethoscopeSettings.mode)
        // Progress 30 must give a gain of 0.3, so the gain is progress divided by 100.
        activity.findViewById<SeekBar>(R.id.sb_amplifier).progress = 30
        assertEquals(0.3, ExtApplication.stethoscopeSettings.outputGain, 1e-6)

        // unplugging stops the engine and the recorder
        hold(rec)
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        plug(0)
        // The unplug broadcast alone brings the recorder back to IDLE.
        assertEquals(State.IDLE, recorder.state)
        // After 100 ms of real time, the last block in the headphones file must hold only zero
        // bytes.
        Thread.sleep(100)
        assertFalse(lastBlockSounds(headphones))

        // close and "yes" saves and leaves
        plug(1)
        hold(rec)
        // Waiting for 00:00 first makes sure the clock has restarted for this recording before a
        // full second is awaited.
        waitLooping { time.text == "00:00" }
        waitLooping { time.text == "00:01" }
        closeAnswering(activity, AlertDialog.BUTTON_POSITIVE)
        waitLooping { records.value?.size == 2 }
        assertTrue(activity.isFinishing)
        // The new save is at index 0 and is dated after the first one, so the list runs newest
        // first.
        assertTrue(records.value!![0].date > saved.date)

        // the screen goes while recording: the recorder's updates after its view is gone do nothing
        closeWhileRecording(controller, recorder) { hold(rec) }
    }

    /**
     * Sends the headset-plug broadcast with state 1 for plugged in and 0 for unplugged, then runs
     * what it queued on the main looper.
     */
    private fun plug(state: Int) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Advances the main looper by 500 ms after the down event, so delayed work posted by it runs,
     * then drains whatever that work posted.
     */
    private fun hold(view: View) {
        tap(view, MotionEvent.ACTION_DOWN)
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper()
    }

    private fun tap(view: View, vararg actions: Int) {
        // Every event has down time 0 and the point (10, 10); only the action differs.
        for (action in actions) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the 2048 bytes that end at the file's last 4-byte boundary: for a 10002-byte file it
     * seeks to 10002 - 2048 - 2 = 7952 and reads up to 10000. Any non-zero byte counts as sound.
     */
    private fun lastBlockSounds(file: File) = RandomAccessFile(file, "r").use { raf ->
        val block = ByteArray(2048)
        raf.seek(raf.length() - block.size - raf.length() % 4)
        raf.readFully(block)
        block.any { it != 0.toByte() }
    }
}
