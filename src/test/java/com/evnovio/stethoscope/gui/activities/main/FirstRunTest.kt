/*
 * Walks one first launch of the main screen end to end on Robolectric. MainActivity starts the
 * banner for a result, and the test fires the banner video's prepared and completion callbacks by
 * hand. The cancelled result then hands control back to the main screen, whose help pages advance
 * on the main looper's clock or on taps. A second MainActivity is then built in the same JVM with
 * a view intent, and it must start WifiActivity and nothing else. The parts cannot be reordered,
 * because later ones read preferences and application state that earlier ones left.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.VideoView
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.banner.BannerActivity
import com.evnovio.stethoscope.gui.activities.wifi.WifiActivity
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** One test: the app's singletons keep the first application of the JVM. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    /**
     * Read on each use, so every access gets the shadow of the main looper; idle and idleFor
     * advance its clock, and that is what drives the 3 s help timers below.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun firstRunShowsBannerAndTimedHelpThenLaterRunOpensLinkAtOnce() {
        // setup() runs the whole start-up sequence through resume, so the banner request has
        // already been made when get() returns.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The recorded start is kept because its intent builds the banner below and is handed back
        // to receiveResult.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(BannerActivity::class.java.name, started.intent.component!!.className)
        assertEquals(7856, started.requestCode)

        // The banner plays raw/ads, then shows its texts; close finishes it
        val banner = Robolectric.buildActivity(BannerActivity::class.java, started.intent).setup().get()
        val video = banner.findViewById<VideoView>(R.id.videoView)
        val shadowVideo = shadowOf(video)
        // The shadow only records the URI given to the VideoView, so just its raw resource suffix
        // is compared; the rest of the URI depends on the package.
        assertTrue(shadowVideo.videoURIString.endsWith("/raw/ads"))
        assertEquals(View.INVISIBLE, banner.findViewById<View>(R.id.tv_banner_title).visibility)
        // The shadow never prepares or completes the video on its own, so the test calls the
        // stored listeners itself; the new MediaPlayer is only the argument.
        shadowVideo.onPreparedListener.onPrepared(MediaPlayer())
        // isPlaying turns true only if the prepared listener started the view.
        assertTrue(video.isPlaying)
        shadowVideo.onCompletionListener.onCompletion(MediaPlayer())
        assertEquals(View.VISIBLE, banner.findViewById<View>(R.id.tv_banner_title).visibility)
        assertEquals(View.VISIBLE, banner.findViewById<View>(R.id.tv_banner_know_more).visibility)
        banner.findViewById<View>(R.id.iv_banner_close).performClick()
        assertTrue(banner.isFinishing)

        // Back in the main screen the help pages follow 3 s apart; a tap skips one
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        looper.idle()
        // shownPage gives the index of the first visible overlay in this order, or -1 when none is
        // visible.
        val pages = listOf(R.id.layout_help_bluetooth, R.id.layout_help_bluetooth_2, R.id.layout_help_long_touch)
        val menu = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        fun shownPage() = pages.indexOfFirst { main.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(0, shownPage())
        // While the help runs, the Records item in the bottom menu stays disabled.
        assertFalse(menu.findItem(R.id.navigation_records).isEnabled)
        // 2900 ms keeps page 0 up and 100 ms more reaches 3000 ms, so the page changes at 3 s and
        // not before.
        looper.idleFor(Duration.ofMillis(2900))
        assertEquals(0, shownPage())
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(1, shownPage())
        // Tapping the second page's close icon moves on to the third page without waiting for its
        // timer.
        main.findViewById<View>(R.id.iv_close_bluetooth_2).performClick()
        looper.idle()
        assertEquals(2, shownPage())
        assertFalse(menu.findItem(R.id.navigation_settings).isEnabled)
        // After the last page's 3 s no overlay is visible, the menu is enabled again and the help
        // flag is stored as false.
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(-1, shownPage())
        assertTrue(menu.findItem(R.id.navigation_settings).isEnabled)
        // The default of true makes a missing key fail the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("SP Headset Help 1", true))

        // A later launch shows no banner and opens the dynamic link straight away
        shadowOf(main).clearNextStartedActivities()
        // The enabled Wi-Fi state is broadcast before the second activity is built, so it has
        // already been sent when the link is handled during setup.
        ExtApplication.context.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        // The target URL is percent-encoded into the link parameter, so its own ? and & stay
        // inside one value; its ip, room7, must come back as the ip extra.
        val link = Uri.parse("https://stethoscope.page.link/?link=" + Uri.encode("https://app.example/?ip=room7&port=0"))
        val later = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val wifi = shadowOf(later).nextStartedActivity
        // A second read coming back null shows that nothing else, banner included, was started.
        assertNull(shadowOf(later).nextStartedActivity)
        assertEquals(WifiActivity::class.java.name, wifi.component!!.className)
        assertEquals("receiver", wifi.getStringExtra("key"))
        assertEquals("room7", wifi.getStringExtra("ip"))

        // An overlay shown on its own is hidden by the next tap
        later.showLongPressedHelp()
        assertEquals(View.VISIBLE, later.findViewById<View>(R.id.layout_help_long_touch).visibility)
        later.findViewById<View>(R.id.layout_help_long_touch).performClick()
        assertEquals(View.INVISIBLE, later.findViewById<View>(R.id.layout_help_long_touch).visibility)
        // Once the lone overlay is hidden, the Wi-Fi item in the menu is enabled.
        assertTrue(later.findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_wifi).isEnabled)
    }
}
