/*
 * Checks the profile settings dialog in both directions. Values stored through
 * ExtApplication.profileSettings must appear on its radio buttons, switch and seek bars. Changes
 * made on those controls must then reach the default shared preferences once the close icon is
 * tapped.
 */
package com.evnovio.stethoscope.utils

import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.slides.SlidesActivity
import com.evnovio.stethoscope.gui.extended.ExtApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** One test: ProfileSettings keeps the preferences of the first application of the JVM. */
@RunWith(RobolectricTestRunner::class)
class ProfileDialogTest {
    @Test
    fun profileDialogShowsStoredValuesAndWritesChangesBack() {
        val profile = ExtApplication.profileSettings
        profile.setMode(3)
        profile.setCompressionTypeGUI(3)
        profile.setBass(-0.5)
        profile.setTreb(0.5)
        profile.setOutputGain(0.8)
        profile.setDenoiser(2)
        val activity = Robolectric.buildActivity(SlidesActivity::class.java).setup().get()
        adSettingsShow(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun check(id: Int) = dialog.findViewById<CompoundButton>(id)!!
        fun bar(id: Int) = dialog.findViewById<SeekBar>(id)!!
        assertTrue(check(R.id.rbtn_mode_3).isChecked)
        assertFalse(check(R.id.rbtn_mode_1).isChecked)
        // A stored compression type of 3 leaves the auto switch off and puts the bar at 3.
        assertFalse(check(R.id.switch_compression_auto).isChecked)
        assertEquals(3, bar(R.id.sb_compression).progress)
        // Bass -0.5 shows as 25 and treble 0.5 as 75, so the -1..1 range spans the 0..100 bar:
        // (-0.5 + 1) × 50 = 25. Later, 100 and 0 come back as 1.0 and -1.0.
        assertEquals(25, bar(R.id.sb_low_freq).progress)
        assertEquals(75, bar(R.id.sb_high_freq).progress)
        assertEquals(80, bar(R.id.sb_amplifier).progress)
        assertEquals(2, bar(R.id.sb_denoiser).progress)

        check(R.id.rbtn_mode_2).performClick()
        bar(R.id.sb_compression).progress = 1
        // Turning auto compression on disables the bar, yet the manually chosen 1 is still what
        // gets stored.
        check(R.id.switch_compression_auto).performClick()
        assertFalse(bar(R.id.sb_compression).isEnabled)
        bar(R.id.sb_low_freq).progress = 100
        bar(R.id.sb_high_freq).progress = 0
        bar(R.id.sb_amplifier).progress = 30
        bar(R.id.sb_denoiser).progress = 0
        // The preferences are read only after this tap, which also dismisses the dialog.
        dialog.findViewById<android.view.View>(R.id.iv_close)!!.performClick()
        assertFalse(dialog.isShowing)

        val sp = PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)
        assertEquals(2, sp.getInt("SP Mode", 0))
        assertEquals(1, sp.getInt("SP Compression Type", 0))
        assertTrue(sp.getBoolean("SP Compression AUTO", false))
        assertEquals(1.0f, sp.getFloat("SP Bass", 0f))
        assertEquals(-1.0f, sp.getFloat("SP Treb", 0f))
        assertEquals(0.3f, sp.getFloat("SP Amplifier", 0f))
        assertEquals(0, sp.getInt("SP Denoiser", -1))
        // getCompressionType reports 4 although the stored type is 1, so with auto on it does not
        // simply return the stored value.
        assertEquals(4, profile.getCompressionType())
    }
}
