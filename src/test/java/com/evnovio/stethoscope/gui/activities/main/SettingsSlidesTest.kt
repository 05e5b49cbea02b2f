/*
 * Checks the Settings tab: its touch-mode switch writes the preference and shows the stored value
 * when the tab is opened again, and its link and slides entries start the expected activities. The
 * slides show four titled pictures in order. On the last slide, back does not finish them, and
 * they finish only when the banner they start for a result returns.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.banner.BannerActivity
import com.evnovio.stethoscope.gui.activities.slides.SlidesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsSlidesTest {
    /**
     * Drains the main looper, so fragment views created by a tab switch exist before they are
     * looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun settingsTabKeepsTouchModeOpensLinkAndSlides() {
        val sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Clearing the first help flag keeps the help pages off the screen.
        sp.edit().putBoolean("SP Headset Help 1", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicks the bottom navigation item's own view to open Settings.
        main.findViewById<View>(R.id.navigation_settings).performClick()
        idle()
        val switch = main.findViewById<SwitchCompat>(R.id.switch_mode)
        // Touch mode starts on; one click must store false, and the default of true in the read
        // makes a missing key fail the check.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(sp.getBoolean("sp_key_touch_mode", true))
        // After a round trip through Headset, the switch is looked up again and must now show the
        // stored false.
        main.findViewById<View>(R.id.navigation_headset).performClick()
        main.findViewById<View>(R.id.navigation_settings).performClick()
        idle()
        assertFalse(main.findViewById<SwitchCompat>(R.id.switch_mode).isChecked)

        main.findViewById<View>(R.id.settings_link).performClick()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The settings link opens an ACTION_VIEW intent with an http URI.
        assertEquals("http", link.data!!.scheme)
        main.findViewById<View>(R.id.settings_hack).performClick()
        val slidesIntent = shadowOf(main).nextStartedActivity
        assertEquals(SlidesActivity::class.java.name, slidesIntent.component!!.className)

        val slides = Robolectric.buildActivity(SlidesActivity::class.java, slidesIntent).setup().get()
        val next = slides.findViewById<Button>(R.id.btn_next)
        val titles = listOf(R.string.slide_1_title, R.string.slide_2_title, R.string.slide_3_title, R.string.slide_4_title)
        val pictures = listOf(R.drawable.png_slide_1, R.drawable.png_slide_2, R.drawable.png_slide_3, R.drawable.png_slide_4)
        // Slide i is checked after i clicks on next; createdFromResId ties the shown image to its
        // drawable resource.
        for (i in 0..3) {
            if (i > 0) next.performClick()
            assertEquals(slides.getString(titles[i]), slides.findViewById<TextView>(R.id.tv_title).text.toString())
            assertEquals(pictures[i], shadowOf(slides.findViewById<ImageView>(R.id.iv_slide).drawable).createdFromResId)
        }
        assertEquals(slides.getString(R.string.slide_finish), next.text.toString())
        // Back on the last slide must leave the activity open.
        slides.onBackPressed()
        assertFalse(slides.isFinishing)
        next.performClick()
        // The finish button starts the banner for a result, and the slides stay open until that
        // result, here RESULT_CANCELED, comes back.
        val banner = shadowOf(slides).nextStartedActivityForResult
        assertEquals(BannerActivity::class.java.name, banner.intent.component!!.className)
        assertFalse(slides.isFinishing)
        shadowOf(slides).receiveResult(banner.intent, Activity.RESULT_CANCELED, null)
        assertTrue(slides.isFinishing)
    }
}
