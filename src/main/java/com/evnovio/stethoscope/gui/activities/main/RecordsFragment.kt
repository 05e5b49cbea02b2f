/*
 * Shows the saved recordings as a list and as a full-screen player, and drives one shared player
 * from both. The view model's record list feeds RVAdapterRecords, which keeps a single expanded
 * row and reports user actions back through ItemActionListener; the fragment carries them out on
 * the player, the repository and the app settings. Player events flow the other way: state changes
 * update the play/pause icons, and progress updates move the visualizer and the expanded row's
 * progress bar. currentRecord is set by onChoose and read by the big player's buttons. Output gain
 * and mode are stored in ExtApplication.stethoscopeSettings, so the list row and the big player
 * show the same values.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.customViews.PlayerVisualizer
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.player.DectonePlayerException
import com.evnovio.stethoscope.ndk.player.DectonePlayerState
import com.evnovio.stethoscope.ndk.player.IDectonePlayer
import com.evnovio.stethoscope.ndk.recorder.MicRecord
import com.evnovio.stethoscope.utils.MyLog
import com.evnovio.stethoscope.utils.adDeleteRecordShow
import com.evnovio.stethoscope.utils.adVolumeLevelShow
import com.evnovio.stethoscope.utils.getTimerString
import com.evnovio.stethoscope.utils.shareRecord
import java.util.Date

class RecordsFragment: ExtFragment(), ItemActionListener {

    private val LOG_TAG = "RecordsFragment"
    private val LOG_SHOW = true

    /**
     * These two values choose which layout updateUI shows: the record list or the big player.
     */
    private val STATE_LIST_OF_RECORD = 0
    private val STATE_BIG_PLAYER = 1

    /**
     * One player instance, taken when the fragment is built and kept for its whole life, serves
     * both the list rows and the big player.
     */
    val player = MediaManager.getDectonePlayer()

    private lateinit var mainActivity: MainActivity
    private lateinit var viewModel: MainViewModel
    private var currentRecord: MicRecord? = null
    /**
     * Set when the user scrubs the visualizer; while it is true, onProgressChanged drops player
     * progress updates so they cannot pull the visualizer back to the old position.
     */
    private var isAfterSeek = false
    /**
     * Counts the progress updates dropped after a seek, starting from 0.
     */
    private var passCount = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast needs the host to be MainActivity, because updateUI later reaches
        // mainActivity.bottomMenu; any other host fails here with a ClassCastException.
        mainActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_records, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to the activity, so this fragment reads the same record list as
        // other screens of that activity.
        viewModel = ViewModelProvider(requireActivity()).get(MainViewModel::class.java)

        // The fragment always opens on the list layout, with the big player hidden.
        updateUI(STATE_LIST_OF_RECORD)

        viewModel.listRecords.observe(viewLifecycleOwner, object : Observer<List<MicRecord>> {
            override fun onChanged(list: List<MicRecord>) {
                requireView().findViewById<TextView>(R.id.tv_no_records).visibility = if (list.isEmpty()) View.VISIBLE else View.INVISIBLE
                // A new LinearLayoutManager is set on every list change.
                requireView().findViewById<RecyclerView>(R.id.rv_records).layoutManager = LinearLayoutManager(requireContext())
                // The adapter is built only once. Its constructor calls onChoose for the first
                // record, which initialises the player. Later lists go through updateList so the
                // expanded row can be kept.
                if (requireView().findViewById<RecyclerView>(R.id.rv_records).adapter == null) {
                    requireView().findViewById<RecyclerView>(R.id.rv_records).adapter = RVAdapterRecords(list, this@RecordsFragment)
                } else {
                    val rvAdapterRecords = requireView().findViewById<RecyclerView>(R.id.rv_records).adapter as RVAdapterRecords
                    rvAdapterRecords.updateList(list)
                }
                // The count check keeps repeated list changes from stacking more than one divider
                // decoration.
                if (requireView().findViewById<RecyclerView>(R.id.rv_records).itemDecorationCount == 0) {
                    requireView().findViewById<RecyclerView>(R.id.rv_records).addItemDecoration(ItemDecoration())
                }
            }
        })

        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateUI(STATE_LIST_OF_RECORD)
            }
        })

        player.setEventListener(object : IDectonePlayer.EventListener {
            override fun onStateChanged(state: Int) {
                // The player outlives this view: its events after the view is gone are dropped.
                if (this@RecordsFragment.view == null) return
                // The list adapter and the big player's button both follow the player: each shows
                // pause only in STATE_PLAYING and play in every other state.
                requireView().findViewById<RecyclerView>(R.id.rv_records)?.let {
                    (it.adapter as RVAdapterRecords).isPlaying = state == DectonePlayerState.STATE_PLAYING
                    requireView().findViewById<ImageView>(R.id.iv_play_pause)?.let {
                        it.setImageResource(if (state == DectonePlayerState.STATE_PLAYING) {R.drawable.svg_pause} else {R.drawable.svg_play})
                    }
                }

                when (state) {
                    DectonePlayerState.STATE_UNINITIALIZED -> {
                        MyLog.d(LOG_TAG, "state = STATE_UNINITIALIZED", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_IDLE -> {
                        MyLog.d(LOG_TAG, "state = STATE_IDLE", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_PREPARED -> {
                        MyLog.d(LOG_TAG, "state = STATE_PREPARED", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_PLAYING -> {
                        MyLog.d(LOG_TAG, "state = STATE_PLAYING", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_PAUSED -> {
                        MyLog.d(LOG_TAG, "state = STATE_PAUSED", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_RELEASED -> {
                        MyLog.d(LOG_TAG, "state = STATE_RELEASED", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_TRANSITION -> {
                        MyLog.d(LOG_TAG, "state = STATE_TRANSITION", LOG_SHOW)
                    }
                    DectonePlayerState.STATE_EOF -> {
                        MyLog.d(LOG_TAG, "state = STATE_EOF", LOG_SHOW)
                        // At end of file the expanded row's bar is filled to the full length, so
                        // the ratio is 1.0, and the same record is loaded again so it can be
                        // played from the start.
                        updateProgressInList(player.currentSource.length)
                        player.init(currentRecord)
                    }
                }
            }

            override fun onProgressChanged(position: Long) {
                if (this@RecordsFragment.view == null) return
                // After a seek, 52 updates are dropped. The post-increment compares the old count,
                // so the calls with counts 0 to 50 fail the test, and the 52nd call, with count
                // 51, clears the flag and resets the count.
                if (isAfterSeek) {
                    // Ignore the next progress updates after a seek
                    if (passCount++ > 50) {
                        isAfterSeek = false
                        passCount = 0
                    }
                } else {
                    requireView().findViewById<PlayerVisualizer>(R.id.player_visualizer)?.setProgress(position)
                    // The list bar moves only during playback, while the visualizer follows every
                    // position the player reports.
                    if (player.getState().mCurrentState == DectonePlayerState.STATE_PLAYING) {
                        updateProgressInList(position)
                    }
                }
            }

            override fun onError(e: DectonePlayerException?) {
                MyLog.d(LOG_TAG, "onError   = ${e?.message}", LOG_SHOW)
            }
        })

        // Gain is stored as a fraction and shown as a percentage. A gain of 0.75 shows as 75, and
        // dragging to 40 stores 0.4.
        requireView().findViewById<AppCompatSeekBar>(R.id.sb_amplifier).progress = (ExtApplication.stethoscopeSettings.outputGain * 100).toInt()
        requireView().findViewById<AppCompatSeekBar>(R.id.sb_amplifier).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    ExtApplication.stethoscopeSettings.outputGain = progress / 100.0
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        requireView().findViewById<ImageView>(R.id.iv_play_pause).run {
            // The icon starts from the player's current state, because playback may still be
            // running when the view is rebuilt.
            setImageResource(if (player.getState().mCurrentState == DectonePlayerState.STATE_PLAYING) {R.drawable.svg_pause} else {R.drawable.svg_play})
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onPlay()
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.iv_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (currentRecord != null) {
                    onDelete(currentRecord!!)
                }
            }
        })

        // The ImageView itself is passed in. setMode calls findViewById on it, and
        // View.findViewById returns the view itself when its own id matches.
        setMode(requireView().findViewById(R.id.iv_mode), false)
        requireView().findViewById<ImageView>(R.id.iv_mode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setMode(v, true)
            }
        })

        // Rename the current record
        requireView().findViewById<ImageView>(R.id.iv_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val record = currentRecord ?: return
                // The edit field starts with the current title. OK saves the new title to the
                // repository and shows it in the big player; Cancel changes nothing.
                val input = EditText(requireContext())
                input.setText(record.title)
                AlertDialog.Builder(requireContext())
                    .setView(input)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        record.title = input.text.toString()
                        MediaManager.getRecordsRepository().update(record)
                        requireView().findViewById<TextView>(R.id.tv_record_title_bp).text = record.title
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        })

        requireView().findViewById<ImageView>(R.id.iv_file_upload).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (currentRecord != null) {
                    onShare(currentRecord!!)
                }
            }
        })

        requireView().findViewById<PlayerVisualizer>(R.id.player_visualizer).setProgressListener(object : PlayerVisualizer.ProgressListener {
            override fun onProgressChanged(progress: Long) {
                // A scrub pauses the player before seeking, so playback stays paused at the new
                // position until play is pressed again. The list bar is moved at once, because
                // progress updates are dropped for a while after the seek.
                isAfterSeek = true
                player.pause()
                player.seekTo(progress)
                updateProgressInList(progress)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pausing here stops sound from the shared player once the fragment is destroyed.
        player.pause()
    }

    /**
     * Switches between the two layouts and also shows or hides the activity's bottom menu and the
     * fragment title to match.
     */
    private fun updateUI(state: Int) {
        when (state) {
            STATE_LIST_OF_RECORD -> {
                requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.INVISIBLE
                mainActivity.bottomMenu.visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.layout_list_records).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_big_player).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_title_fragment).visibility = View.VISIBLE

                // Gain may have changed in the big player, so the expanded row's seek bar is read
                // again from the settings when the list comes back.
                requireView().findViewById<RecyclerView>(R.id.rv_records).adapter?.let {
                    (it as RVAdapterRecords).updateAmplifier()
                }
            }
            STATE_BIG_PLAYER -> {
                requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                mainActivity.bottomMenu.visibility = View.INVISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.layout_list_records).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_big_player).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_title_fragment).visibility = View.INVISIBLE

                // The big player reads the gain and the current record's title and date when it
                // opens. The date pattern gives the day, the full month name and a four-digit
                // year.
                requireView().findViewById<AppCompatSeekBar>(R.id.sb_amplifier).progress = (ExtApplication.stethoscopeSettings.outputGain * 100).toInt()

                currentRecord?.let {
                    requireView().findViewById<TextView>(R.id.tv_record_title_bp).text = it.title
                    requireView().findViewById<TextView>(R.id.tv_record_date_bp).text = DateFormat.format("dd MMMM yyyy", Date(it.date)).toString()
                }
            }
        }
    }

    /**
     * Turns a position into a ratio of the loaded source's length. For example, 3000 of 12000
     * gives 0.25, which the row shows as 250. Only the holder whose uid matches the loaded source
     * applies it.
     */
    private fun updateProgressInList(position: Long) {
        requireView().findViewById<RecyclerView>(R.id.rv_records)?.let {
            (it.adapter as RVAdapterRecords).updateProgressBar(player.currentSource.uid, position * 1.0 / player.currentSource.length)
        }
    }

    // ItemActionListener
    override fun onChoose(record: MicRecord) {
        // Loading the record into the player comes before updating the display. This also runs
        // from the adapter's constructor and from updateList, so a list change loads the expanded
        // record again.
        player.init(record)
        currentRecord = record
        requireView().findViewById<PlayerVisualizer>(R.id.player_visualizer).setData(record)
        requireView().findViewById<TextView>(R.id.tv_record_title_bp).text = record.title
    }

    override fun onDelete(record: MicRecord) {
        // Playback pauses while the confirm dialog is open. On confirmation the fragment goes back
        // to the list before the record is deleted from the repository.
        player.pause()
        adDeleteRecordShow(requireActivity(), record.title) {
            // 1: the deletion was confirmed
            if (it == 1) {
                updateUI(STATE_LIST_OF_RECORD)
                MediaManager.getRecordsRepository().delete(record)
            }
        }
    }

    override fun onPlay() {
        // PLAYING switches to pause, and PAUSED or PREPARED switches to play. In any other state,
        // such as IDLE or TRANSITION, a press does nothing.
        when (player.getState().mCurrentState) {
            DectonePlayerState.STATE_PLAYING -> {
                MyLog.d(LOG_TAG, "set pause", LOG_SHOW)
                player.pause()
            }
            DectonePlayerState.STATE_PAUSED,
            DectonePlayerState.STATE_PREPARED -> {
                // A low-volume warning is shown but playback still starts.
                if (ExtApplication.audioSystem.isLowVolume) {
                    adVolumeLevelShow(requireActivity())
                }
                MyLog.d(LOG_TAG, "set resume(play)", LOG_SHOW)
                player.play()
            }
        }
    }

    override fun onShare(record: MicRecord) {
        shareRecord(requireActivity(), record)
    }

    override fun onMode(view: View, isPressed: Boolean) {
        setMode(view, isPressed)
    }

    override fun onDetails() {
        updateUI(STATE_BIG_PLAYER)
    }

    // Mode 0 shows the lungs icon, mode 1 the heart icon
    private fun setMode(view: View, pressed: Boolean) {
        if (pressed) {
            ExtApplication.stethoscopeSettings.mode = (
                if (ExtApplication.stethoscopeSettings.mode == 0) {
                    1
                } else {
                    0
                }
            )
        }

        when (ExtApplication.stethoscopeSettings.mode) {
            0 -> { view.findViewById<ImageView>(R.id.iv_mode).setImageResource(R.drawable.png_lungs) }
            1 -> { view.findViewById<ImageView>(R.id.iv_mode).setImageResource(R.drawable.png_heart) }
        }
    }

    /**
     * Holds the list and tracks which single row is expanded; only that row shows the player
     * controls. Row actions go to the listener, which is the fragment.
     */
    class RVAdapterRecords(private var list: List<MicRecord>, val listener: ItemActionListener): RecyclerView.Adapter<ViewHolderRecord>() {
        /**
         * The expanded row's adapter position. It starts at the first row and is reset to 0 when a
         * shorter list no longer contains it.
         */
        private var positionExpanded = 0
        /**
         * The holder last bound at positionExpanded. Icon, progress and gain updates reach the
         * screen only through this holder.
         */
        private var viewHolderExpanded: ViewHolderRecord?= null
        var isPlaying = false
            set(value) {
                if (field != value) {
                    field = value
                    viewHolderExpanded?.itemView?.findViewById<ImageView>(R.id.iv_play_pause)?.let {
                        it.setImageResource(if (value) R.drawable.svg_pause else R.drawable.svg_play)
                    }
                }
            }

        init {
            if (list.isNotEmpty()) {
                // Building the adapter selects the first record, so the player has a source as
                // soon as a non-empty list appears.
                listener.onChoose(list[0])
            }
        }

        fun updateProgressBar(uid: String, value: Double) {
            viewHolderExpanded?.updateProgress(uid, value)
        }

        fun updateAmplifier() {
            viewHolderExpanded?.updateAmplifier()
        }

        fun updateList(newList: List<MicRecord>) {
            // The diff is computed against the old list before the list field is replaced, and it
            // is dispatched only after that, so the adapter already reports the new size when rows
            // are bound again.
            val diffUtilResult = DiffUtil.calculateDiff(RecordsDiffCallback(list, newList))
            list = newList
            // For example, if row 4 is expanded and the new list has 3 records, row 0 becomes the
            // expanded row.
            if (positionExpanded >= newList.size) { positionExpanded = 0 }
            diffUtilResult.dispatchUpdatesTo(this)

            if (list.isNotEmpty()) {
                listener.onChoose(list[positionExpanded])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderRecord {
            return ViewHolderRecord(LayoutInflater.from(parent.context).inflate(R.layout.item_rv_record, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: ViewHolderRecord, position: Int) {
            // The uid lets updateProgress ignore progress meant for a record other than the one
            // this recycled holder now shows.
            holder.uid = list[position].uid
            if (position == positionExpanded) {
                viewHolderExpanded = holder
            }
            with(holder.itemView) {
                val record = list[position]
                val isExpanded = position == positionExpanded

                // Expands the tapped row: both the new and the old position are notified, so one
                // binds open and the other closed. The chosen record is loaded, and isPlaying is
                // cleared to match the newly initialised player.
                val clickListener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Tapping the row that is already expanded does nothing.
                        if (positionExpanded != position) {
                            val oldPosition = positionExpanded

                            positionExpanded = position
                            notifyItemChanged(positionExpanded)
                            notifyItemChanged(oldPosition)

                            listener.onChoose(list[positionExpanded])
                            isPlaying = false
                        }
                    }
                }

                findViewById<TextView>(R.id.tv_record_title).text = record.title
                findViewById<TextView>(R.id.tv_record_date).text = DateFormat.format("dd MMMM yyyy", Date(record.date)).toString()
                findViewById<TextView>(R.id.tv_duration).text = getTimerString(record.length)
                findViewById<TextView>(R.id.tv_time_end).text = getTimerString(record.length)
                // The bar is cleared on every bind; the next progress update for this record fills
                // it again.
                findViewById<ProgressBar>(R.id.pb_record_duration).progress = 0
                findViewById<ImageView>(R.id.iv_play_pause).setImageResource(if (isPlaying) R.drawable.svg_pause else R.drawable.svg_play)
                findViewById<AppCompatSeekBar>(R.id.sb_amplifier).progress = (ExtApplication.stethoscopeSettings.outputGain * 100).toInt()
                findViewById<AppCompatSeekBar>(R.id.sb_amplifier).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        if (fromUser) {
                            ExtApplication.stethoscopeSettings.outputGain = progress / 100.0
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })

                // Syncs the mode icon to the stored setting without changing the setting.
                listener.onMode(findViewById(R.id.iv_mode), false)

                setOnClickListener(clickListener)
                findViewById<ImageView>(R.id.iv_delete).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        listener.onDelete(record)
                    }
                })
                findViewById<ImageView>(R.id.iv_play_pause).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        listener.onPlay()
                    }
                })
                findViewById<ImageView>(R.id.iv_file_upload).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener.onShare(record)
                    }
                })
                findViewById<ImageView>(R.id.iv_mode).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Tapping mode on a collapsed row first expands it and loads its record,
                        // then toggles the shared mode.
                        if (!isExpanded) {
                            clickListener.onClick(v)
                        }
                        listener.onMode(v, true)
                    }
                })
                findViewById<ImageView>(R.id.iv_details).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener.onDetails()
                    }
                })

                // The player controls, details button and duration label swap with expansion: the
                // controls and the details button show only on the expanded row, and the duration
                // label is hidden there.
                findViewById<ConstraintLayout>(R.id.layout_player).visibility = if (isExpanded) {View.VISIBLE} else {View.GONE}
                findViewById<TextView>(R.id.tv_duration).visibility = if (isExpanded) {View.INVISIBLE} else {View.VISIBLE}
                findViewById<ImageView>(R.id.iv_details).visibility = if (isExpanded) {View.VISIBLE} else {View.INVISIBLE}
            }
        }
    }

    class ViewHolderRecord(val view: View): RecyclerView.ViewHolder(view) {
        var uid: String? = null

        /**
         * The ratio is scaled by 1000, so 0.25 becomes 250. A holder that now shows a different
         * record ignores the call.
         */
        fun updateProgress(recordUid: String, progress: Double) {
            if (uid == recordUid) {
                view.findViewById<ProgressBar>(R.id.pb_record_duration).progress = (progress * 1000).toInt()
            }
        }

        fun updateAmplifier() {
            view.findViewById<AppCompatSeekBar>(R.id.sb_amplifier).progress = (ExtApplication.stethoscopeSettings.outputGain * 100).toInt()
        }
    }

    private class RecordsDiffCallback(private val oldList: List<MicRecord>, private val newList: List<MicRecord>): DiffUtil.Callback() {
        override fun getOldListSize(): Int { return oldList.size }
        override fun getNewListSize(): Int { return newList.size }
        /**
         * Rows match by uid and count as unchanged while their fileName is equal, so a change in
         * any other field, such as the title, does not make the diff rebind the row.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean { return oldList[oldItemPosition].uid == newList[newItemPosition].uid }
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean { return oldList[oldItemPosition].fileName == newList[newItemPosition].fileName }
    }

    /**
     * Draws a thin divider above every row and below the last row, and adds a small gap at both
     * ends of the list.
     */
    private class ItemDecoration: RecyclerView.ItemDecoration() {
        private val density = ExtApplication.density
        private val paint = Paint().apply {
            // The stroke is 1 dp, scaled to pixels by the screen density; at a density of 2.5 it
            // is 2.5 px wide.
            strokeWidth = 1f * density
            isAntiAlias = true
            color = ExtApplication.getColor(R.color.rv_divider)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)

            val startX = parent.paddingLeft.toFloat()
            val endX = parent.width.toFloat() - parent.paddingRight

            val childCount = parent.childCount
            val lastItemIndex = parent.adapter!!.itemCount  - 1
            for (i in 0 until childCount) {
                val itemView = parent.getChildAt(i)

                val adapterPosition = parent.getChildAdapterPosition(itemView)
                val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                // The divider is drawn at the row's top edge, including its top margin.
                val y = (itemView.top + layoutParams.topMargin).toFloat()

                c.drawLine(startX, y, endX, y, paint)

                // Only the last row also gets a line along its bottom edge, which closes the list.
                if (adapterPosition == lastItemIndex) {
                    c.drawLine(startX, y + itemView.height, endX, y + itemView.height, paint)
                }
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            val adapterPosition = parent.getChildAdapterPosition(view)
            val lastItemIndex = parent.adapter!!.itemCount  - 1

            when (adapterPosition) {
                // The first row gets 2 dp above it and the last row 2 dp below it; at a density of
                // 2.5 that is 5 px. With a single record, position 0 is also the last index, but
                // the first branch wins, so that row gets only the top gap.
                0 -> { outRect.top = (2 * density).toInt() }
                lastItemIndex -> { outRect.bottom = (2 * density).toInt() }
                else -> { outRect.set(0, 0, 0, 0) }
            }
        }
    }
}
