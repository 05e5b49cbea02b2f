package com.evnovio.stethoscope.apprtc.audio

import com.evnovio.stethoscope.micnsd.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Local Wi-Fi audio: 16-bit samples go out as little-endian floats and come back clamped. */
@RunWith(RobolectricTestRunner::class)
class SocketAudioTest {
    @Test
    fun samplesTravelAsFloatsAndComeBackClamped() {
        Phone.setUp()
        val received = LinkedBlockingQueue<ShortArray>()
        val source = SocketAudioSource()
        source.init(PcmFormat(44100, 1)) { data, _ -> received.add(data.copyOf()) }
        source.resume()
        val address = source.address

        val sink = SocketAudioSink(address)
        sink.init(PcmFormat(44100, 1))
        sink.write(ShortArray(256).also { it[0] = 32767; it[1] = -32768; it[2] = -16384 })
        val heard = received.poll(5, TimeUnit.SECONDS)!!
        // -32768 is just below -1.0 as a float, and comes back clamped to -32767
        assertArrayEquals(shortArrayOf(32767, -32767, -16384, 0), heard.copyOf(4))

        val floats = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        floats.asFloatBuffer().put(floatArrayOf(2f, -3f, Float.NaN, 0.5f))
        DatagramSocket().use { it.send(DatagramPacket(floats.array(), 1024, InetAddress.getByName(address.ip), address.port)) }
        assertArrayEquals(shortArrayOf(32767, -32767, 0, 16383), received.poll(5, TimeUnit.SECONDS)!!.copyOf(4))
        assertEquals(null, received.poll())

        sink.release()
        source.release()
    }
}
