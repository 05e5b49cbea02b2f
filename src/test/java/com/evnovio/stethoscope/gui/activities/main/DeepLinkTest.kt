/*
 * Plays both phones in one Robolectric process. The receiver's WifiActivity shares an invite link.
 * Opening that link in main without Wi-Fi shows the no-Wi-Fi dialog and starts nothing. With Wi-Fi
 * on, it starts a transmitter that must end up connected in the receiver's room. Phone supplies
 * setup, the signalling server, activity starts and the until waits.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.widget.Button
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.gui.activities.wifi.WifiActivity
import com.evnovio.stethoscope.micnsd.HostAudio
import com.evnovio.stethoscope.micnsd.Phone
import com.evnovio.stethoscope.micnsd.Phone.shown
import com.evnovio.stethoscope.micnsd.Phone.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Invite links: the receiver's "invite transmitter" shares a short link to its own room; opened
 * while Wi-Fi is off it shows the no-Wi-Fi notice; opened with Wi-Fi on it starts a transmitter
 * that joins the inviting room, where the receiver screen waits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudio.OutputRate::class, HostAudio.Headphones::class])
class DeepLinkTest {
    @Test
    fun inviteLinkBringsTheTransmitterIntoTheReceiversRoom() {
        Phone.setUp()
        val server = Phone.signalling()
        val receiver = Phone.start(Intent(RuntimeEnvironment.getApplication(), WifiActivity::class.java).putExtra("key", "receiver"))
        until("the receiver's list") { shown(receiver, R.id.btn_invite_transmitter) }
        receiver.findViewById<Button>(R.id.btn_invite_transmitter).performClick()
        until("the share sheet") { shadowOf(receiver).peekNextStartedActivityForResult() != null }
        val share = shadowOf(receiver).nextStartedActivityForResult
        // The share sheet wraps the real intent, whose text is the link.
        val link = share.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val room = AppRTCUtils.roomAddress().roomId
        // The link carries another URI in its link parameter, and that URI's invite parameter is
        // the receiver's room id.
        assertEquals(room, Uri.parse(Uri.parse(link).getQueryParameter("link")).getQueryParameter("invite"))
        // Clears earlier started activities, so the checks below see only what the link itself
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()

        Phone.wifi(WifiManager.WIFI_STATE_DISABLED)
        val offline = Phone.main(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertNotNull(Phone.dialog(R.string.ad_message_no_wifi))
        // Without Wi-Fi the link starts no activity.
        assertNull(shadowOf(offline).nextStartedActivity)

        Phone.wifi(WifiManager.WIFI_STATE_ENABLED)
        // Returning from the share sheet moves the receiver on to its room screen.
        shadowOf(receiver).receiveResult(share.intent, Activity.RESULT_OK, null)
        until("the receiver screen") { shown(receiver, R.id.btn_save) }
        // From here this process also stands for the transmitter's phone, whose own room is another
        RuntimeEnvironment.getApplication().getSharedPreferences("apprtc", Context.MODE_PRIVATE).edit().clear().commit()
        // With Wi-Fi on, main answers the same link by starting an activity whose key extra is
        // transmitter.
        val opened = shadowOf(Phone.main(Intent(Intent.ACTION_VIEW, Uri.parse(link)))).nextStartedActivity
        assertEquals("transmitter", opened.getStringExtra("key"))
        val transmitter = Phone.start(opened)
        // Allows up to 60 s, because both sides must meet through the signalling server and
        // connect.
        until("both in the room, connected", 60_000) {
            shown(transmitter, R.id.layout_connect) && shown(receiver, R.id.iv_circle)
        }
        // Stops the signalling server from the start of the test, with a 1000 ms limit.
        server.stop(1000)
    }
}
