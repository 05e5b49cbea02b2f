/*
 * Checks DectoneRecord.create, which appends a MicRecord's metadata after the audio already in the
 * file. It also checks the DectoneRecord constructor, which reads the metadata back as metaData
 * and exposes the audio part as fdTrack. A bad tail must be refused, and plain audio must give
 * null metadata.
 */
package com.evnovio.stethoscope.ndk.recorder

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.io.RandomAccessFile

/** The record file: audio, then the JSON trailer. */
class DectoneRecordTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun trailerIsReadBackAfterTheAudio() {
        val file = folder.newFile("Heart.aac")
        val audio = ByteArray(100) { it.toByte() }
        file.writeBytes(audio)
        val record = MicRecord().apply {
            title = "Heart"; length = 1234; date = 42; uid = "u-1"; fileName = file.name; path = file.path
            amplitudes = byteArrayOf(1, 63, -1, 127)
        }
        assertTrue(DectoneRecord.create(record))

        val read = DectoneRecord(file.path)
        // fdTrack covers only the 100 audio bytes, and the audio before the trailer is left
        // unchanged.
        assertEquals(100L, read.fdTrack.length)
        assertArrayEquals(audio, file.readBytes().copyOf(100))
        with(read.metaData) {
            assertEquals(listOf("Heart", 1234L, 42L, "u-1", file.path), listOf(title, length, date, uid, path))
            assertArrayEquals(byteArrayOf(1, 63, -1, 127), amplitudes)
        }
    }

    @Test
    fun trailerSizeBeyondTheFileIsRefused() {
        val file = folder.newFile("bad.aac")
        // The file is 10 + 4 + 1 + 8 = 23 bytes, far less than the 1000 written into its tail.
        RandomAccessFile(file, "rw").use {
            it.write(ByteArray(10))
            it.writeInt(1000)
            it.writeByte(100)
            it.writeLong(1234567890)
        }
        assertThrows(IOException::class.java) { DectoneRecord(file.path) }
    }

    @Test
    fun plainAudioWithoutTheTrailerHasNoMetadata() {
        val file = folder.newFile("plain.aac")
        file.writeBytes(ByteArray(100) { 7 })
        assertNull(DectoneRecord(file.path).metaData)
    }
}
