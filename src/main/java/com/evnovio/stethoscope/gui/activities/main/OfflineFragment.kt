/*
 * Runs the recording screen as a three-state machine (idle, recording, paused) over the recorder
 * from MediaManager. A record tap, or in touch mode a long press, goes through recBtnClickHandler,
 * which starts, pauses or resumes the recorder and then calls updateUI, the only writer of state,
 * to switch the views. The save and close dialogs set the continue or close flag before
 * saveRecord, and RecorderEventListener reads those flags in onSaved to pick what follows. When
 * the device is unplugged, the recorder stops and the screen returns to idle.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.customViews.RecorderVisualizer
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import com.evnovio.stethoscope.utils.adNewNameForRecordShow
import com.evnovio.stethoscope.utils.resetVisualizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OfflineFragment : ExtFragment() {

    companion object {
        internal const val STATE_IDLE = 0x0
        internal const val STATE_RECORDING = 0x1
        internal const val STATE_PAUSED = 0x2
    }

    internal lateinit var mainActivity: MainActivity

    /**
     * Read by recBtnClickHandler and handleTouch to choose the next action; it changes only when a
     * coroutine reaches updateUI, so a read right after a press can still see the old value.
     */
    private var state = STATE_IDLE
    /**
     * Set by the close dialog's save choice so onSaved stops and returns to idle; cleared there or
     * in onSaveFail.
     */
    internal var isCloseAfterSaveRecord = false
    /**
     * Set by the naming dialog's -1 choice; cleared in onSaved's second branch or in onSaveFail.
     */
    internal var isContinueAfterSaveRecord = false
    /**
     * Read from settings in each onAttach, true when the preference is unset; it picks between tap
     * and hold-to-record handling.
     */
    internal var isTouchMode = false

    internal val recorder: IDectoneRecorder = MediaManager.getDectoneRecorder()


    //<editor-fold desc="Fragment attach">
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any other host activity makes this cast throw; bottomMenu and the help popup are used
        // through it later.
        mainActivity = context as MainActivity

        val sp = PreferenceManager.getDefaultSharedPreferences(mainActivity)
        isTouchMode = sp.getBoolean(SettingsFragment.TOUCH_MODE, true)

        MediaManager.releaseResources()
    }
    //</editor-fold>


    //<editor-fold desc="Fragment">
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureToolbar()
        // Puts both the views and the state field into idle before any listener can fire.
        updateUI(STATE_IDLE)

        ExtApplication.deviceManager.isPluggedDevice.observe(viewLifecycleOwner,
            object : Observer<Boolean?> {
                override fun onChanged(isPlugged: Boolean?) {
                    // Only an explicit false stops recording; true or null leaves the current
                    // state alone.
                    if (isPlugged == false) {
                        recorder.stopRecorder()
                        updateUI(STATE_IDLE)
                    }
                }
            }
        )

        recorder.setListener(RecorderEventListener(this))

        // In touch mode this tap handler never fires, because the touch listener set below
        // consumes every event by returning true.
        requireView().findViewById<ConstraintLayout>(R.id.layout_btn_rec).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    recBtnClickHandler()
                }
            }
        )

        // Save is enabled only while paused, so the naming dialog opens only on a paused
        // recording.
        requireView().findViewById<Button>(R.id.btn_save).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    adNewNameRecordShow()
                }
            }
        )

        if (!isTouchMode) {
            requireView().findViewById<ConstraintLayout>(R.id.layout_btn_rec).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        recBtnClickHandler()
                    }
                }
            )
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.layout_btn_rec).setOnTouchListener(
                object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        return handleTouch(event)
                    }
                }
            )
        }

        // The root view also feeds handleTouch, so in touch mode a hold on empty parts of the
        // screen acts like a hold on the record button.
        view.setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return handleTouch(event)
                }
            }
        )
    }

    //</editor-fold>



    //<editor-fold desc="Rec button">
    val handler = Handler()
    /**
     * Runs only if a press lasts 500 ms before ACTION_UP cancels it, and then acts like one record
     * tap.
     */
    private var mLongPressed: Runnable = object : Runnable {
        override fun run() {
            recBtnClickHandler()
        }
    }

    /**
     * Always consumes the event. Example: a 700 ms hold fires mLongPressed at 500 ms, starting
     * recording from idle; the release sees STATE_RECORDING and pauses. A 200 ms tap cancels the
     * callback and, not recording, shows the hold help.
     */
    private fun handleTouch(event: MotionEvent?): Boolean {
        if (!isTouchMode || event == null) {
            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            handler.postDelayed(mLongPressed, 500)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(mLongPressed)
            // If the start launched at 500 ms has not reached updateUI yet, the release still sees
            // idle and shows the help.
            if (state == STATE_RECORDING) {
                recBtnClickHandler()
            } else {
                mainActivity.showLongPressedHelp()
            }
        }

        return true
    }

    private fun recBtnClickHandler() {
        GlobalScope.launch(Dispatchers.Main) {
            // Without the record-audio permission nothing changes.
            if (!isRequestPermission(
                    arrayOf(Manifest.permission.RECORD_AUDIO)
                )
            ) {
                return@launch
            }

            when(state) {
                STATE_IDLE -> {
                    // If routeRecordToFile returns false the screen stays idle.
                    MediaManager.releaseResources()
                    if (recorder.routeRecordToFile()) {
                        updateUI(STATE_RECORDING)
                    }
                }
                STATE_RECORDING -> {
                    recorder.pauseRecorder()
                    updateUI(STATE_PAUSED)
                }
                STATE_PAUSED -> {
                    // A failed resume leaves the screen paused, so the next press tries again.
                    if (recorder.resumeRecorder()) {
                        updateUI(STATE_RECORDING)
                    }
                }
            }
        }
    }
    //</editor-fold>


    //<editor-fold desc="UI">
    internal fun updateUI(newState : Int) {
        // The description text follows touch mode on every call, though it is visible only in
        // idle.
        val descriptionResId = if (isTouchMode) R.string.touch_mode_description else R.string.main_press_to_record

        val tvDescription = requireView().findViewById<TextView>(R.id.tv_description)
        tvDescription.text = resources.getString(descriptionResId)

        // Every branch stores its state after setting the views; a value other than the three
        // constants changes only the description and leaves state unchanged.
        when(newState) {
            STATE_IDLE -> {
                requireView().findViewById<ImageView>(R.id.iv_circle).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.INVISIBLE
                mainActivity.bottomMenu.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_time).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_description).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(R.drawable.svg_mic)
                // Only idle clears the visualizer, so pausing keeps what was drawn.
                resetVisualizer(requireView().findViewById<RecorderVisualizer>(R.id.recorder_visualizer))
                requireView().findViewById<Button>(R.id.btn_save).isEnabled = false

                this.state = STATE_IDLE
            }
            STATE_RECORDING -> {
                requireView().findViewById<ImageView>(R.id.iv_circle).visibility = View.VISIBLE
                // In touch mode the close icon is hidden while recording and appears only when
                // paused.
                requireView().findViewById<ImageView>(R.id.iv_close).visibility = if (isTouchMode) View.INVISIBLE else View.VISIBLE
                mainActivity.bottomMenu.visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_description).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(R.drawable.svg_pause)
                requireView().findViewById<Button>(R.id.btn_save).isEnabled = false

                this.state = STATE_RECORDING
            }
            STATE_PAUSED -> {
                requireView().findViewById<ImageView>(R.id.iv_circle).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                mainActivity.bottomMenu.visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_description).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(R.drawable.svg_mic)
                requireView().findViewById<Button>(R.id.btn_save).isEnabled = true

                this.state = STATE_PAUSED
            }
        }
    }
    //</editor-fold>


    //<editor-fold desc="Close">
    private fun configureToolbar() {
        requireView().findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener(ToolbarCloseClickListener(this))
    }
    //</editor-fold>


    //<editor-fold desc="AD">
    private fun adNewNameRecordShow() {
        // The proposed name is Record_ plus whole seconds since the epoch, e.g. 1234567 ms gives
        // Record_1234; an adEvent other than -1 or 1 leaves the recorder untouched.
        adNewNameForRecordShow(
            requireActivity(),
            "Record_${System.currentTimeMillis() / 1000}",
            { adEvent: Int, newName: String ->
                when(adEvent) {
                    -1 -> {
                        // With -1, recording continues in a new file after the save finishes,
                        // which onSaved handles. With 1, the save is plain and onSaved moves to
                        // the records tab. In touch mode onSaved instead stops the recorder and
                        // returns to idle in both cases.
                        isContinueAfterSaveRecord = true
                        // The flag is set before saveRecord so it is already true when onSaved
                        // reads it.
                        recorder.saveRecord(newName)
                    }
                    1 -> {
                        recorder.saveRecord(newName)
                    }
                }
            }
        )
    }
    //</editor-fold>

}
