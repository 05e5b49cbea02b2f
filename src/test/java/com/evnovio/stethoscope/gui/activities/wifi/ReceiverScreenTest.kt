/*
 * Drives WifiActivity in receiver mode under Robolectric, using the shared Phone helpers to set
 * up, wait and answer dialogs. The first test aims the app's signalling port at a loopback port
 * where nothing listens, so the room link fails. It then starts a real SignallingServer and a
 * WebSocket Member that joins the same room in the transmitter's place. Member keeps every text
 * frame it hears, which lets the test wait for the receiver's entry and its pause command. The
 * second test destroys the transmitters' list right after the invite click and checks that no
 * activity starts afterwards.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.singnaling.CommandMessage
import com.evnovio.stethoscope.apprtc.singnaling.Envelope
import com.evnovio.stethoscope.apprtc.singnaling.Message
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.micnsd.HostAudio
import com.evnovio.stethoscope.micnsd.Phone
import com.evnovio.stethoscope.micnsd.Phone.shown
import com.evnovio.stethoscope.micnsd.Phone.until
import com.google.gson.Gson
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertFalse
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
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The receiver screen reached from a room link: it closes by itself when the room cannot be
 * reached; in a room it follows the transmitter's pause and resume, sends its own, and on hang-up
 * asks whether to save what it heard. The transmitters' list closed before its invite link comes
 * back shares nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudio.OutputRate::class, HostAudio.Headphones::class])
class ReceiverScreenTest {
    @Test
    fun receiverScreenFollowsTheRoom() {
        Phone.setUp()
        // Binding port 0 yields a free loopback port, and use closes that socket at once, so
        // nothing listens there. The property is set before Phone.start so the app dials that dead
        // port.
        System.setProperty(AppRTCUtils.PROP_PORT, ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }.toString())
        // link puts the room name in the "ip" extra and 0 in the "port" extra.
        val unreachable = Phone.start(link("room-1"))
        assertTrue(shown(unreachable, R.id.tv_description))
        // Without a room, the timer must be hidden and saving disabled; the assertion fails if
        // either holds.
        assertFalse(shown(unreachable, R.id.tv_time) || unreachable.findViewById<Button>(R.id.btn_save).isEnabled)
        until("the screen to close without a room") { unreachable.isFinishing }

        // signalling() picks another free port, overwrites the same property and waits until the
        // server accepts a socket, so the next room link reaches it.
        val server = Phone.signalling()
        // connectBlocking returns after the handshake; onOpen has then sent the join for room-2.
        val transmitter = Member("room-2").apply { connectBlocking() }
        val wifi = Phone.start(link("room-2"))
        // The receiver screen counts as in the room once this exact frame reaches the member.
        until("the receiver in the room") { "{\"cmd\":\"entered\"}" in transmitter.heard }

        // The transmitter's pause enables saving, shows the timer and hides the recording circle
        // on the receiver.
        transmitter.command(CommandMessage.Command.pause)
        until("paused") { wifi.findViewById<Button>(R.id.btn_save).isEnabled && shown(wifi, R.id.tv_time) && !shown(wifi, R.id.iv_circle) }
        transmitter.command(CommandMessage.Command.resume)
        until("recording") { shown(wifi, R.id.iv_circle) && !wifi.findViewById<Button>(R.id.btn_save).isEnabled }
        // The receiver's own record button sends pause through the room; only the command field is
        // matched inside the frame.
        wifi.findViewById<View>(R.id.layout_btn_rec).performClick()
        until("the pause sent to the transmitter") { transmitter.heard.any { "\"command\":\"pause\"" in it } }
        // Pausing from the receiver's side enables saving too.
        assertTrue(wifi.findViewById<Button>(R.id.btn_save).isEnabled)

        // Leaving the room makes the receiver show receiver_disconnected, and that dialog's
        // negative button closes the screen.
        transmitter.closeBlocking()
        Phone.answer(DialogInterface.BUTTON_NEGATIVE, R.string.receiver_disconnected)
        until("the screen to close") { wifi.isFinishing }
        server.stop(1000)
    }

    @Test
    fun listClosedBeforeItsInviteLinkSharesNothing() {
        Phone.setUp()
        val list = Robolectric.buildActivity(WifiActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WifiActivity::class.java).putExtra("key", "receiver")).setup()
        until("the transmitters' list") { shown(list.get(), R.id.btn_invite_transmitter) }
        list.get().findViewById<View>(R.id.btn_invite_transmitter).performClick()
        list.destroy() // the screen is gone before the link comes back
        // Idling runs the work posted for the invite link, which now happens after the screen is
        // destroyed.
        shadowMainLooper().idle()
        // A null next started activity means the destroyed list started no share.
        assertNull(shadowOf(list.get()).nextStartedActivity)
    }

    private fun link(room: String) = Intent(RuntimeEnvironment.getApplication(), WifiActivity::class.java)
        .putExtra("key", "receiver").putExtra("ip", room).putExtra("port", 0)

    /** The other member of the room, standing for the transmitter. */
    private class Member(private val room: String) : WebSocketClient(URI.create(AppRTCUtils.roomAddress(room).wsUrl)) {
        // Frames are added on the client's reading thread while the test thread searches them,
        // hence a copy-on-write list.
        val heard = CopyOnWriteArrayList<String>()

        // Wraps the command in a Message of type Command inside an Envelope addressed to this
        // room, serialized by Gson.
        fun command(command: CommandMessage.Command) =
            send(Gson().toJson(Envelope(room, Message(Message.Type.Command, CommandMessage(command)))))

        override fun onOpen(handshake: ServerHandshake) = send("{\"cmd\":\"join\",\"room\":\"$room\"}")
        override fun onMessage(message: String) {
            heard.add(message)
        }

        // Closing and errors are ignored; the test reacts only to what is heard.
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }
}
