/*
 * Checks that the settings objects write each accepted value straight into the default shared
 * preferences. They refuse out-of-range values with IllegalArgumentException while keeping the old
 * value. Profile compression keeps the GUI choice apart from the effective type.
 */
package com.evnovio.stethoscope.models

import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.gui.extended.ExtApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One test: the settings are singletons that keep the preferences of the first application of
 * the JVM (one JVM per test class).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsKeepValuesInRange() {
        val sp = PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)
        val settings = ExtApplication.stethoscopeSettings
        settings.outputGain = 0.75
        assertEquals(0.75f, sp.getFloat("SP Amplifier", 0f))
        // 1.5 lies outside the allowed range, so the setter throws and 0.75 stays.
        assertThrows(IllegalArgumentException::class.java) { settings.outputGain = 1.5 }
        assertEquals(0.75, settings.outputGain, 0.0)
        settings.mode = 1
        assertEquals(1, sp.getInt("SP Mode New", 0))

        val profile = ExtApplication.profileSettings
        profile.setCompressionTypeGUI(3)
        profile.setCompressionAuto(true)
        // With auto on, the effective type reads 4 whatever the GUI holds. Turning auto off makes
        // the GUI's 3 effective.
        assertEquals(4, profile.getCompressionType())
        assertEquals(3, profile.getCompressionTypeGUI())
        profile.setCompressionTypeGUI(3) // a type chosen while auto is on waits for auto off
        assertEquals(4, profile.getCompressionType())
        profile.setCompressionAuto(false)
        assertEquals(3, profile.getCompressionType())
        assertEquals(false, sp.getBoolean("SP Compression AUTO", true))

        // -1.0 is accepted, so the range includes its lower bound, while -1.1 just past it is
        // refused.
        profile.setBass(-1.0)
        assertThrows(IllegalArgumentException::class.java) { profile.setBass(-1.1) }
        assertThrows(IllegalArgumentException::class.java) { profile.setTreb(1.1) }
        assertThrows(IllegalArgumentException::class.java) { profile.setOutputGain(1.1) }
        assertEquals(-1.0, profile.getBass(), 0.0)
        assertEquals(-1.0f, sp.getFloat("SP Bass", 0f))
    }
}
