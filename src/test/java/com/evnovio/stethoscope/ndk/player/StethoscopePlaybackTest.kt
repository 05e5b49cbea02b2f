/*
 * Plays a written lungs record through MediaManager's player, with MediaHost serving the audio to
 * the host extractor and audio track shadows. It waits on the player states idle, prepared and end
 * of file, in that order. The stereo blocks the audio track received are then compared with what a
 * freshly switched StethoscopeNdk gives for the same samples, 256 at a time. Last, a listener set
 * on the player must get an error for a path that cannot be opened.
 */
package com.evnovio.stethoscope.ndk.player

import com.evnovio.player.HostAudioTrack
import com.evnovio.player.HostExtractor
import com.evnovio.player.MediaHost
import com.evnovio.player.waitFor
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.StethoscopeNdk
import com.evnovio.stethoscope.ndk.recorder.MicRecord
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository
import com.evnovio.stethoscope.ndk.recorder.audioOf
import com.evnovio.stethoscope.ndk.recorder.writeRecord
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostExtractor::class, HostAudioTrack::class])
class StethoscopePlaybackTest {

    @Test
    fun recordReachesTheAudioTrackAsStereoBlocksOfTheStethoscopeProcessor() {
        val record = writeRecord(RecordsRepository.getRecordsDirPath(), "lungs", 1_600_000_000_000, 1000)
        val audio = audioOf(record)
        MediaHost.serve(record.path, audio, record.length * 1000)

        val player = MediaManager.getDectonePlayer()
        waitFor("idle") { player.state.mCurrentState == DectonePlayerState.STATE_IDLE }
        player.init(record)
        waitFor("prepared") { player.state.mCurrentState == DectonePlayerState.STATE_PREPARED }
        player.play()
        waitFor("end of file") { player.state.mCurrentState == DectonePlayerState.STATE_EOF }

        // the host's decoder passes the bytes through: these are the samples the processor got
        val samples = ShortArray(audio.size / 2)
        ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        val blocks = HostAudioTrack.blocks()
        assertEquals(2, HostAudioTrack.channels)
        // Only whole blocks are expected, e.g. 512 samples give (512 - 1) / 256 = 1 block.
        assertEquals((samples.size - 1) / 256, blocks.size)

        // the same samples through a freshly designed filter of the same mode
        val processor = StethoscopeNdk.getInstance()
        val mode = ExtApplication.stethoscopeSettings.mode
        // 1 - mode swaps 0 and 1. Processing a silent block in the other mode and then switching
        // back gives a filter that starts over, as the player's did.
        processor.setMode(1 - mode)
        processor.process(ShortArray(256))
        processor.setMode(mode)
        blocks.forEachIndexed { i, block ->
            assertArrayEquals(processor.process(samples.copyOfRange(i * 256, i * 256 + 256)), block)
        }

        // a record that cannot be opened is an error the listener hears; removing a listener that
        // is not set does nothing
        val errors = mutableListOf<DectonePlayerException>()
        val listener = object : IDectonePlayer.EventListener {
            override fun onStateChanged(newState: Int) {}
            override fun onProgressChanged(progressValue: Long) {}
            override fun onError(e: DectonePlayerException) { errors.add(e) }
        }
        player.removeEventListener(listener)
        player.setEventListener(listener)
        player.init(MicRecord().apply { path = "missing" })
        waitFor("error") { errors.size == 1 }
        player.removeEventListener(listener)
        player.removeEventListener(listener)
    }
}
