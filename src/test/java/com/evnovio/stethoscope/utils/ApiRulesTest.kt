/*
 * getTimerString must truncate leftover milliseconds and let minutes pass 59 instead of adding
 * hours, so 3,725,000 ms gives 62 minutes 5 seconds. checkBoundsOrThrowError must accept both ends
 * of the range and throw a RuntimeException with a fixed message outside it.
 */
package com.evnovio.stethoscope.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class ApiRulesTest {
    @Test
    fun timerStringCountsMinutesPastAnHour() {
        assertEquals("00:00", getTimerString(999))
        assertEquals("02:05", getTimerString(125_000))
        assertEquals("62:05", getTimerString(3_725_000))
    }

    @Test
    fun boundsAreInclusiveAndOutsideThrows() {
        checkBoundsOrThrowError(0.0, 1.0, 0.0)
        checkBoundsOrThrowError(0.0, 1.0, 1.0)
        for (outside in listOf(-0.01, 1.01)) {
            try {
                checkBoundsOrThrowError(0.0, 1.0, outside)
                throw AssertionError("no error for $outside")
            } catch (e: RuntimeException) {
                assertEquals("Value out of range [0.0..1.0], value = $outside", e.message)
            }
        }
    }
}
