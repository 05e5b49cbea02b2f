/*
 * Drives Player and DecoderThread under Robolectric against a served mono source of 3000 known
 * samples, and tests HeadBuffer on its own. HostExtractor and HostAudioTrack stand in for the
 * extractor and audio track. Player and decoder report through listeners, and the decoder works on
 * its own thread, so each test polls with waitFor instead of asserting right after a call. waitFor
 * also runs the main looper. Calls made in the wrong state come back as error events rather than
 * exceptions, so the tests count events in the collected lists.
 */
package com.evnovio.player

import android.media.AudioTrack
import android.media.MediaFormat
import com.evnovio.player.audioprocessors.StereoTransformer
import com.evnovio.player.exceptions.PlayerException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * With these shadows, served bytes pass unchanged through the decoder and every 16-bit write is
 * kept, so the output can be compared sample by sample.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostExtractor::class, HostAudioTrack::class])
class PlayerTest {
    /**
     * Every reported state is appended, repeats included, which is why the first test compares
     * states.distinct().
     */
    private val states = mutableListOf<Int>()
    private val errors = mutableListOf<PlayerException>()
    private val player = Player(object : IPlayer.EventListener {
        override fun onStateChanged(state: PlayerState) { states.add(state.intState) }
        override fun onProgressChanged(position: Long) {}
        override fun onError(e: PlayerException) { errors.add(e) }
    }, StereoTransformer())

