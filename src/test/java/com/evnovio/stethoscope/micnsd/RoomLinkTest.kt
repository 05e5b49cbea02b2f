/*
 * Runs the receiver side of a two-phone room link in this JVM and the transmitter side,
 * RoomLinkTransmitter, in a second process started by OtherPhone. The two sides stay in step
 * through short text lines. The transmitter says a keyword with Starter.say and this side picks it
 * up with await, while tell here releases the transmitter's Starter.hear. Each test starts the
 * signalling server first and stops it last, and each UI step waits with until for a visible
 * result before the next one runs.
 */
package com.evnovio.stethoscope.micnsd

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.gui.activities.wifi.WifiActivity
import com.evnovio.stethoscope.micnsd.Phone.records
import com.evnovio.stethoscope.micnsd.Phone.shown
import com.evnovio.stethoscope.micnsd.Phone.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/**
 * Room link, this process the receiver and a second one the transmitter: the transmitter's
 * "invite receiver" link opened here reaches the receiver screen, which joins the room and hears
 * the transmitter over the data channel; pause and resume travel both ways; hanging up saves on
 * both sides. A transmitter screen closed before its invite link comes back shares nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudio.OutputRate::class, HostAudio.Headphones::class])
class RoomLinkTest {
    @Test
    fun receiverOpensInviteAndHearsTransmitter() {
        val server = Phone.signalling()
        // The port property is passed on so the second process gets the same value. The block runs
        // inside use, so the other phone is closed before the server stops.
        OtherPhone(RoomLinkTransmitter::class.java, AppRTCUtils.PROP_PORT to System.getProperty(AppRTCUtils.PROP_PORT)).use { transmitter -> transmitter.check {
            Phone.setUp()
            // await returns the text after the keyword, here the shared link, and allows up to 90
            // s for the transmitter to get its room.
            val link = transmitter.await("link", 90_000)
            val main = Phone.main(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            val started = shadowOf(main).nextStartedActivity
            assertEquals(WifiActivity::class.java.name, started.component!!.className)
            assertEquals("receiver", started.getStringExtra("key"))
            // The -1 default tells a missing extra apart from the expected 0.
            assertEquals(0, started.getIntExtra("port", -1))
            val wifi = Phone.start(started)

            until("the receiver to hear the tone") {
                // Both a played count and a peak level are required, so a shown circle over
                // silence does not pass.
                shown(wifi, R.id.iv_circle) && HostAudio.Headphones.played.get() > 44100 && HostAudio.Headphones.peak > 1000
            }
            transmitter.await("streaming")
            until("the timer") { wifi.findViewById<TextView>(R.id.tv_time).text.toString() != "00:00" }

            // Pausing on the receiver enables save. The transmitter sees its circle disappear and
            // answers "paused".
            wifi.findViewById<View>(R.id.layout_btn_rec).performClick()
            assertTrue(wifi.findViewById<Button>(R.id.btn_save).isEnabled)
            transmitter.await("paused")
            // This releases the transmitter's hear("resume"), which clicks record over there. The
            // receiver must follow, with save disabled again.
            transmitter.tell("resume")
            until("the receiver to follow the resume") { shown(wifi, R.id.iv_circle) && !wifi.findViewById<Button>(R.id.btn_save).isEnabled }

            wifi.findViewById<View>(R.id.iv_close).performClick()
            // Confirming the close dialog saves here. The transmitter's "saved N" line carries its
            // own record count, so "1" means each side saved one.
            Phone.answer(DialogInterface.BUTTON_POSITIVE)
            until("the saved record") { wifi.isFinishing && records() == 1 }
            assertEquals("1", transmitter.await("saved"))
            // The other process's printed output is the failure message if its exit code is not 0.
            assertEquals(transmitter.printed(), 0, transmitter.exitCode())
        } }
        server.stop(1000)
    }

    @Test
    fun transmitterClosedBeforeItsInviteLinkSharesNothing() {
        val server = Phone.signalling()
        Phone.setUp()
        val transmitter = Robolectric.buildActivity(WifiActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WifiActivity::class.java).putExtra("key", "transmitter")).setup()
        val invite = transmitter.get().findViewById<Button>(R.id.btn_invite_receiver)
        // The invite button having a listener is taken as the room being ready.
        until("this phone's room", 60_000) { invite.hasOnClickListeners() }
        invite.performClick()
        transmitter.destroy() // the screen is gone before the link comes back
        // Idling the main looper runs what was posted for the returning link, so a share sheet
        // started after destroy would show up in the next check.
        shadowMainLooper().idle()
        assertNull(shadowOf(transmitter.get()).nextStartedActivity)
        server.stop(1000)
    }
}

/** The transmitter phone of [RoomLinkTest], run in its own process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudio.OutputRate::class, HostAudio.Headphones::class])
class RoomLinkTransmitter {
    @Test
    fun transmit() {
        Phone.setUp()
        val main = Phone.main()
        val wifi = Phone.openWifi(main, R.id.layout_transmitter)
        val invite = wifi.findViewById<Button>(R.id.btn_invite_receiver)
        until("this phone's room", 60_000) { invite.hasOnClickListeners() }
        invite.performClick()
        until("the share sheet") { shadowOf(wifi).peekNextStartedActivity() != null }
        // The started activity's EXTRA_INTENT holds the share intent, and the link is that
        // intent's EXTRA_TEXT.
        val share = shadowOf(wifi).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        Starter.say("link " + share.getStringExtra(Intent.EXTRA_TEXT))

        until("the receiver", 60_000) { shown(wifi, R.id.layout_connect) && shown(wifi, R.id.iv_circle) }
        Starter.say("streaming")
        until("the receiver's pause") { !shown(wifi, R.id.iv_circle) }
        Starter.say("paused")
        // Blocks until the receiver tells "resume". The record click then resumes the room.
        Starter.hear("resume")
        wifi.findViewById<View>(R.id.layout_btn_rec).performClick()

        // The receiver hangs up, so this side only waits for its screen to finish with one saved
        // record.
        until("the receiver to hang up", 60_000) { wifi.isFinishing && records() == 1 }
        Starter.say("saved ${records()}")
    }
}
