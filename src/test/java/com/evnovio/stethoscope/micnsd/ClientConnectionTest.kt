/*
 * Checks ClientConnection, the receiver's side of the local link, through a callback that appends
 * one word per event to a synchronized list. handleMessage takes JSON lines directly: a MicFormat
 * reports the format, and a Status of "pause" or "transmit" reports paused or resumed. Any other
 * line throws IllegalArgumentException before any callback runs. The socket tests play the
 * transmitter with a loopback ServerSocket to check connectToServer, tearDown and the error path.
 * The list is synchronized because the connection's own thread reports events while the test
 * thread polls it.
 */
package com.evnovio.stethoscope.micnsd

import com.evnovio.stethoscope.micnsd.interfaces.IClientCallback
import com.evnovio.stethoscope.models.MicFormat
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/** The receiver reads the transmitter's lines: its microphone format, then pause and transmit. */
@RunWith(RobolectricTestRunner::class)
class ClientConnectionTest {
    private val heard = Collections.synchronizedList(mutableListOf<String>())
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh connection and an
     * empty heard.
     */
    private val connection = ClientConnection(object : IClientCallback {
        override fun onMicServer(message: MicFormat) {
            heard += "format ${message.sampleRate} ${message.bufferSize}"
        }

        override fun onServerConnected() {
            heard += "connected"
        }

        override fun onServerClosed() {
            heard += "closed"
        }

        override fun onConnectionError() {
            heard += "error"
        }

        override fun onServerPaused() {
            heard += "paused"
        }

        override fun onServerResumed() {
            heard += "resumed"
        }
    })

    @Test
    fun formatAndStatusAsTheTransmitterSendsThem() {
        // MicFormat(48000, 256) arrives as its sampleRate and bufferSize, recorded as "format
        // 48000 256".
        connection.handleMessage(Gson().toJson(MicFormat(48000, 256)))
        connection.handleMessage(Gson().toJson(Status("pause")))
        connection.handleMessage(Gson().toJson(Status("transmit")))
        assertEquals(listOf("format 48000 256", "paused", "resumed"), heard)
    }

    @Test
    fun unknownLinesAreRejected() {
        // An unknown status, a zero sample rate and an empty object must each throw; the line
        // serves as the assertion message.
        for (line in listOf("{\"status\":\"stop\"}", "{\"sampleRate\":0,\"bufferSize\":256}", "{}"))
            assertThrows(line, IllegalArgumentException::class.java) { connection.handleMessage(line) }
        // Rejected lines must reach no callback at all.
        assertEquals(emptyList<String>(), heard)
    }

    /** Over a loopback transmitter: closing waits for the receiving thread, and leaves the caller uninterrupted. */
    @Test
    fun tearDownWaitsForTheReceivingThread() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            connection.connectToServer(server.inetAddress, server.localPort)
            server.accept().use {
                until("the connection") { "connected" in heard }
                connection.tearDown()
                // Thread.interrupted checks and clears the flag, so tearDown must not leave the
                // calling thread interrupted.
                assertFalse(Thread.interrupted())
                // Connected then closed, with no error reported for the deliberate close.
                assertEquals(listOf("connected", "closed"), heard)
            }
        }
    }

    /** A transmitter busy with others has not yet taken the connection: closing stops the connecting at once. */
    @Test
    fun tearDownWhileStillConnecting() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            // Nothing is accepted, so once the backlog is full a further connect waits.
            val queued = generateSequence { Socket() }.takeWhile { runCatching { it.connect(server.localSocketAddress, 300) }.isSuccess }.toList()
            connection.connectToServer(server.inetAddress, server.localPort)
            // Gives the connection's thread time to enter its blocked connect.
            Thread.sleep(300)
            // tearDown runs on its own thread, so a hang shows up as a thread still alive after
            // the 5 s join.
            val closing = thread { connection.tearDown() }
            closing.join(5_000)
            assertFalse("tearDown still waits for the connect", closing.isAlive)
            // Only closed: the connect neither succeeded nor was reported as an error.
            assertEquals(listOf("closed"), heard)
            queued.forEach { it.close() }
        }
    }

    /** An empty, broken or unknown line ends the connection with an error, which the receiver is told. */
    @Test
    fun unreadableLineEndsTheConnection() {
        // A backlog of 3 allows one connection for each of the three lines, each accepted in turn.
        ServerSocket(0, 3, InetAddress.getLoopbackAddress()).use { server ->
            for (line in listOf("", "{", "{\"status\":\"stop\"}")) {
                heard.clear()
                connection.connectToServer(server.inetAddress, server.localPort)
                server.accept().use {
                    // The empty line is sent as a bare newline.
                    it.getOutputStream().write("$line\n".toByteArray())
                    until("the error after '$line'") { heard == listOf("connected", "error") }
                }
            }
        }
    }

    /**
     * Unlike Phone.until this only sleeps and never runs the looper, since the callbacks come from
     * the connection's own thread.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; heard $heard")
            Thread.sleep(10)
        }
    }
}
