/*
 * Tests DectoneRecorder against ScriptedNdk, a native recorder whose answers, level, elapsed
 * millis and amplitudes the test sets. The repository is a proxy that keeps each saved record and
 * reports success at once. The first test walks the states IDLE, RECORDING_TO_BUFFER,
 * RECORDING_TO_FILE and PAUSED, checking which calls each state refuses and what a native refusal
 * leaves behind. The second collects onProgressChanged reports, which arrive off the test thread
 * and are polled with await, to check level and marker scaling and the automatic save at 5,400,000
 * ms.
 */
package com.evnovio.stethoscope.ndk.recorder

import com.evnovio.stethoscope.ndk.INdkRecorder
import com.evnovio.stethoscope.ndk.Tick
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder.State
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** DectoneRecorder over a scripted native recorder (Robolectric: it takes the temp path from MediaManager). */
@RunWith(RobolectricTestRunner::class)
class DectoneRecorderTest {
    /**
     * Fields are volatile or thread-safe because the recorder's reports run on another thread
     * while the test changes them.
     */
    private class ScriptedNdk : INdkRecorder {
        @Volatile var answer = true
        @Volatile var level = 0f
        @Volatile var millis = 0.0
        var amplitudes = FloatArray(0)
        val calls = CopyOnWriteArrayList<String>()
        private val tick = Tick()
        override fun setPath(path: String?) {}
        /**
         * Each state call returns answer and logs its name. Stop always succeeds and save returns
         * an empty path.
         */
        override fun startRecordToBuffer() = answer.also { calls += "buffer" }
        override fun routeRecordToFile() = answer.also { calls += "file" }
        override fun pauseRecorder() = answer.also { calls += "pause" }
        override fun resumeRecorder() = answer.also { calls += "resume" }
        override fun stopRecorder() = true.also { calls += "stop" }
        override fun saveRecord() = "".also { calls += "save" }
        /**
         * One Tick is reused and refreshed on each read with the current level and millis.
         */
        override fun getCurrentTick() = tick.apply { update(44100, 0.0, level, millis) }
        override fun getAllAmplitudes() = amplitudes
        override fun getLastAmplitudes(maxLength: Int) = amplitudes
        /**
         * A mark is placed at the current millis.
         */
        override fun addMark() = millis
    }

    private val saved = CopyOnWriteArrayList<MicRecord>()
    /** takes every save as done */
    private val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecordsRepository::class.java)) { _, method, args ->
        if (method.name == "saveRecordAsync") {
            saved += args[0] as MicRecord
            (args[1] as IRecordsRepository.Result).onSuccess()
        }
        null
    } as IRecordsRepository
    private val ndk = ScriptedNdk()
    private val recorder = DectoneRecorder(ndk, repository)

    @Test
    fun eachStateTakesOnlyItsOwnCalls() {
        assertEquals(State.IDLE, recorder.state)
        assertFalse(recorder.pauseRecorder())
        assertFalse(recorder.resumeRecorder())
        assertFalse(recorder.stopRecorder())
        recorder.saveRecord("Idle")
        assertEquals(0, recorder.headRegistry.size)

        // Routing from IDLE goes straight to file without a buffering step.
        assertTrue(recorder.routeRecordToFile())
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        assertFalse(recorder.routeRecordToFile())
        assertFalse(recorder.startRecordToBuffer())
        assertFalse(recorder.resumeRecorder())
        assertTrue(recorder.pauseRecorder())
        assertEquals(State.PAUSED, recorder.state)
        assertFalse(recorder.pauseRecorder())
        assertFalse(recorder.routeRecordToFile())
        ndk.answer = false
        assertFalse(recorder.resumeRecorder())          // the native side refused: still paused
        assertEquals(State.PAUSED, recorder.state)
        ndk.answer = true
        assertTrue(recorder.resumeRecorder())
        assertTrue(recorder.stopRecorder())
        assertEquals(State.IDLE, recorder.state)

        assertTrue(recorder.startRecordToBuffer())
        assertEquals(State.RECORDING_TO_BUFFER, recorder.state)
        assertFalse(recorder.pauseRecorder())
        // While buffering, only routing to file is accepted, and pause is refused until then.
        assertTrue(recorder.routeRecordToFile())
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        assertTrue(recorder.pauseRecorder())
        // Saving from PAUSED hands the record to the repository and goes back to IDLE.
        recorder.saveRecord("Heart")
        assertEquals(State.IDLE, recorder.state)
        assertEquals(listOf("Heart"), saved.map { it.title })

        // a native refusal leaves the recorder idle (routing stops the native side; buffering throws)
        ndk.answer = false
        assertFalse(recorder.routeRecordToFile())
        assertEquals("stop", ndk.calls.last())
        assertThrows(IllegalStateException::class.java) { recorder.startRecordToBuffer() }
        assertEquals(State.IDLE, recorder.state)
    }

    @Test
    fun markersScalingAndTheNinetyMinuteLimit() {
        val reports = CopyOnWriteArrayList<Pair<Byte, Long>>()
        val events = CopyOnWriteArrayList<String>()
        recorder.setListener(object : IDectoneRecorder.Listener {
            override fun onSaveStarted() { events += "saveStarted" }
            override fun onSaved(record: MicRecord?) { events += "saved" }
            override fun onSaveFail(record: MicRecord?) { events += "failed" }
            override fun onStopped() {}
            override fun onProgressChanged(amplitude: Byte, progress: Long) { reports += amplitude to progress }
        })
        // a sampled value every fourth run (100 ms); the runs between report 0
        fun nextSample(from: Int = reports.size): Pair<Byte, Long> {
            await { reports.drop(from).any { it.first != 0.toByte() } }
            return reports.drop(from).first { it.first != 0.toByte() }
        }
        ndk.level = 0.5f
        ndk.millis = 1000.0
        assertTrue(recorder.routeRecordToFile())
        // Level 0.5 reads as 63, and progress is the tick's millis.
        assertEquals(63.toByte() to 1000L, nextSample())
        val from = reports.size
        assertEquals(1000L, recorder.addMarker())
        // The marker shows as one -1 bar before samples resume at 63.
        assertEquals((-1).toByte(), nextSample(from).first) // one marker bar
        assertEquals(63.toByte(), nextSample().first)
        ndk.level = -0.5f
        assertEquals(1.toByte(), nextSample().first)    // a sample never reads as a marker

        // The registry comes from getAllAmplitudes: 0.5 becomes 63, 0 becomes 1, a negative value
        // becomes the -1 marker and 1 becomes the top value 127.
        ndk.amplitudes = floatArrayOf(0.5f, 0f, -0.3f, 1f)
        val scaled = byteArrayOf(63, 1, -1, 127)
        assertArrayEquals(scaled, recorder.headRegistry)
        // 5,399,999 ms is 1 ms short of 90 × 60,000 = 5,400,000 ms, so two more samples pass
        // without a save.
        ndk.millis = 5_399_999.0
        nextSample()
        nextSample()
        assertTrue(saved.isEmpty())
        // Reaching 5,400,000 ms saves on its own, with that length and the registry's amplitudes,
        // and the recorder returns to IDLE.
        ndk.millis = 5_400_000.0
        await { saved.isNotEmpty() }
        assertEquals(5_400_000L, saved[0].length)
        assertArrayEquals(scaled, saved[0].amplitudes)
        assertEquals(listOf("saveStarted", "saved"), events)
        assertEquals(State.IDLE, recorder.state)
    }

    private fun await(condition: () -> Boolean) {
        // Polls every 10 ms and fails after 3 s.
        val end = System.currentTimeMillis() + 3000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
