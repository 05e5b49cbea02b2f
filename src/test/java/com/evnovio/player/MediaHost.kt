package com.evnovio.player

import android.media.AudioTrack
import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport

/**
 * The host's part of playback under Robolectric: the extractor stand-in is handed a path's audio
 * bytes and format, the decoder passes bytes through, the audio track keeps what is written.
 */
object MediaHost {
    const val MIME = "audio/mp4a-latm"
    const val RATE = 44100
    /** the extractor hands out samples of this size, the codec's buffers hold one */
    const val FRAME_BYTES = 2048

    fun serve(path: String, audio: ByteArray, durationUs: Long) {
        val format = MediaFormat.createAudioFormat(MIME, RATE, 1)
        format.setLong(MediaFormat.KEY_DURATION, durationUs)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, audio)
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES) { input, output -> output.put(input) })
    }
}

/**
 * Robolectric's extractor with what a device does besides: readSampleData leaves the buffer's
 * position and limit on the sample, sample times run over the track's duration, seekTo moves.
 */
@Implements(MediaExtractor::class)
class HostExtractor : ShadowMediaExtractor() {
    private fun read(): IntArray = ReflectionHelpers.getField(this, "trackSampleReadPositions")
    private fun size(): Int = ReflectionHelpers.getField<ByteArray>(ReflectionHelpers.getField<List<Any>>(this, "tracks")[0], "sampleData").size
    private fun durationUs() = getTrackFormat(0).getLong(MediaFormat.KEY_DURATION)

    /** a path nothing was served for cannot be opened */
    @Implementation
    override fun setDataSource(path: String) {
        if (!ReflectionHelpers.getStaticField<Map<DataSource, Any>>(ShadowMediaExtractor::class.java, "tracksMap")
                .containsKey(DataSource.toDataSource(path))) throw IOException("cannot open $path")
        super.setDataSource(path)
    }

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val frame = ByteBuffer.allocate(MediaHost.FRAME_BYTES)
        val n = super.readSampleData(frame, 0)
        if (n > 0) {
            buffer.clear()
            buffer.position(offset)
            buffer.put(frame.array(), 0, n)
            buffer.limit(offset + n).position(offset)
        }
        return n
    }

    @Implementation
    protected fun getSampleTime(): Long = if (read()[0] >= size()) -1 else read()[0] * durationUs() / size()

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        lastSeekUs = timeUs
        read()[0] = (timeUs * size() / durationUs()).toInt().coerceIn(0, size()) / MediaHost.FRAME_BYTES * MediaHost.FRAME_BYTES
    }

    companion object {
        @Volatile var lastSeekUs = -1L
    }
}

/** Robolectric's audio track that also keeps the 16-bit writes, taking as long as playing them would. */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(written) { written.add(data.copyOfRange(offset, offset + size)) }
        channels = track.channelCount
        last = track
        LockSupport.parkNanos(size * 1_000_000_000L / track.channelCount / track.sampleRate)
        return size
    }

    companion object {
        val written = mutableListOf<ShortArray>()
        /** the channel count of the track last written to */
        @Volatile var channels = 0
        /** the track last written to */
        @Volatile var last: AudioTrack? = null
        fun blocks() = synchronized(written) { written.toList() }
    }
}

/** Runs the main looper (16 ms a frame) until cond holds; the decoder works on its own thread meanwhile. */
fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(2)
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
}
