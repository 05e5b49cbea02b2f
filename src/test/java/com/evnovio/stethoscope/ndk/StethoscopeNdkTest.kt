/*
 * Sends sine and square blocks through the StethoscopeNdk processor. It checks that heart mode
 * passes 60 Hz and stops 500 Hz, that lung mode does the reverse, that gain scales the level, and
 * that loud input reaches the 16-bit limits.
 */
package com.evnovio.stethoscope.ndk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class StethoscopeNdkTest {
    /**
     * One shared processor, so each run sets rate, mode and gain first.
     */
    private val processor = StethoscopeNdk.getInstance()

    /** The output's left channel RMS for a tone, once the filter has settled. */
    private fun rmsOfTone(hz: Double, mode: Int, gain: Double = 1.0): Double {
        processor.configure(RATE, 1)
        processor.setMode(mode)
        processor.setOutGain(gain)
        var sum = 0.0
        var count = 0
        for (block in 0 until 120) {
            // block * 256 + it keeps the phase running across blocks.
            val input = ShortArray(256) { (8000 * sin(2 * PI * hz * (block * 256 + it) / RATE)).toInt().toShort() }
            val output = processor.process(input)
            assertEquals(512, output.size)
            for (i in output.indices step 2) assertEquals(output[i], output[i + 1])
            // Blocks 0 to 59, 15360 samples, are skipped while the filter settles. Only left
            // samples of blocks 60 to 119 enter the RMS.
            if (block >= 60) for (i in output.indices step 2) { sum += output[i] * output[i].toDouble(); count++ }
        }
        return sqrt(sum / count)
    }

    @Test
    fun heartAndLungBandsAndGain() {
        // A sine of amplitude 8000 has an RMS of about 5657, so 0.7 of it is about 3960 and 0.2
        // about 1131.
        val toneRms = 8000 / sqrt(2.0)
        assertTrue(rmsOfTone(60.0, HEART) > 0.7 * toneRms)
        assertTrue(rmsOfTone(60.0, LUNGS) < 0.2 * toneRms)
        assertTrue(rmsOfTone(500.0, LUNGS) > 0.7 * toneRms)
        assertTrue(rmsOfTone(500.0, HEART) < 0.2 * toneRms)
        assertEquals(0.5, rmsOfTone(500.0, LUNGS, 0.5) / rmsOfTone(500.0, LUNGS, 1.0), 0.05)
    }

    @Test
    fun loudInputIsClippedTo16Bits() {
        processor.configure(RATE, 1)
        processor.setMode(LUNGS)
        processor.setOutGain(1.0)
        val output = (0 until 40).flatMap { block ->
            processor.process(ShortArray(256) { if ((block * 256 + it) / 50 % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }).toList()
        }
        assertTrue(output.any { it == Short.MAX_VALUE || it == Short.MIN_VALUE })
    }

    companion object {
        const val RATE = 44100
        const val LUNGS = 0
        const val HEART = 1
    }
}
