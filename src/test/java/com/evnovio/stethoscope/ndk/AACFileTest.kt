/*
 * Drives AACFile's recorder with a generated 440 Hz tone through create, buffering, routing to
 * file, a mark, pause and resume. It then checks the tick, the amplitude list and that the saved
 * file is a run of ADTS frames. A second test checks that rejected creates still leave a later
 * valid create able to succeed.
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
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AACFileTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Gives RATE * ms / 1000 samples of a 440 Hz sine at amplitude 10000, e.g. 500 ms gives 22050
     * samples.
     */
    private fun tone(ms: Int) = ShortArray(RATE * ms / 1000) { (10000 * sin(2 * PI * 440 * it / RATE)).toInt().toShort() }

    @Test
    fun recorderCountsTicksPausesMarksAndSavesAdts() {
        val path = File(folder.root, "temp_record").path
        val file = AACFile.newInstance()
        assertTrue(file.create(RATE, 1, 0, path))
        assertEquals("", file.saveRecord())          // nothing recorded, nothing saved

        assertTrue(file.startRecordToBuffer())
        file.write(tone(500))
        assertTrue(file.routeRecordToFile())
        file.write(tone(500))
        file.addMark()
        file.write(tone(300))
        assertTrue(file.pauseRecorder())
        file.write(tone(1000))                       // paused: not recorded, not counted
        assertTrue(file.resumeRecorder())
        file.write(tone(200))

        val tick = file.getCurrentTick()
        // 500 buffered + 500 + 300 + 200 = 1500 ms. The buffered part counts and the paused 1000
        // ms do not.
        assertEquals(1500.0, tick.duration, 1.0)
        val amplitudes = file.getAllAmplitudes()
        assertEquals(15, amplitudes.size)            // one per 100 ms
        assertEquals(1, amplitudes.count { it < 0 })
        assertTrue(amplitudes[10] < 0)               // the mark lands in the tick after 1000 ms
        assertTrue(amplitudes.all { kotlin.math.abs(it) in 0.1f..1f })

        assertEquals(path, file.saveRecord())
        assertAdts(File(path).readBytes())
        file.close()
    }

    @Test
    fun failedCreatesDoNotUseUpTheTwoFiles() {
        // Channel count 3 is rejected each time.
        repeat(3) { assertFalse(AACFile.newInstance().create(RATE, 3, 0, File(folder.root, "x").path)) }
        val file = AACFile.newInstance()
        assertTrue(file.create(RATE, 1, 0, File(folder.root, "temp_record").path))
        file.close()
    }

    private fun assertAdts(bytes: ByteArray) {
        var offset = 0
        var frames = 0
        while (offset < bytes.size) {
            assertEquals(0xFF, bytes[offset].toInt() and 0xFF)
            // The 0xF6 mask keeps the sync bits and the two layer bits, which must be 0, and
            // ignores the ID and protection bits.
            assertEquals(0xF0, bytes[offset + 1].toInt() and 0xF6)
            // The 13-bit frame length, header included, takes the low 2 bits of byte 3, all of
            // byte 4 and the top 3 bits of byte 5.
            val length = (bytes[offset + 3].toInt() and 3 shl 11) or
                (bytes[offset + 4].toInt() and 0xFF shl 3) or (bytes[offset + 5].toInt() and 0xFF ushr 5)
            offset += length
            frames++
        }
        assertEquals(bytes.size, offset)
        // 1500 ms at 44100 Hz is 66150 samples, so more than 64 frames.
        assertTrue(frames > 1500 * RATE / 1000 / 1024)  // AAC frames hold 1024 samples
    }

    companion object {
        const val RATE = 44100
    }
}
