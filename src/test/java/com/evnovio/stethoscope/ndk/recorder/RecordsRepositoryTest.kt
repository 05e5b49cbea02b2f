/*
 * Exercises the records repository through its public calls. Each record made by the local helper
 * gets a 64-byte file of ones, is saved through saveRecordAsync, and the test blocks on a one-slot
 * queue until a callback answers. titles() lets the repository's own thread and then the main
 * looper run, so allRecords holds the latest list when it is read. The list is checked three
 * times: after the saves, after a reload, and after a later save, against a copy observers were
 * already given.
 */
package com.evnovio.stethoscope.ndk.recorder

import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** One test: the repository is a singleton of the JVM's first application. */
@RunWith(RobolectricTestRunner::class)
class RecordsRepositoryTest {
    @Test
    fun keepsValidRecordsNewestFirstAndRefusesInvalidOnes() {
        val repository = RecordsRepository.getInstance()
        val dir = RecordsRepository.getRecordsDirPath()
        // path defaults to the records folder, and passing another path lets a record point
        // outside it, as "Elsewhere" does.
        fun record(title: String, length: Long, date: Long, path: String = "$dir/$title.aac") = MicRecord().also {
            it.title = title; it.length = length; it.date = date; it.uid = "uid-$title"; it.fileName = "$title.aac"
            it.path = path
            File(path).writeBytes(ByteArray(64) { 1 })
        }
        fun save(record: MicRecord): Boolean {
            val result = ArrayBlockingQueue<Boolean>(1)
            repository.saveRecordAsync(record, object : IRecordsRepository.Result {
                override fun onSuccess() { result.put(true) }
                override fun onFail() { result.put(false) }
            })
            // poll gives null when no callback arrives within five seconds, so !! turns a
            // repository that never answers into a NullPointerException instead of a boolean.
            return result.poll(5, TimeUnit.SECONDS)!!
        }
        fun titles(): List<String> {
            Thread.sleep(100) // the initial load and reloads run on their own thread
            // Runs the main-thread work that publishes the loaded list into allRecords; without it
            // the value could still be the earlier list.
            ShadowLooper.idleMainLooper()
            return repository.allRecords.value!!.map { it.title }
        }

        assertTrue(save(record("Old", 1000, 1000)))
        assertTrue(save(record("New", 3000, 3000)))
        assertTrue(save(record("Middle", 2000, 2000)))
        assertFalse(save(record("Empty", 0, 4000)))
        assertFalse(save(record("Elsewhere", 1000, 5000, File(ExtApplication.context.cacheDir, "Elsewhere.aac").path)))
        assertEquals(listOf("New", "Middle", "Old"), titles())

        // read back from the files' trailers; files without one ("Empty") are left out
        repository.updateListRecords()
        assertEquals(listOf("New", "Middle", "Old"), titles())
        assertEquals(listOf(3000L, 2000L, 1000L), repository.allRecords.value!!.map { it.length })

        // the list observers were handed stays as it was when a save changes the repository's
        val shown = repository.allRecords.value!!
        assertTrue(save(record("Newest", 1000, 6000)))
        assertEquals(listOf("New", "Middle", "Old"), shown.map { it.title })
    }
}
