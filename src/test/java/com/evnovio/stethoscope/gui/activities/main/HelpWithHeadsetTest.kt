/*
 * Checks that with a headset already plugged in at launch, the help opens on the long-touch page
 * and skips both headset pages, and that showHeadsetHelp can still bring up the first headset
 * page, which its close icon hides.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.extended.ExtApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test: the device manager keeps the first application of the JVM. */
@RunWith(RobolectricTestRunner::class)
class HelpWithHeadsetTest {
    @Test
    fun withHeadsetPluggedHelpStartsAtLongTouchPage() {
        // The plug broadcast is sent before the activity is built, so the headset state is known
        // when the help starts.
        ExtApplication.context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Handing back the banner's start with RESULT_OK lets the help begin once the looper is
        // idled.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        val pages = listOf(R.id.layout_help_bluetooth, R.id.layout_help_bluetooth_2, R.id.layout_help_long_touch)
        fun shownPage() = pages.indexOfFirst { main.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(2, shownPage())
        main.findViewById<View>(R.id.layout_help_long_touch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, shownPage())

        // showHeadsetHelp shows page 0 directly, with no looper idle before the check.
        main.showHeadsetHelp()
        assertEquals(0, shownPage())
        main.findViewById<View>(R.id.iv_close_bluetooth).performClick()
        assertEquals(-1, shownPage())
    }
}
