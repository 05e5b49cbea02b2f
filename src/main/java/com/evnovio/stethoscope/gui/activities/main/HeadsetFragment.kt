/*
 * Runs a headset listening screen that plays a live effect through the headset while recording to
 * a file, moving between three states: idle, recording and paused. A tap, or a hold and release in
 * touch mode, goes through recBtnClickHandler, which starts, pauses or resumes the effect and the
 * recorder together. updateUI then shows the controls for the new state and stores it. Recorder
 * callbacks are posted to the main thread, and two flags decide what happens after a save.
 * Unplugging the headset forces everything back to idle, and the gain bar and mode button write
 * straight into the shared settings.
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
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.gui.customViews.RecorderVisualizer
import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.ndk.recorder.MicRecord
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import com.evnovio.stethoscope.utils.adSaveRecordShow
import com.evnovio.stethoscope.utils.adVolumeLevelShow
import com.evnovio.stethoscope.utils.getTimerString
import com.evnovio.stethoscope.utils.resetVisualizer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HeadsetFragment: ExtFragment() {
    /**
     * Both are fetched once when the fragment is built, and every start, stop and pause in this
     * class uses them as a pair.
     */
    internal val dectone = MediaManager.getDectoneEffect()
    internal val recorder = MediaManager.getDectoneRecorder()
    /**
     * Only updateUI writes this, so it holds the last state shown on screen.
     */
    private var state = STATE_IDLE
    internal lateinit var mainActivity: MainActivity
    private lateinit var viewModel: MainViewModel
    /**
     * Only onSaved reads these two flags. onSaveFail clears both, but onSaved leaves them as they
     * are.
     */
    internal var isCloseAfterSaveRecord = false
    internal var isContinueAfterSaveRecord = false
    /**
     * Read once per attach, with true as the default, so a changed preference takes effect on the
     * next attach. It chooses between the click and touch listeners in onViewCreated.
     */
    internal var isTouchMode = false
    /**
     * Used only to post and cancel mLongPressed.
     */
    val handler = Handler()
    // Fired after a long press in touch mode
    var mLongPressed: Runnable = object : Runnable {
        override fun run() {
            // In idle this starts recording once a hold has lasted 500 ms.
            recBtnClickHandler()
        }
    }

    // The views of fragment_headset, looked up by the names the layout gives them
    private val recorder_visualizer get() = requireView().findViewById<RecorderVisualizer>(R.id.recorder_visualizer)
    /**
     * Each getter looks its view up again on every access, and requireView() throws once the view
     * is destroyed.
     */
    private val tv_time get() = requireView().findViewById<TextView>(R.id.tv_time)
    private val tv_description get() = requireView().findViewById<TextView>(R.id.tv_description)
    private val tv_mode get() = requireView().findViewById<TextView>(R.id.tv_mode)
    private val layout_btn_rec get() = requireView().findViewById<View>(R.id.layout_btn_rec)
    private val sb_amplifier get() = requireView().findViewById<SeekBar>(R.id.sb_amplifier)
    private val iv_btn_mode get() = requireView().findViewById<ImageView>(R.id.iv_btn_mode)
    private val iv_btn_rec get() = requireView().findViewById<ImageView>(R.id.iv_btn_rec)
    private val iv_circle get() = requireView().findViewById<ImageView>(R.id.iv_circle)
    private val iv_close get() = requireView().findViewById<ImageView>(R.id.iv_close)
    private val btn_save get() = requireView().findViewById<Button>(R.id.btn_save)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails with ClassCastException if the host is not a MainActivity, and updateUI relies on
        // this field for bottomMenu.
        mainActivity = context as MainActivity
        isTouchMode = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean(SettingsFragment.TOUCH_MODE,true)
        // Resources are also released before each new recording in recBtnClickHandler.
        MediaManager.releaseResources()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_headset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, not the activity. handleTouch reads isDevicePlugged from it.
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        configureToolbar()
        // Runs before any listener is wired, so the screen always opens idle, with the save button
        // disabled.
        updateUI(STATE_IDLE)

        // Unplugging stops everything whatever the current state.
        ExtApplication.deviceManager.isPluggedDevice.observe(viewLifecycleOwner, androidx.lifecycle.Observer { isPlugged->
            if (isPlugged == false) {
                // Only an explicit false reaches here, so a null value with no plug state yet is
                // ignored.
                dectone.stop()
                recorder.stopRecorder()
                updateUI(STATE_IDLE)
            }
        })

        recorder.setListener(object: IDectoneRecorder.Listener {
            override fun onStopped() {}

            override fun onSaveStarted() {}

            override fun onSaved(record: MicRecord?) { GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(requireContext(), "Record successfully saved", Toast.LENGTH_LONG).show()
                // Only btn_save sets this flag, which records on into a new file after the save. The
                // close dialog sets isCloseAfterSaveRecord instead, which leaves the screen.
                if (isContinueAfterSaveRecord) {
                    // && stops at the first failure, so dectone.start() is skipped when routing
                    // fails, and both are then stopped and the screen goes back to idle.
                    if (recorder.routeRecordToFile() && dectone.start()) {
                        updateUI(STATE_RECORDING)
                    } else {
                        dectone.stop()
                        recorder.stopRecorder()
                        updateUI(STATE_IDLE)
                        Toast.makeText(requireContext(), R.string.ad_message_something_wrong, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Leaves the screen only after the file is written, because the close dialog
                    // waits for this callback instead of closing straight away.
                    if (isCloseAfterSaveRecord) {
                        updateUI(STATE_IDLE)
                        mainActivity.onBackPressed()
                    } else {
                        updateUI(STATE_IDLE)
                    }
                }
            } }

            override fun onSaveFail(record: MicRecord?) { GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(requireContext(), R.string.main_error_save_record, Toast.LENGTH_SHORT).show()
                // Both flags are cleared so the next successful save does not act on a stale
                // continue or close request.
                isCloseAfterSaveRecord = false
                isContinueAfterSaveRecord = false
                updateUI(STATE_IDLE)
            } }

            override fun onProgressChanged(amplitude: Byte, progress: Long) { GlobalScope.launch(Dispatchers.Main) {
                // The recorder outlives this view: an update that comes after the view is gone is dropped.
                if (this@HeadsetFragment.view == null) return@launch
                recorder_visualizer.progress(amplitude, progress)
                tv_time.text = getTimerString(progress)
            } }
        })

        // In click mode one tap toggles the state. In touch mode the button goes through
        // handleTouch, like the rest of the screen.
        if(!isTouchMode) {
            layout_btn_rec.setOnClickListener {
                recBtnClickHandler()
            }
        }else{
            layout_btn_rec.setOnTouchListener { _, event ->

                handleTouch(event)

            }
        }

        // Settings hold gain as a fraction, and the bar shows hundredths. A gain of 0.257 becomes
        // 25.7 and is truncated to 25. The listener is attached after this call, so it does not
        // fire here.
        sb_amplifier.setProgress((ExtApplication.stethoscopeSettings.outputGain * 100).toInt())
        sb_amplifier.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 75 becomes 0.75. The value goes both to the settings and to the live
                // effect, so the change is heard at once.
                val outputGain: Float = progress.toFloat() / 100
                ExtApplication.stethoscopeSettings.outputGain = outputGain.toDouble()
                MediaManager.getDectoneEffect().setOutGain(outputGain.toDouble())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // With false the mode is only shown, not toggled.
        setMode(false)
        iv_btn_mode.setOnClickListener {

            // Matches updateUI, which dims this button to 0.5 while recording in touch mode.
            if(isTouchMode&& state== STATE_RECORDING){
                return@setOnClickListener
            }
            setMode(true)
        }

        // btn_save is enabled only in STATE_PAUSED. The effect is stopped and the recorder paused
        // before saving, and onSaved starts both again on a new file.
        btn_save.setOnClickListener {
            isCloseAfterSaveRecord = false
            isContinueAfterSaveRecord = true
            dectone.stop()
            recorder.pauseRecorder()
            // The name uses whole seconds. 1700000000123 ms gives "Record_1700000000", so two
            // saves within the same second share a name.
            recorder.saveRecord("Record_" + System.currentTimeMillis() / 1000)
        }

        // This listener always returns true, so it consumes every touch on the root view. In touch
        // mode this makes the whole screen act as the record button.
        view.setOnTouchListener { v, event ->
            handleTouch(event)


        }
    }

    /**
     * Only acts in touch mode. ACTION_DOWN schedules mLongPressed for 500 ms later, and ACTION_UP
     * cancels it. A 600 ms hold from idle therefore starts recording at 500 ms, and the release
     * then sees STATE_RECORDING and pauses. A 200 ms tap never starts recording and shows the
     * long-press help instead, if the view model reports a plugged device.
     */
    private fun handleTouch(event: MotionEvent?): Boolean {
        if(isTouchMode&&event!=null){
            if(event.action== MotionEvent.ACTION_DOWN){
                handler.postDelayed(mLongPressed, 500)
            }

            if(event.action== MotionEvent.ACTION_UP){
                handler.removeCallbacks(mLongPressed)

                if(state== STATE_RECORDING){
                    recBtnClickHandler()
                }else{
                    if(viewModel.isDevicePlugged==true)
                        mainActivity.showLongPressedHelp()
                }
            }


        }
        return true
    }

    private fun recBtnClickHandler() {
        // All checks run inside a main-thread coroutine, in order: audio permission, then plug
        // state, where null counts as unplugged. A low-volume warning is shown but does not stop
        // the action.
        GlobalScope.launch(Dispatchers.Main) {
            if (isRequestPermission(arrayOf(Manifest.permission.RECORD_AUDIO))) {
                val isPlugged = ExtApplication.deviceManager.isPluggedDevice.value
                if (isPlugged != null && isPlugged) {
                    if (ExtApplication.audioSystem.isLowVolume) {
                        adVolumeLevelShow(requireActivity())
                    }
                    when (state) {
                        STATE_IDLE -> {
                            MediaManager.releaseResources()
                            // Both calls run before either result is checked, unlike the && in
                            // onSaved. Both are stopped if either one failed.
                            val routed = recorder.routeRecordToFile()
                            val started = dectone.start()
                            if (routed && started) {
                                updateUI(STATE_RECORDING)
                            } else {
                                dectone.stop()
                                recorder.stopRecorder()
                                Toast.makeText(requireContext(), R.string.ad_message_something_wrong, Toast.LENGTH_SHORT).show()
                            }
                        }
                        STATE_RECORDING -> {
                            // The effect is stopped before the recorder pauses, the same order
                            // btn_save uses.
                            dectone.stop()
                            recorder.pauseRecorder()
                            updateUI(STATE_PAUSED)
                        }
                        STATE_PAUSED -> {
                            // A failed resume stops both the recorder and the effect.
                            val resumed = recorder.resumeRecorder()
                            val started = dectone.start()
                            if (resumed && started) {
                                updateUI(STATE_RECORDING)
                            } else {
                                dectone.stop()
                                recorder.stopRecorder()
                                Toast.makeText(requireContext(), R.string.ad_message_something_wrong, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    mainActivity.showHeadsetHelp()
                }
            }
        }
    }

    /**
     * Applies one fixed set of visibility, icon and enablement for each state, then stores it in
     * state. The description text depends only on isTouchMode. In touch mode, recording also
     * disables the gain bar.
     */
    internal fun updateUI(newState: Int) {

        val descriptionResId = if (isTouchMode) R.string.touch_mode_description else R.string.main_press_to_record
        tv_description.setText(resources.getString(descriptionResId))

        when (newState) {
            STATE_IDLE -> {
                iv_circle.setVisibility(View.INVISIBLE)
                iv_close.visibility = View.INVISIBLE

                mainActivity.bottomMenu.visibility = View.VISIBLE

                tv_time.visibility = View.INVISIBLE
                tv_description.visibility = View.VISIBLE

                iv_btn_rec.setImageResource(R.drawable.svg_mic)

                // Clears the waveform so a new session starts from an empty visualizer.
                resetVisualizer(recorder_visualizer)

                btn_save.isEnabled = false

                iv_btn_mode.alpha = 1.0f
                sb_amplifier.isEnabled = true

                state = STATE_IDLE
            }
            STATE_RECORDING -> {

                iv_circle.setVisibility(View.VISIBLE)
                iv_close.setVisibility(View.VISIBLE)

                mainActivity.bottomMenu.visibility = View.INVISIBLE

                tv_time.setVisibility(View.VISIBLE)
                tv_description.setVisibility(View.INVISIBLE)

                iv_btn_rec.setImageResource(R.drawable.svg_pause)

                btn_save.isEnabled = false

                iv_btn_mode.alpha = if(isTouchMode) 0.5f else 1.0f
                sb_amplifier.isEnabled = !isTouchMode

                state = STATE_RECORDING
            }
            STATE_PAUSED -> {
                iv_circle.setVisibility(View.INVISIBLE)
                iv_close.setVisibility(View.VISIBLE)

                mainActivity.bottomMenu.visibility = View.INVISIBLE

                tv_time.setVisibility(View.VISIBLE)
                tv_description.setVisibility(View.INVISIBLE)

                iv_btn_rec.setImageResource(R.drawable.svg_mic)

                btn_save.setEnabled(true)

                iv_btn_mode.alpha = 1.0f
                sb_amplifier.setEnabled(true)

                state = STATE_PAUSED
            }
        }

    }

    /**
     * Wires only the close button. The dialog's result picks between save-then-close, discard and
     * nothing.
     */
    private fun configureToolbar() {
        iv_close.setOnClickListener {
            // 1 saves and then closes from onSaved. -1 discards the recording. Any other
            // value does nothing.
            adSaveRecordShow(requireActivity()) { which: Int ->
                if (which == 1) {
                    isCloseAfterSaveRecord = true
                    isContinueAfterSaveRecord = false
                    val defRecordName = "Record_" + System.currentTimeMillis() / 1000
                    recorder.saveRecord(defRecordName)
                } else if (which == -1) {
                    // Discarding returns to idle at once. Saving waits for onSaved.
                    recorder.stopRecorder()
                    dectone.stop()
                    updateUI(STATE_IDLE)
                }
            }
        }
    }

    /**
     * With pressed true the mode is flipped: 0 becomes 1, and any other value becomes 0. For
     * example 5 becomes 0. With pressed false, a value other than 0 or 1 matches no branch, so the
     * views keep their current image and text.
     */
    private fun setMode(pressed: Boolean) {
        val mode = ExtApplication.stethoscopeSettings.mode
        // 0 = lungs, 1 = heart
        if(pressed)
        ExtApplication.stethoscopeSettings.mode = if (mode == 0) 1 else 0
        when (ExtApplication.stethoscopeSettings.mode) {
            0 -> {

                iv_btn_mode.setImageResource(R.drawable.png_lungs_text)
                tv_mode.text = getString(R.string.main_mode_lungs)
            }
            1 -> {
                iv_btn_mode.setImageResource(R.drawable.png_heart_text)
                tv_mode.text = getString(R.string.main_mode_heart)
            }
        }
    }

    /**
     * The values only need to differ from each other. state holds one of them.
     */
    companion object{
        private const val STATE_IDLE = 0
        private const val STATE_RECORDING = 1
        private const val STATE_PAUSED = 2
    }
}
