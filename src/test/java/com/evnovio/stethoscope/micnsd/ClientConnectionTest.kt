package com.evnovio.stethoscope.micnsd

import com.evnovio.stethoscope.micnsd.interfaces.IClientCallback
import com.evnovio.stethoscope.models.MicFormat
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The receiver reads the transmitter's lines: its microphone format, then pause and transmit. */
class ClientConnectionTest {
    private val heard = mutableListOf<String>()
    private val connection = ClientConnection(object : IClientCallback {
        override fun onMicServer(message: MicFormat) {
            heard += "format ${message.sampleRate} ${message.bufferSize}"
        }

        override fun onServerConnected() {}
        override fun onServerClosed() {}
        override fun onConnectionError() {}
        override fun onServerPaused() {
            heard += "paused"
        }

        override fun onServerResumed() {
            heard += "resumed"
        }
    })

    @Test
    fun formatAndStatusAsTheTransmitterSendsThem() {
        connection.handleMessage(Gson().toJson(MicFormat(48000, 256)))
        connection.handleMessage(Gson().toJson(Status("pause")))
        connection.handleMessage(Gson().toJson(Status("transmit")))
        assertEquals(listOf("format 48000 256", "paused", "resumed"), heard)
    }

    @Test
    fun unknownLinesAreRejected() {
        for (line in listOf("{\"status\":\"stop\"}", "{\"sampleRate\":0,\"bufferSize\":256}", "{}"))
            assertThrows(line, IllegalArgumentException::class.java) { connection.handleMessage(line) }
        assertEquals(emptyList<String>(), heard)
    }
}
