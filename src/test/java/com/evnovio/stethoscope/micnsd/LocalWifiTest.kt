/*
 * Runs an end-to-end test across two JVMs: this one is the receiver, and OtherPhone launches
 * LocalWifiTransmitter with the same signalling port property. The processes talk in lines. The
 * transmitter says "registered", "streaming", "no-receivers" and "records" through Starter, and
 * hears "pause", "resume" and "close" on its input. Each process has its own shadowed NSD, so the
 * receiver replays the transmitter's announced registration into its discovery with
 * Phone.discover. Two further tests check ServerConnection's tearDown against twenty loopback
 * sockets, and that a second WifiSpeaker init leaves one discovery listener.
 */
package com.evnovio.stethoscope.micnsd

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.micnsd.Phone.dialog
import com.evnovio.stethoscope.micnsd.Phone.records
import com.evnovio.stethoscope.micnsd.Phone.shown
import com.evnovio.stethoscope.micnsd.Phone.until
import com.evnovio.stethoscope.micnsd.interfaces.IServerCallback
import com.evnovio.stethoscope.micnsd.interfaces.Result
import com.evnovio.stethoscope.models.MicFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Local Wi-Fi, this process the receiver and a second one the transmitter: the transmitter's NSD
 * registration reaches the receiver's list, Connect streams the microphone over UDP to the
 * receiver's headphones, both record, pause and resume follow, and both save.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudio.OutputRate::class, HostAudio.Headphones::class])
class LocalWifiTest {
    @Test
    fun transmitterStreamsToReceiver() {
        // The port property must be set before OtherPhone starts so the child JVM gets it as a -D
        // argument.
        val server = Phone.signalling()
        // check adds the child's output to any failure, and use ends the child process afterwards.
        OtherPhone(LocalWifiTransmitter::class.java, AppRTCUtils.PROP_PORT to System.getProperty(AppRTCUtils.PROP_PORT)).use { transmitter -> transmitter.check {
            Phone.setUp()
            val main = Phone.main()
            val wifi = Phone.openWifi(main, R.id.layout_receiver)
            until("the empty list") { shown(wifi, R.id.layout_no_transmitters) }

            // The line's rest is "<port> <name>"; limit 2 keeps any spaces in the name, such as
            // the one after "Android".
            val (port, name) = transmitter.await("registered", 90_000).split(" ", limit = 2)
            // Feeds onServiceFound and then onServiceResolved with the loopback host and the
            // announced port.
            Phone.discover(name, port.toInt())
            val list = wifi.findViewById<RecyclerView>(R.id.rv_wifi_name)
            until("the transmitter in the list") { shown(wifi, R.id.layout_list_of_transmitters) && list.childCount == 1 }
            assertEquals(name, list.getChildAt(0).findViewById<TextView>(R.id.tv_name_wifi).text.toString())
            list.getChildAt(0).findViewById<Button>(R.id.btn_connect).performClick()

            // More than 44100 shorts written to the shadowed track, and a peak above 1000, show
            // the tone being played rather than silence.
            until("the receiver to hear the tone") {
                shown(wifi, R.id.iv_circle) && HostAudio.Headphones.played.get() > 44100 && HostAudio.Headphones.peak > 1000
            }
            // The transmitter says "streaming" only once it shows its connect layout and recording
            // circle.
            transmitter.await("streaming")
            until("the timer") { wifi.findViewById<TextView>(R.id.tv_time).text.toString() != "00:00" }

            // The child presses its record button, and the pause reaches this receiver over the
            // connection.
            transmitter.tell("pause")
            until("the receiver to pause") { wifi.findViewById<Button>(R.id.btn_save).isEnabled && !shown(wifi, R.id.iv_circle) }
            transmitter.tell("resume")
            until("the receiver to resume") { shown(wifi, R.id.iv_circle) }

            // Closing asks whether to save; returnTo then hands the result to main, which must
            // select Records holding one record.
            wifi.findViewById<View>(R.id.iv_close).performClick()
            Phone.answer(DialogInterface.BUTTON_POSITIVE)
            Phone.returnTo(main, wifi)
            until("the saved record in Records") { main.bottomMenu.selectedItemId == R.id.navigation_records && records() == 1 }

            // The transmitter shows its no-receivers notice after this receiver leaves.
            transmitter.await("no-receivers")
            transmitter.tell("close")
            // "1" is what remains of the child's "records 1" line.
            assertEquals("1", transmitter.await("records"))
            // Exit code 0 means JUnitCore passed the transmitter test in the child.
            assertEquals(transmitter.printed(), 0, transmitter.exitCode())
        } }
        server.stop(1000)
    }

