/*
 * Runs the DectoneNdk engine in real time, with system properties pointing its microphone at a
 * file holding one second of a 60 Hz tone and its headphones at an output file. The recorder is
 * buffered, routed to file, paused and resumed, with sleeps between the steps. The test then
 * checks the recorded duration and amplitudes, the saved file and the headphone samples.
 */
package com.evnovio.stethoscope.ndk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** The engine with the device stand-in: the microphone reads a 60 Hz tone, the headphones write to a file. */
@RunWith(RobolectricTestRunner::class)
class DectoneNdkTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun engineFiltersToHeadphonesAndRecordsWithoutPausedTime() {
        val mic = File(folder.root, "mic.pcm")
        // 44100 16-bit samples in native byte order, 2 bytes each.
        val tone = ByteBuffer.allocate(44100 * 2).order(ByteOrder.nativeOrder())
        for (i in 0 until 44100) tone.putShort((12000 * sin(2 * PI * 60 * i / 44100)).toInt().toShort())
        mic.writeBytes(tone.array())
        val headphones = File(folder.root, "headphones.pcm")
        System.setProperty("stethoscope.mic.file", mic.path)
        System.setProperty("stethoscope.headphones.file", headphones.path)

        val engine = DectoneNdk.getInstance()
        val path = File(folder.root, "temp_record").path
        engine.setPath(path)
        engine.setMode(1)
        engine.setOutGain(1.0)
        assertTrue(engine.startRecordToBuffer())
        assertTrue(engine.start())
        assertTrue(engine.routeRecordToFile())
        Thread.sleep(600)
        assertTrue(engine.pauseRecorder())
        // The duration read at pause must stay exactly the same through the 500 ms sleep.
        val paused = engine.getCurrentTick().duration
        Thread.sleep(500)
        assertEquals(paused, engine.getCurrentTick().duration, 0.0)
        assertTrue(engine.resumeRecorder())
        Thread.sleep(300)
        assertTrue(engine.stop())                   // the processor is off

        val duration = engine.getCurrentTick().duration
        // About 600 ms before the pause plus 300 ms after it comes to near 900 ms, with room for
        // sleep timing.
        assertTrue("recorded $duration ms", duration in 700.0..1300.0)
        val amplitudes = engine.getAllAmplitudes()
        // One amplitude per 100 ms, within one, e.g. 900 ms gives 9.
        assertEquals((duration / 100).toInt().toDouble(), amplitudes.size.toDouble(), 1.0)
        assertEquals(path, engine.saveRecord())
        assertTrue(File(path).length() > 0)

        val out = ByteBuffer.wrap(headphones.readBytes()).order(ByteOrder.nativeOrder()).asShortBuffer()
        assertTrue(out.remaining() > 44100)         // over half a second of stereo blocks
        var loud = 0
        for (i in 0 until out.remaining() step 2) {
            // Samples alternate left and right, so each pair must be equal.
            assertEquals(out.get(i), out.get(i + 1))
            if (out.get(i) > 4000) loud++
        }
        assertTrue(loud > 100)                      // the heart band lets the 60 Hz tone through
        assertFalse(engine.release())
    }
}
