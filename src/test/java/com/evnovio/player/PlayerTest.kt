package com.evnovio.player

import com.evnovio.player.audioprocessors.StereoTransformer
import com.evnovio.player.exceptions.PlayerException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostExtractor::class, HostAudioTrack::class])
class PlayerTest {
    private val states = mutableListOf<Int>()
    private val errors = mutableListOf<PlayerException>()
    private val player = Player(object : IPlayer.EventListener {
        override fun onStateChanged(state: PlayerState) { states.add(state.intState) }
        override fun onProgressChanged(position: Long) {}
        override fun onError(e: PlayerException) { errors.add(e) }
    }, StereoTransformer())

    /** a mono source of known samples, hosted for the path "mono" */
    private val source = ShortArray(3000) { (it * 7).toShort() }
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
        try { player.length; throw AssertionError("length in IDLE") } catch (e: IllegalStateException) {}

        player.setDataSource("mono")
        player.resume()                                   // still in TRANSITION: refused
        waitFor("prepared") { state() == PlayerState.STATE_PREPARED }
        assertEquals("Wrong state: ${PlayerState.STATE_TRANSITION}", errors.last().message)
        assertEquals(68_000, player.length)

        player.resume()
        waitFor("end of file") { state() == PlayerState.STATE_EOF }
        player.resume()
        player.pause()
        waitFor("two more errors") { errors.size == 6 }
        player.seekTo(34)                                 // allowed after the end
        waitFor("seek done") { state() != PlayerState.STATE_TRANSITION && HostExtractor.lastSeekUs == 34_000L }
        assertEquals(6, errors.size)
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
        assertEquals(2, HostAudioTrack.channels)
        // whole 256-sample chunks, the rest waits for more input
        assertEquals((source.size - 1) / 256 * 512, out.size)
        assertArrayEquals(source.copyOf(out.size / 2).flatMap { listOf(it, it) }.toShortArray(), out.toShortArray())
    }

    @Test
    fun headBufferCutsArraysIntoChunksKeepingTheRestForTheNext() {
        val buffer = HeadBuffer(4)
        val chunk = ShortArray(4)
        val got = mutableListOf<List<Short>>()
        for (array in listOf(shortArrayOf(1, 2, 3, 4, 5, 6), shortArrayOf(7), shortArrayOf(8, 9, 10), shortArrayOf(11, 12))) {
            buffer.addArray(array)
            while (buffer.get(chunk)) got.add(chunk.toList())
        }
        // exactly a chunk's worth left (9..12) also waits for the next array
        assertEquals(listOf(listOf<Short>(1, 2, 3, 4), listOf<Short>(5, 6, 7, 8)), got)
    }
}
