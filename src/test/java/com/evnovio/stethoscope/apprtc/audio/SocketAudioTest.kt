/*
 * Sends audio from SocketAudioSink to SocketAudioSource over local UDP, and also as raw datagrams,
 * to check the float encoding and its clamping on return. Further tests release each source, a
 * MicRecorder over a socket source, and a sink with writes still queued. They read private
 * threads, the recorder and the executor by reflection, to see that threads end and no task fails.
 * Results arrive from background threads, so the tests wait on blocking queues with 5 s limits.
 */
package com.evnovio.stethoscope.apprtc.audio

import android.media.AudioRecord
import com.evnovio.stethoscope.apprtc.aacCoder.AACFormat
import com.evnovio.stethoscope.apprtc.aacCoder.header.AdtsHeader
import com.evnovio.stethoscope.micnsd.Phone
import com.evnovio.stethoscope.micnsd.SocketAddress
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.webrtc.DataChannel
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Local Wi-Fi audio: 16-bit samples go out as little-endian floats and come back clamped. The
 * sources, sinks and recorder of both links end their threads and keep their file when used as
 * the links use them.
 */
@RunWith(RobolectricTestRunner::class)
class SocketAudioTest {
    @Test
    fun samplesTravelAsFloatsAndComeBackClamped() {
        Phone.setUp()
        val received = LinkedBlockingQueue<ShortArray>()
        val source = SocketAudioSource()
        // Copies each block when queueing it, so what was queued does not depend on the passed
        // array keeping its contents.
        source.init(PcmFormat(44100, 1)) { data, _ -> received.add(data.copyOf()) }
        source.resume()
        val address = source.address

        val sink = SocketAudioSink(address)
        sink.init(PcmFormat(44100, 1))
        // One 256-sample block holding both extremes and a half-scale value; the other samples
        // stay 0.
        sink.write(ShortArray(256).also { it[0] = 32767; it[1] = -32768; it[2] = -16384 })
        val heard = received.poll(5, TimeUnit.SECONDS)!!
        // -32768 is just below -1.0 as a float, and comes back clamped to -32767
        assertArrayEquals(shortArrayOf(32767, -32767, -16384, 0), heard.copyOf(4))

        // 1024 bytes hold 256 little-endian floats, the size of one block.
        val floats = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        floats.asFloatBuffer().put(floatArrayOf(2f, -3f, Float.NaN, 0.5f))
        DatagramSocket().use { it.send(DatagramPacket(floats.array(), 1024, InetAddress.getByName(address.ip), address.port)) }
        // 2 and -3 clamp to 32767 and -32767, NaN becomes 0, and 0.5 gives 0.5 × 32767 = 16383.5
        // with the fraction dropped.
        assertArrayEquals(shortArrayOf(32767, -32767, 0, 16383), received.poll(5, TimeUnit.SECONDS)!!.copyOf(4))
        // Each datagram yields exactly one block.
        assertEquals(null, received.poll())

        sink.release()
        source.release()
    }

    /**
     * Reads a private field by reflection, so the name must match the declared field exactly.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(owner)

    /**
     * Waits up to 5 s for the thread to end; if it is still alive, the failure message names the
     * thread.
     */
    private fun assertEnds(thread: Any) {
        (thread as Thread).join(5000)
        assertFalse(thread.name, thread.isAlive)
    }

    @Test
    fun releaseEndsThreadsAndFreesTheMicrophone() {
        Phone.setUp()
        val format = PcmFormat(44100, 1)
        // Released right after init, before its thread has run
        val socketSource = SocketAudioSource()
        socketSource.init(format) { _, _ -> }
        socketSource.release()
        assertEnds(field(socketSource, "mThread"))

        // Released before any message came
        val idle = DataChannelAudioSource()
        idle.init(format) { _, _ -> }
        idle.release()
        assertEnds(field(idle, "mWorker"))

        // Released once the stream has run dry: the decoder's thread ends as well
        val heard = LinkedBlockingQueue<Int>()
        val room = DataChannelAudioSource()
        room.init(format) { data, _ -> heard.add(data.size) }
        // Builds one ADTS frame: a header of AdtsHeader.SIZE bytes whose length field covers the
        // whole frame, then 1024 zero bytes of payload.
        val aac = AACFormat(AACFormat.LC, 44100, 1, 320_000)
        val frame = ByteBuffer.allocate(AdtsHeader.SIZE + 1024)
        AdtsHeader(aac.profile, aac.sampleRateInd, aac.channels, frame.capacity()).write(frame)
        val end = System.currentTimeMillis() + 10_000
        // Resends the same frame every 20 ms until a decoded block is heard or 10 s pass.
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            room.onDataChannelMessage(DataChannel.Buffer(ByteBuffer.wrap(frame.array()), true))
            Thread.sleep(20)
        }
        // The first decoded block holds 256 samples.
        assertEquals(256, heard.poll())
        Thread.sleep(300) // the stream pauses: the decoder waits for input
        room.release()
        assertEnds(field(room, "mWorker"))
        // Both the message worker and the decoder thread must end.
        assertEnds(field(room, "mDecoder"))

        val mic = JRecordSource()
        mic.init(format) { _, _ -> }
        mic.resume()
        mic.release()
        // After release the AudioRecord reads UNINITIALIZED, so the microphone is no longer held.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, (field(mic, "mRecorder") as AudioRecord).state)
    }

    @Test
    fun recorderKeepsRecordingPastTheFirstBlock() {
        Phone.setUp()
        val source = SocketAudioSource()
        // The recorder wraps a socket source, so the test feeds it datagrams instead of microphone
        // input.
        val recorder = MicRecorder(PcmFormat(44100, 1), source)
        // The state holder is taken before init, and its value is read only after both blocks have
        // arrived.
        val state = recorder.state()
        val blocks = LinkedBlockingQueue<Int>()
        recorder.init()
        recorder.listen { data, _ -> blocks.add(data.size) }
        recorder.resumeRecorder()
        // Two 1024-byte datagrams of zero floats, each decoded as one block of 256 samples.
        DatagramSocket().use { socket ->
            repeat(2) { socket.send(DatagramPacket(ByteArray(1024), 1024, InetAddress.getByName(source.address.ip), source.address.port)) }
        }
        // The second block comes after the first one has been written
        repeat(2) { assertEquals(256, blocks.poll(5, TimeUnit.SECONDS)) }
        // Runs the pending main-looper tasks before the state value is checked.
        shadowMainLooper().idle()
        assertEquals(IDectoneRecorder.State.RECORDING_TO_FILE, state.value)
        recorder.release()
    }

    @Test
    fun sinkReleasedWithWritesQueuedFailsNoTask() {
        val errors = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread, pool threads included, so a failing write
        // task shows up here.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            DatagramSocket().use { receiver ->
                val sink = SocketAudioSink(SocketAddress(receiver.localPort, "127.0.0.1"))
                sink.init(PcmFormat(44100, 1))
                // Queues 100 blocks and releases the sink while they are still pending.
                repeat(100) { sink.write(ShortArray(256)) }
                sink.release()
                (field(sink, "mExecutor") as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
            }
        } finally {
            // The default handler is process-wide, so it is restored even when the test fails.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // Comparing with firstOrNull puts the first caught throwable in the failure message.
        assertEquals(null, errors.firstOrNull())
    }
}