    /** a mono source of known samples, hosted for the path "mono" */
    private val source = ShortArray(3000) { (it * 7).toShort() }
    /**
     * Packs the 3000 samples as 6000 little-endian bytes. HostExtractor hands these out as samples
     * of 2048, 2048 and 1904 bytes over a 68,000 µs duration. HostAudioTrack.written lives in a
     * companion object and outlives each test instance, so it is emptied here.
     */
    init {
        val bytes = ByteBuffer.allocate(source.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(source)
        MediaHost.serve("mono", bytes.array(), 68_000)
        HostAudioTrack.written.clear()
    }

    private fun state() = player.state.intState

    @Test
    fun callsInTheWrongStateBecomeErrorEventsAndSeekIsAllowedAfterEof() {
        waitFor("idle") { state() == PlayerState.STATE_IDLE }
        player.resume()
        player.pause()
        player.seekTo(10)
        waitFor("three errors") { errors.size == 3 }
        assertTrue(errors.all { it.message == "Wrong state: ${PlayerState.STATE_IDLE}" })
        // Unlike resume, pause and seekTo, reading length in IDLE throws IllegalStateException
        // instead of raising an error event.
        try { player.length; throw AssertionError("length in IDLE") } catch (e: IllegalStateException) {}

        player.setDataSource("mono")
        player.resume()                                   // still in TRANSITION: refused
        waitFor("prepared") { state() == PlayerState.STATE_PREPARED }
        assertEquals("Wrong state: ${PlayerState.STATE_TRANSITION}", errors.last().message)
        // length equals the duration value given to MediaHost.serve.
        assertEquals(68_000, player.length)

        player.resume()
        waitFor("end of file") { state() == PlayerState.STATE_EOF }
        player.resume()
        player.pause()
        // resume and pause after EOF each add one error: 3 from IDLE, 1 from TRANSITION and these
        // 2 make 6.
        waitFor("two more errors") { errors.size == 6 }
        player.seekTo(34)                                 // allowed after the end
        // seekTo(34) reaches the extractor as 34,000 µs. HostExtractor maps that to byte 34000 *
        // 6000 / 68000 = 3000, rounded down to the frame boundary 2048.
        waitFor("seek done") { state() != PlayerState.STATE_TRANSITION && HostExtractor.lastSeekUs == 34_000L }
        assertEquals(6, errors.size)
        // TRANSITION is not among the first four distinct reported states, even though state() can
        // read TRANSITION.
        assertEquals(listOf(PlayerState.STATE_IDLE, PlayerState.STATE_PREPARED, PlayerState.STATE_PLAYING, PlayerState.STATE_EOF),
            states.distinct().take(4))
    }

    @Test
    fun stereoTransformerTurnsMonoIntoStereo() {
        waitFor("idle") { state() == PlayerState.STATE_IDLE }
        player.setDataSource("mono")
        waitFor("prepared") { state() == PlayerState.STATE_PREPARED }
        player.resume()
        waitFor("end of file") { state() == PlayerState.STATE_EOF }
        val out = HostAudioTrack.blocks().flatMap { it.toList() }
        // The mono source comes out as a two-channel track.
        assertEquals(2, HostAudioTrack.channels)
        // whole 256-sample chunks, the rest waits for more input
        assertEquals((source.size - 1) / 256 * 512, out.size)
        // (3000 - 1) / 256 = 11 chunks of 256 stereo pairs give 5632 shorts. Each of the first
        // 2816 source samples appears twice in a row, once per channel.
        assertArrayEquals(source.copyOf(out.size / 2).flatMap { listOf(it, it) }.toShortArray(), out.toShortArray())
    }

    @Test
    fun anUnopenableSourceIsAnErrorAndReleaseFreesTheTrack() {
        waitFor("idle") { state() == PlayerState.STATE_IDLE }
        // HostExtractor throws IOException for an unserved path. The player reports it as an error
        // event with the same message and returns to IDLE, so the next setDataSource still works.
        player.setDataSource("missing")
        waitFor("error, then idle") { errors.size == 1 && state() == PlayerState.STATE_IDLE }
        assertEquals("cannot open missing", errors[0].message)
        player.setDataSource("mono")
        waitFor("prepared") { state() == PlayerState.STATE_PREPARED }
        player.resume()
        waitFor("end of file") { state() == PlayerState.STATE_EOF }

        player.release()
        waitFor("released") { state() == PlayerState.STATE_RELEASED }
        // The last written track reads UNINITIALIZED, so release also released the player's
        // AudioTrack.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, HostAudioTrack.last!!.state)
        // After release, setDataSource is refused and counts as the second error event.
        player.setDataSource("mono")
        waitFor("refused") { errors.size == 2 }
    }

    @Test
    fun decoderGoesOnAfterARejectedTrackAReplacedHeldBufferAndAStopWhilePaused() {
        // These holders are synchronized or atomic because the decoder's callbacks run apart from
        // the test thread that waitFor reads them on.
        val states = Collections.synchronizedList(mutableListOf<Int>())
        val failures = Collections.synchronizedList(mutableListOf<String>())
        val decoded = AtomicInteger()
        val ends = AtomicInteger()
        val decoder = DecoderThread(object : DecoderThread.OnEventListener {
            override fun onAudioDecoded(shortBuffer: ShortArray, presentationTimeUs: Long, outputFormat: MediaFormat) { decoded.incrementAndGet() }
            override fun onAudioFormatChanged(outputFormat: MediaFormat) {}
            override fun onError(e: DecoderThread.DecoderException) { failures.add(e.message) }
            override fun onStateChanged(state: Int) { states.add(state) }
            override fun onEndOfStream() { ends.incrementAndGet() }
        })
        // The decoder reports IDLE once, and nothing else, before any source is set.
        waitFor("idle") { states == listOf(DecoderThread.STATE_IDLE) }
        // a track that states no channel count is passed over
        val noChannels = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaHost.MIME); setInteger(MediaFormat.KEY_SAMPLE_RATE, MediaHost.RATE) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("no channels"), noChannels, ByteArray(4096))
        // The channelless source is set and at once replaced by mono. It raises no failure: at the
        // end exactly one failure, the refused seek, is counted.
        decoder.setDataSource("no channels")
        decoder.setDataSource("mono")
        // decoded > 0 while the state is PREPARED shows that output arrives before resumeDecode;
        // that first buffer is still held when the source changes.
        waitFor("prepared, first output held") { states.last() == DecoderThread.STATE_PREPARED && decoded.get() > 0 }
        // the source is replaced while that buffer is held, and resumed before the new codec has output
        decoder.setDataSource("mono")
        decoder.resumeDecode()
        waitFor("end of stream") { ends.get() == 1 }
        decoder.pauseDecode()
        decoder.stopDecoding()
        // After stopDecoding the decoder is IDLE again, and seeking there is its one failure.
        decoder.seekTo(10)
        waitFor("idle, the seek refused") { states.last() == DecoderThread.STATE_IDLE && failures.size == 1 }
        decoder.quit()
    }

    @Test
    fun headBufferCutsArraysIntoChunksKeepingTheRestForTheNext() {
        // With chunks of 4, [1..6] gives 1..4 and keeps 5, 6. Adding 7 leaves three held, so
        // nothing is given. [8, 9, 10] makes six, gives 5..8 and keeps 9, 10. [11, 12] makes
        // exactly four, and get returns false.
        val buffer = HeadBuffer(4)
        val chunk = ShortArray(4)
        val got = mutableListOf<List<Short>>()
        for (array in listOf(shortArrayOf(1, 2, 3, 4, 5, 6), shortArrayOf(7), shortArrayOf(8, 9, 10), shortArrayOf(11, 12))) {
            buffer.addArray(array)
            // Takes chunks until get returns false, so each array is followed by draining every
            // chunk it allows.
            while (buffer.get(chunk)) got.add(chunk.toList())
        }
        // exactly a chunk's worth left (9..12) also waits for the next array
        assertEquals(listOf(listOf<Short>(1, 2, 3, 4), listOf<Short>(5, 6, 7, 8)), got)
    }
}
