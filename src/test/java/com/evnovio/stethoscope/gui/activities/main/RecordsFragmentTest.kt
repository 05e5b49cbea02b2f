/*
 * Runs the Records tab against records written straight into the records directory. The
 * HostExtractor and HostAudioTrack shadows serve their audio to the player, so playback, seeks and
 * output can be observed. One test walks the list, choosing a row, play and pause, the big player
 * and its visualizer seeks, playing to the end, rename, share, mode and amplifier, and deletion
 * down to the empty state. Each step starts from the player state and files the previous one left.
 * waitFor and the local settle poll until adapter, layout and player state agree, since playback
 * runs off the main thread.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovio.player.HostAudioTrack
import com.evnovio.player.HostExtractor
import com.evnovio.player.MediaHost
import com.evnovio.player.waitFor
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.customViews.PlayerVisualizer
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.player.DectonePlayerState
import com.evnovio.stethoscope.ndk.recorder.MicRecord
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository
import com.evnovio.stethoscope.ndk.recorder.audioOf
import com.evnovio.stethoscope.ndk.recorder.writeRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostExtractor::class, HostAudioTrack::class])
class RecordsFragmentTest {
    /**
     * The MediaManager player is kept for the whole test; state() reads its current state on each
     * call.
     */
    private val player = MediaManager.getDectonePlayer()
    private fun state() = player.state.mCurrentState

    @Test
    fun listChoosePlayPauseSeekDetailsRenameShareDelete() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP Headset Help 1", false).commit()
        val dir = RecordsRepository.getRecordsDirPath()
        // newer lasts 500 ms and has the later date, older 10 000 ms and the earlier date; the
        // dates fix the list order, and older's length is used by the seek arithmetic below.
        val newer = writeRecord(dir, "newer", 1_600_000_200_000, 500)
        val older = writeRecord(dir, "older", 1_600_000_100_000, 10_000)
        // Each file's audio is served with its duration in microseconds, its length times 1000.
        for (r in listOf(newer, older)) MediaHost.serve(r.path, audioOf(r), r.length * 1000)
        // The renamed path is served ahead of time, so the player can open it after the rename.
        MediaHost.serve("$dir/renamed.aac", audioOf(older), older.length * 1000)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bottomMenu.selectedItemId = R.id.navigation_records
        ShadowLooper.idleMainLooper()
        // The root view reaches views outside the list, such as the big player and the empty-state
        // text.
        val root = activity.findViewById<View>(R.id.layout_list_records).rootView
        // list() finds the RecyclerView again on every call, while list keeps the one found now;
        // the steps after the tab switch use list().
        fun list() = activity.findViewById<RecyclerView>(R.id.rv_records)
        val list = list()
        fun row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView
        fun title(i: Int) = row(i).findViewById<TextView>(R.id.tv_record_title).text.toString()
        fun bar(i: Int) = row(i).findViewById<ProgressBar>(R.id.pb_record_duration).progress
        fun expanded(i: Int) = row(i).findViewById<View>(R.id.layout_player).visibility == View.VISIBLE
        // Ready means the adapter has items, no adapter update is pending and the player is in
        // state s; the elvis binds first, so a missing adapter counts as 0 items.
        fun settle(what: String, s: Int) = waitFor(what) { list.adapter?.itemCount ?: 0 > 0 && !list.hasPendingAdapterUpdates() && state() == s }

        // newest first, the first row expanded and chosen
        settle("list", DectonePlayerState.STATE_PREPARED)
        assertEquals(listOf("newer", "older"), listOf(title(0), title(1)))
        assertTrue(expanded(0) && !expanded(1))
        assertEquals(newer.path, player.currentSource.path)
        // The first row is chosen and prepared on load, and the no-records text stays invisible
        // while there are rows.
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.tv_no_records).visibility)

        // a tap on the other row expands and chooses it
        row(1).performClick()
        settle("older chosen", DectonePlayerState.STATE_PREPARED)
        assertTrue(expanded(1) && !expanded(0))
        assertEquals(older.path, player.currentSource.path)

        // play, pause on the row
        row(1).findViewById<View>(R.id.iv_play_pause).performClick()
        waitFor("playing") { state() == DectonePlayerState.STATE_PLAYING }
        row(1).findViewById<View>(R.id.iv_play_pause).performClick()
        waitFor("paused") { state() == DectonePlayerState.STATE_PAUSED }
        // 150 ms lets any block already in flight finish; after that, the count of written blocks
        // must not change over another 100 ms.
        Thread.sleep(150)
        val written = HostAudioTrack.blocks().size
        Thread.sleep(100)
        assertEquals(written, HostAudioTrack.blocks().size)               // silent while paused
        // The bar covers the record's length in 0..1000, so partway through the 10 s record it
        // lies strictly between the ends.
        assertTrue(bar(1) in 1..999)

        // details: the big player with title and date; dragging the visualizer seeks
        row(1).findViewById<View>(R.id.iv_details).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.layout_big_player).visibility)
        assertEquals(View.INVISIBLE, activity.bottomMenu.visibility)
        assertEquals("older", root.findViewById<TextView>(R.id.tv_record_title_bp).text.toString())
        assertEquals(android.text.format.DateFormat.format("dd MMMM yyyy", older.date).toString(),
            root.findViewById<TextView>(R.id.tv_record_date_bp).text.toString())
        val visualizer = root.findViewById<PlayerVisualizer>(R.id.player_visualizer)
        val t = SystemClock.uptimeMillis()
        visualizer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 50f, 0))
        // Each move waits until the extractor has seen the seek, in microseconds, and the player
        // has settled paused, so moves never overlap a seek.
        for ((x, ms) in listOf(600f to 0L, 580f to 500L, 560f to 1000L)) {     // back to the start, then 25 ms a pixel
            visualizer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 50f, 0))
            waitFor("seek to $ms") { HostExtractor.lastSeekUs == ms * 1000 }
            settle("seek", DectonePlayerState.STATE_PAUSED)
        }
        visualizer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 560f, 50f, 0))
        // 1000 ms into the 10 000 ms record: 1000 / 10000 * 1000 = 100 on the bar.
        assertEquals((1000.0 / older.length * 1000).toInt(), bar(1))

        // play in the big player to the end: the bar is full and the record loaded again
        root.findViewById<View>(R.id.iv_play_pause).performClick()
        // Playing on from 1 s reaches EOF; the record is then prepared again and the bar stays
        // full at 1000.
        waitFor("end of file") { state() == DectonePlayerState.STATE_EOF }
        settle("loaded again", DectonePlayerState.STATE_PREPARED)
        assertEquals(1000, bar(1))

        // rename in the big player; the new title survives a reload
        root.findViewById<View>(R.id.iv_edit).performClick()
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        // The rename dialog's field is found by searching its view tree, not by id.
        editText(rename.window!!.decorView)!!.setText("renamed")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle("renamed", DectonePlayerState.STATE_PREPARED)
        assertEquals("renamed", root.findViewById<TextView>(R.id.tv_record_title_bp).text.toString())
        // renamed.aac now exists and older's original file is gone.
        assertTrue(File(dir, "renamed.aac").exists() && !File(older.path).exists())
        // A forced reload keeps the chosen record: its uid is unchanged while its path is now the
        // renamed file.
        MediaManager.getRecordsRepository().updateListRecords()
        settle("reloaded", DectonePlayerState.STATE_PREPARED)
        assertEquals(listOf("newer", "renamed"), listOf(title(0), title(1)))
        assertEquals(listOf(older.uid, "$dir/renamed.aac"), listOf(player.currentSource.uid, player.currentSource.path))

        // close returns to the list
        root.findViewById<View>(R.id.iv_close).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.layout_list_records).visibility)
        assertEquals(View.VISIBLE, activity.bottomMenu.visibility)

        // share: a chooser for ACTION_SEND with the record's content URI
        row(1).findViewById<View>(R.id.iv_file_upload).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_SEND, "content", "com.evnovio.stethoscope.provider", "renamed.aac"),
            listOf(send.action, uri.scheme, uri.authority, uri.lastPathSegment))

        // mode and amplifier, kept in the settings
        val settings = ExtApplication.stethoscopeSettings
        val mode = settings.mode
        row(1).findViewById<View>(R.id.iv_mode).performClick()
        assertEquals(1 - mode, settings.mode)
        val amplifier = row(1).findViewById<SeekBar>(R.id.sb_amplifier)
        // The listener is called directly with fromUser true instead of moving the thumb; progress
        // 30 must reach the settings as gain 0.3.
        shadowOf(amplifier).onSeekBarChangeListener.onProgressChanged(amplifier, 30, true)
        assertEquals(0.3, settings.outputGain, 1e-9)

        // delete after confirming: the file is gone and the list shrinks
        fun delete(left: Int) {
            list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("deleted") { list().adapter!!.itemCount == left && list().childCount == left }
        }
        // Deleting newer leaves renamed at position 0 and removes newer's file.
        delete(1)
        assertEquals("renamed", title(0))
        assertFalse(File(newer.path).exists())

        // leaving the tab while playing pauses; back on the tab, the last record goes: the empty state
        row(0).findViewById<View>(R.id.iv_play_pause).performClick()
        waitFor("playing") { state() == DectonePlayerState.STATE_PLAYING }
        // Switching to Headset while playing must pause the player; back on Records, it waits for
        // the one remaining item to be prepared.
        activity.bottomMenu.selectedItemId = R.id.navigation_headset
        waitFor("paused") { state() == DectonePlayerState.STATE_PAUSED }
        activity.bottomMenu.selectedItemId = R.id.navigation_records
        waitFor("back") { list().adapter?.itemCount == 1 && state() == DectonePlayerState.STATE_PREPARED }
        delete(0)
        assertFalse(File(dir, "renamed.aac").exists())
        // With no records left, the no-records text is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_no_records).visibility)

        // a drag goes on from where playback has come to
        val seeks = mutableListOf<Long>()
        // A standalone visualizer built on the activity, unrelated to the list.
        val played = PlayerVisualizer(activity, null)
        played.setProgressListener { seeks.add(it) }
        played.setData(MicRecord().apply { amplitudes = ByteArray(100) })  // 10 s
        // At 4000 ms, a 20 px drag left at 25 ms a pixel reports 4000 + 500 = 4500 ms, so the drag
        // starts from the current progress and not from 0.
        played.setProgress(4000)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 180f, MotionEvent.ACTION_UP to 180f))
            played.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0))
        assertEquals(listOf(4500L), seeks)
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }
}
