package com.evnovio.stethoscope.gui.activities.main

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evnovio.stethoscope.R
import org.junit.Assert.assertTrue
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

/** What the main thread leaves uncaught from now on (a failing coroutine ends there), which on a phone ends the app. */
fun uncaughtOnMainThread(): List<Throwable> = CopyOnWriteArrayList<Throwable>().also { caught ->
    Thread.currentThread().setUncaughtExceptionHandler { _, e -> caught.add(e) }
}
