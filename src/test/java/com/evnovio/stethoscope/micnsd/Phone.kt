package com.evnovio.stethoscope.micnsd

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.gui.activities.main.MainActivity
import com.evnovio.stethoscope.gui.activities.wifi.WifiActivity
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository
import com.evnovio.signalling.SignallingServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/**
 * An app process standing for a phone in the Wi-Fi tests: what the host gives it (microphone,
 * Wi-Fi on loopback, codecs, permissions) and the steps a user takes on it.
 */
object Phone {
    const val SERVICE_TYPE = "_probonjore._tcp."

    /** Runs the main looper (its clock kept with real time) until the condition holds. */
    fun until(what: () -> String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowMainLooper().idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for " + what())
            Thread.sleep(10)
        }
    }

    fun until(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) = until({ what }, timeoutMs, condition)

    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP Headset Help 1", false).commit()
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress())
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        wifi(WifiManager.WIFI_STATE_ENABLED)
        ShadowAudioRecord.setSourceProvider { record -> Tone(record) }
        // The AAC codec: the encoder passes a PCM block through, the decoder strips the ADTS headers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16384, 16384) { input, output ->
            while (input.remaining() > 7) {
                val at = input.position()
                val length = ((input.get(at + 3).toInt() and 3) shl 11) or
                        ((input.get(at + 4).toInt() and 0xFF) shl 3) or ((input.get(at + 5).toInt() and 0xFF) ushr 5)
                output.put(input.duplicate().position(at + 7).limit(at + length) as java.nio.ByteBuffer)
                input.position(at + length)
            }
        })
    }

    fun wifi(state: Int) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state))
        shadowMainLooper().idle()
    }

    fun main(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The Wi-Fi tab, then the transmitter or receiver choice: the Wi-Fi screen it opens. */
    fun openWifi(main: MainActivity, choice: Int): WifiActivity {
        main.bottomMenu.selectedItemId = R.id.navigation_wifi
        until("the Wi-Fi tab") { main.findViewById<View>(choice) != null }
        main.findViewById<View>(choice).performClick()
        return start(shadowOf(main).nextStartedActivityForResult.intent)
    }

    fun start(intent: Intent): WifiActivity = Robolectric.buildActivity(WifiActivity::class.java, intent).setup().get()

    /** Hands the Wi-Fi screen's result back to the main screen, as Android does when it finishes. */
    fun returnTo(main: MainActivity, wifi: WifiActivity) {
        until("the Wi-Fi screen to close") { wifi.isFinishing }
        shadowOf(main).receiveResult(wifi.intent, shadowOf(wifi).resultCode, shadowOf(wifi).resultIntent)
        shadowMainLooper().idle()
    }

    fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id)?.isShown == true

    /** The dialog on screen, if any (with that message, when one is given). */
    fun dialog(message: Int? = null): AlertDialog? {
        val dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } ?: return null
        val text = dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()
        return if (message == null || text == RuntimeEnvironment.getApplication().getString(message)) dialog else null
    }

    fun answer(button: Int, message: Int? = null) {
        until("a dialog") { dialog(message) != null }
        dialog(message)!!.getButton(button).performClick()
        shadowMainLooper().idle()
    }

    fun records() = RecordsRepository.getInstance().allRecords.value?.size ?: 0

    fun nsd(): ShadowNsdManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))

    /** This phone's registration as the network announces it. */
    fun registration(): NsdServiceInfo? {
        val key = NsdServiceInfo().apply { serviceName = "Android " + Build.DEVICE; serviceType = SERVICE_TYPE }
        return nsd().getRegistrationListener(key)?.let { nsd().getRegisteredServiceInfo(it) }
    }

    /** The network's part: another phone's registration reaches this phone's discovery and resolving. */
    fun discover(name: String, port: Int) {
        val found = NsdServiceInfo().apply { serviceName = name; serviceType = SERVICE_TYPE }
        until("discovery") { nsd().getDiscoveryListeners(SERVICE_TYPE)?.isNotEmpty() == true }
        nsd().getDiscoveryListeners(SERVICE_TYPE)!!.forEach { it.onServiceFound(found) }
        nsd().getResolveListeners(found)!!.forEach {
            it.onServiceResolved(NsdServiceInfo().apply {
                serviceName = name; serviceType = SERVICE_TYPE
                host = InetAddress.getLoopbackAddress(); this.port = port
            })
        }
    }

    /** The room signalling server on a free loopback port, which this process's app then uses. */
    fun signalling(): SignallingServer {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(AppRTCUtils.PROP_PORT, port.toString())
        return SignallingServer(port).also { server ->
            server.start()
            until("the signalling server") {
                runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess
            }
        }
    }

    /** The microphone: a 440 Hz tone at half scale, in real time while the AudioRecord records. */
    private class Tone(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private var start = 0L
        private var count = 0L

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                start = 0
                return 0
            }
            if (start == 0L) {
                start = System.nanoTime()
                count = 0
            }
            val rate = record.sampleRate
            for (i in 0 until size) data[offset + i] = (16384 * sin(2 * PI * 440 * (count + i) / rate)).toInt().toShort()
            count += size
            val wait = start + count * 1_000_000_000L / rate - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            return size
        }
    }
}

/** The other phone's process, started by this test: it says lines on its output and hears commands. */
class OtherPhone(phone: Class<*>, vararg properties: Pair<String, String>) : AutoCloseable {
    private val said = LinkedBlockingQueue<String>()
    private val output = ConcurrentLinkedDeque<String>()
    private val process: Process

    init {
        val jvm = ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("-D") || it.startsWith("-Xmx") }
        process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path")) + jvm + properties.map { "-D${it.first}=${it.second}" } +
                listOf("org.junit.runner.JUnitCore", phone.name)).redirectErrorStream(true).start()
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine {
                output.add(it)
                if (output.size > 100) output.poll()
                if (it.startsWith("PHONE ")) said.add(it.removePrefix("PHONE "))
            }
        }
    }

    fun tell(command: String) {
        process.outputStream.write("$command\n".toByteArray())
        process.outputStream.flush()
    }

    /** Waits for the other phone to say a line starting with word; gives the rest of the line. */
    fun await(word: String, timeoutMs: Long = 60_000): String {
        var line: String? = null
        Phone.until({ "the other phone to say '$word'; it printed:\n" + output.joinToString("\n") }, timeoutMs) {
            while (line == null) {
                val next = said.poll() ?: break
                if (next == word || next.startsWith("$word ")) line = next
            }
            if (line == null && !process.isAlive && said.isEmpty())
                throw AssertionError("The other phone ended; it printed:\n" + output.joinToString("\n"))
            line != null
        }
        return line!!.removePrefix(word).trim()
    }

    fun exitCode(): Int {
        if (!process.waitFor(30, TimeUnit.SECONDS)) throw AssertionError("The other phone did not end")
        return process.exitValue()
    }

    fun printed() = output.joinToString("\n")

    /** Runs the test's steps; a failure also shows what the other phone printed. */
    fun <T> check(steps: () -> T): T = try {
        steps()
    } catch (e: Throwable) {
        throw AssertionError(e.message + "\nThe other phone (alive " + process.isAlive + ") printed:\n" + printed(), e)
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}

/** In the other phone's process: lines to the test that started it, and its commands. */
object Starter {
    private val heard = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { heard.add(it) } }
    }

    fun say(line: String) {
        println("PHONE $line")
        System.out.flush()
    }

    fun hear(command: String, timeoutMs: Long = 60_000) =
        Phone.until("the command '$command'", timeoutMs) { heard.peek() == command && heard.poll() != null }
}
