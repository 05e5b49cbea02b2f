package com.evnovio.stethoscope.gui.activities.main

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Polls [condition] while real time passes (the engine and the recorder's timers run on their own threads). */
fun waitLooping(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

/** A microphone input for the device stand-in: one second of a 150 Hz tone, 16-bit mono PCM at 44.1 kHz. */
fun toneMicFile(): File = File.createTempFile("mic", ".pcm").apply {
    deleteOnExit()
    writeBytes(ByteArray(88200).also { pcm ->
        for (i in 0 until 44100) {
            val s = (12000 * Math.sin(2 * Math.PI * 150 * i / 44100)).toInt()
            pcm[2 * i] = s.toByte()
            pcm[2 * i + 1] = (s shr 8).toByte()
        }
    })
}

/** Taps the screen's close icon and answers the save question with [button]. */
fun closeAnswering(activity: MainActivity, button: Int) {
    activity.findViewById<View>(R.id.iv_close).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    ShadowLooper.idleMainLooper()
}

/**
 * Starts recording with [start], then closes the screen while the recorder goes on: its updates
 * after the view is gone leave nothing uncaught on the main thread (a failing coroutine ends there),
 * which on a phone would end the app.
 */
fun closeWhileRecording(controller: ActivityController<MainActivity>, recorder: IDectoneRecorder, start: () -> Unit) {
    val uncaught = CopyOnWriteArrayList<Throwable>()
    Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
    start()
    assertEquals(State.RECORDING_TO_FILE, recorder.state)
    controller.pause().stop().destroy()
    Thread.sleep(700)
    ShadowLooper.idleMainLooper()
    recorder.stopRecorder()
    assertEquals(listOf<Throwable>(), uncaught)
}