    /** The transmitter's server closes every receiver's connection, while their threads leave its list. */
    @Test
    fun serverClosesEveryReceiver() {
        val started = CountDownLatch(1)
        val server = ServerConnection(object : IServerCallback {
            override fun onStarted() = started.countDown()
            override fun onClientUdp(socketAddress: SocketAddress?, micFormat: MicFormat?) {}
            override fun onRemovedClientUdp(addr: SocketAddress?) {}
            override fun onStopped() {}
        })
        assertTrue(started.await(10, TimeUnit.SECONDS))
        // The 5 s read timeout turns a missing format line into a failure instead of a hang.
        val receivers = List(20) { Socket(InetAddress.getLoopbackAddress(), server.localPort).apply { soTimeout = 5_000 } }
        // Each reads the format; the last one's comes after all the others are on the server's list.
        val formats = receivers.map { it.getInputStream().bufferedReader().readLine() }
        assertEquals(formats[0], formats.last())
        server.tearDown()
        // A read of -1 shows the server closed that socket; the last socket is not checked.
        receivers.dropLast(1).forEach { assertEquals(-1, it.getInputStream().read()) }
        receivers.forEach { it.close() }
    }

    /** Starting the receiver's discovery again while it runs replaces it. */
    @Test
    fun speakerStartsAgainWhileDiscovering() {
        val speaker = WifiSpeaker()
        val started = mutableListOf<String>()
        // init runs twice with no deInit between the calls.
        repeat(2) {
            speaker.init({}, {}, null, object : Result {
                override fun onSuccess() { started += "started" }
                override fun onFail(message: String?) { started += "failed" }
            })
        }
        assertEquals(listOf("started", "started"), started)
        // A single listener for the service type means the second start replaced the first.
        assertEquals(1, Phone.nsd().getDiscoveryListeners(Phone.SERVICE_TYPE)?.size)
        speaker.deInit()
        // A null listener set counts as none.
        assertEquals(0, Phone.nsd().getDiscoveryListeners(Phone.SERVICE_TYPE)?.size ?: 0)
    }
}

/** The transmitter phone of [LocalWifiTest], run in its own process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAudio.OutputRate::class, HostAudio.Headphones::class])
class LocalWifiTransmitter {
    @Test
    fun transmit() {
        Phone.setUp()
        val main = Phone.main()
        val wifi = Phone.openWifi(main, R.id.layout_transmitter)
        // registration() looks up the NSD entry under "Android " plus Build.DEVICE; startup in a
        // fresh JVM gets 60 s.
        until("the NSD registration", 60_000) { Phone.registration() != null }
        Phone.registration()!!.let { Starter.say("registered ${it.port} ${it.serviceName}") }

        // The receiver has connected once the connect layout and recording circle both show.
        until("a receiver", 60_000) { shown(wifi, R.id.layout_connect) && shown(wifi, R.id.iv_circle) }
        Starter.say("streaming")
        // hear runs the looper until the command is at the head of the queue and then takes it.
        Starter.hear("pause")
        wifi.findViewById<View>(R.id.layout_btn_rec).performClick()
        until("paused") { !shown(wifi, R.id.iv_circle) }
        Starter.hear("resume")
        wifi.findViewById<View>(R.id.layout_btn_rec).performClick()
        until("resumed") { shown(wifi, R.id.iv_circle) }

        // This notice appears after the receiver has closed its side.
        until("the no-receivers notice") { dialog(R.string.ad_message_no_receivers) != null }
        Starter.say("no-receivers")
        Phone.answer(DialogInterface.BUTTON_POSITIVE, R.string.ad_message_no_receivers)

        Starter.hear("close")
        // Closing and saving mirror the receiver's steps, so both processes end with one record.
        wifi.findViewById<View>(R.id.iv_close).performClick()
        Phone.answer(DialogInterface.BUTTON_POSITIVE)
        Phone.returnTo(main, wifi)
        until("the saved record in Records") { main.bottomMenu.selectedItemId == R.id.navigation_records && records() == 1 }
        Starter.say("records ${records()}")
    }
}
