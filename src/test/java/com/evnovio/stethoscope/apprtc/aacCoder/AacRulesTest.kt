/*
 * Checks the AAC side's building blocks without a device. An ADTS header must survive writing and
 * reading back. AACFormat and PcmFormat must put bounds on their arguments. ShortsRingBuffer must
 * write and read all-or-nothing and keep order across the wrap.
 */
package com.evnovio.stethoscope.apprtc.aacCoder

import com.evnovio.stethoscope.apprtc.aacCoder.header.AdtsHeader
import com.evnovio.stethoscope.apprtc.aacCoder.ringbuf.ShortsRingBuffer
import com.evnovio.stethoscope.apprtc.audio.PcmFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

/** The rules the room link's audio rests on: ADTS framing, the accepted formats, the aligning ring buffer. */
class AacRulesTest {
    @Test
    fun adtsHeaderReadsBackWhatWasWritten() {
        // Frames of 519 and 8191 bytes; 8191 is the largest value the 13-bit ADTS frame length
        // field holds.
        for ((format, length) in listOf(AACFormat(AACFormat.LC, 44100, 1, 320_000) to 519,
                AACFormat(AACFormat.LC, 48000, 2, 64_000) to 8191)) {
            val frame = ByteBuffer.allocate(length)
            AdtsHeader(format.profile, format.sampleRateInd, format.channels, length).write(frame)
            val bytes = frame.array()
            assertTrue(AdtsHeader.isHead(bytes, 0))
            val header = AdtsHeader.read(ByteBuffer.wrap(bytes))
            assertEquals(listOf(format.profile, format.sampleRate, format.channels),
                listOf(header.objectType, header.sampleRate, header.chanConfig))
            // The length field too: the header read back writes the same seven bytes
            val again = ByteBuffer.allocate(AdtsHeader.SIZE).also { header.write(it) }.array()
            assertArrayEquals(bytes.copyOf(AdtsHeader.SIZE), again)
            // At offset 1 the ADTS sync bits are not found.
            assertFalse(AdtsHeader.isHead(bytes, 1))
            // isHead needs SIZE whole bytes from the offset; one byte short is refused.
            assertFalse(AdtsHeader.isHead(bytes.copyOf(AdtsHeader.SIZE - 1), 0))
        }
    }

    @Test
    fun formatsAcceptOnlyWhatTheCodersHandle() {
        // sampleRateInd follows the ADTS frequency index: 48000 Hz is 3 and 44100 Hz is 4.
        assertEquals(3, AACFormat(AACFormat.LC, 48000, 1, 320_000).sampleRateInd)
        assertEquals(4, AACFormat(AACFormat.LC, 44100, 2, 64_000).sampleRateInd)
        assertThrows(IllegalArgumentException::class.java) { AACFormat(AACFormat.LC, 44100, 3, 320_000) }
        // Bit rates from 64,000 to 320,000 inclusive are accepted; one beyond either end throws.
        assertThrows(IllegalArgumentException::class.java) { AACFormat(AACFormat.LC, 44100, 1, 320_001) }
        assertThrows(IllegalArgumentException::class.java) { AACFormat(AACFormat.LC, 44100, 1, 63_999) }
        // An unlisted sample rate throws IllegalStateException, not the IllegalArgumentException
        // the other checks throw.
        assertThrows(IllegalStateException::class.java) { AACFormat(AACFormat.LC, 12345, 1, 320_000) }

        // PcmFormat compares by value, so equal rate and channels make equal formats.
        assertEquals(PcmFormat(48000, 2), PcmFormat(48000, 2))
        assertFalse(PcmFormat(44100, 1) == PcmFormat(44100, 2))
        assertThrows(IllegalArgumentException::class.java) { PcmFormat(22050, 1) }
        assertThrows(IllegalArgumentException::class.java) { PcmFormat(44100, 3) }
    }

    @Test
    fun ringBufferTakesAndGivesWholeChunksInOrder() {
        val ring = ShortsRingBuffer(4)
        assertEquals(3, ring.write(shortArrayOf(1, 2, 3), 3))
        // Writes are all-or-nothing: 2 samples do not fit the 1 free slot, so 0 are taken and size
        // stays 3.
        assertEquals(0, ring.write(shortArrayOf(4, 5), 2))
        assertEquals(3, ring.size())
        val out = ShortArray(4)
        assertEquals(2, ring.read(out, 2))
        // Reads work the same way: with one sample held and two asked for, none are given.
        assertEquals(0, ring.read(out, 2))
        // Wraps around the end of the array
        assertEquals(3, ring.write(shortArrayOf(4, 5, 6), 3))
        assertTrue(ring.isFull)
        assertEquals(4, ring.read(out, 4))
        // Order holds across the wrap: the 3 left from before, then 4, 5, 6.
        assertArrayEquals(shortArrayOf(3, 4, 5, 6), out)
        assertTrue(ring.isEmpty)
    }
}
