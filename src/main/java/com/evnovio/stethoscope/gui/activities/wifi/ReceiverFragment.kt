/*
 * Runs one listening session. It picks a speaker view model from the arguments, then drives a
 * three-state screen from the view model's events and the record button. Progress updates move the
 * visualiser and the timer. Closing, saving and disconnection all end in exit, which stops the
 * view model before finishing the activity; once something has been heard, a save dialog comes
 * first.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.customViews.RecorderVisualizer
import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.micnsd.ASpeakerViewModel
import com.evnovio.stethoscope.micnsd.ClientEvent
import com.evnovio.stethoscope.micnsd.WebrtcSpeakerViewModel
import com.evnovio.stethoscope.micnsd.WifiSpeakerViewModel
import com.evnovio.stethoscope.micnsd.interfaces.Result
import com.evnovio.stethoscope.utils.MyLog
import com.evnovio.stethoscope.utils.adSaveRecordShow
import com.evnovio.stethoscope.utils.getTimerString
import com.evnovio.stethoscope.utils.resetVisualizer

/**
 * Receiver screen. With an `ip` argument (a room id from a link) it joins that room through
 * WebrtcSpeakerViewModel; otherwise it shows the activity's WifiSpeakerViewModel, which
 * ReceiverPrepareFragment is already connecting. `state` mirrors the last state passed to updateUI.
 */
class ReceiverFragment : ExtFragment() {

    companion object {
        private val LOG_TAG: String = ReceiverFragment::class.java.simpleName
        private const val LOG_SHOW = true

        /**
         * Screen states; only these three values are ever passed to updateUI.
         */
        private const val STATE_CONNECTING = 0
        private const val STATE_RECORDING = 1
        private const val STATE_PAUSED = 2
    }

    /**
     * Read by the record button and by close; written only at the end of updateUI.
     */
    private var state = STATE_CONNECTING

    /**
     * Activity-scoped, so it outlives re-creation of the view; assigned in onViewCreated before
     * anything uses it.
     */
    private lateinit var viewModel: ASpeakerViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wifi_receiver, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any non-empty ip takes the WebRTC path; null or empty uses the Wi-Fi view model.
        val ip = arguments?.getString("ip")
        if (!ip.isNullOrEmpty()) {
            viewModel = ViewModelProvider(requireActivity()).get(WebrtcSpeakerViewModel::class.java)
            // Started once; a recreated view keeps the running speaker of the activity-scoped
            // view model. The callbacks may come from a worker thread.
            if (savedInstanceState == null) {
                // connectTo runs only after onStart succeeds; a failure at either step only shows
                // a toast, and the screen stays on connecting.
                viewModel.onStart(object : Result {
                    override fun onSuccess() {
                        viewModel.connectTo(ip, object : Result {
                            override fun onSuccess() {
                                MyLog.d(LOG_TAG, "connected to room $ip", LOG_SHOW)
                            }

                            override fun onFail(msg: String?) {
                                showError()
                            }
                        })
                    }

                    override fun onFail(msg: String?) {
                        showError()
                    }
                })
            }
        } else {
            // No start call here; the activity's existing instance is used as it is.
            viewModel = ViewModelProvider(requireActivity()).get(WifiSpeakerViewModel::class.java)
        }

        // The close icon passes no message to the save dialog.
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener { close() }

        view.findViewById<ConstraintLayout>(R.id.layout_btn_rec).setOnClickListener {
            // While connecting there is nothing to pause.
            when (state) {
                STATE_RECORDING -> {
                    // The screen switches without waiting for an event; a later event for the same
                    // state only repeats it.
                    viewModel.pause()
                    updateUI(STATE_PAUSED)
                }
                STATE_PAUSED -> {
                    viewModel.resume()
                    updateUI(STATE_RECORDING)
                }
            }
        }

        // Save is enabled only while paused; a save ends the session (see RECORD_SAVED).
        view.findViewById<Button>(R.id.btn_save).setOnClickListener { saveRecord() }

        // Tied to the view's lifecycle, so a recreated view observes afresh and the old observer
        // is removed.
        viewModel.events.observe(viewLifecycleOwner, Observer {
            when (it) {
                // Events set the state directly, whatever the button last did.
                ClientEvent.RECORD_RESUMED -> updateUI(STATE_RECORDING)
                ClientEvent.RECORD_PAUSED -> updateUI(STATE_PAUSED)
                ClientEvent.DISCONNECTED -> {
                    MyLog.d(LOG_TAG, "event = DISCONNECTED", LOG_SHOW)
                    // What was heard so far can still be saved.
                    close(getString(R.string.receiver_disconnected))
                }
                ClientEvent.RECORD_SAVED -> {
                    // Tells the caller to open the records list once this activity finishes.
                    requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("to_records", true))
                    exit()
                }
                // A failed save also ends the session, after the toast.
                ClientEvent.RECORD_SAVING_FAIL -> {
                    Toast.makeText(requireContext(), R.string.main_error_save_record, Toast.LENGTH_SHORT).show()
                    exit()
                }
                // A null value carries no event.
                null -> {}
                else -> MyLog.d(LOG_TAG, "event = $it", LOG_SHOW)
            }
        })

        viewModel.progress.observe(viewLifecycleOwner, Observer {
            // Views are looked up on each update; the observer runs only while the view exists.
            requireView().findViewById<RecorderVisualizer>(R.id.recorder_visualizer)
                .progress(it.amplitude, it.timestamp)
            // The same timestamp feeds both the visualiser and the timer text.
            requireView().findViewById<TextView>(R.id.tv_time).text = getTimerString(it.timestamp)
        })

        // Every new view starts in connecting, a recreated one too, until an event or the button
        // changes it.
        updateUI(STATE_CONNECTING)
    }

    private fun showError() {
        // The Result callbacks may run off the main thread; with no activity attached, no toast is
        // shown.
        activity?.runOnUiThread {
            Toast.makeText(context, R.string.receiver_connection_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With nothing heard yet close exits at once; otherwise the save dialog decides.
     */
    private fun close(msg: String = "") {
        // Nothing has been heard yet, so there is nothing to offer for saving.
        if (state == STATE_CONNECTING) {
            exit()
            return
        }
        // The dialog's answer: -1 exits without saving; 1 saves, and RECORD_SAVED or
        // RECORD_SAVING_FAIL then exits; any other value leaves the screen open.
        adSaveRecordShow(requireActivity(), msg) {
            when (it) {
                -1 -> exit()
                1 -> saveRecord()
            }
        }
    }

    /**
     * Example: a System.currentTimeMillis() of 5,999 gives the name Record_5.
     */
    private fun saveRecord() {
        // Whole seconds since the epoch, as the transmitter names its records.
        viewModel.saveRecord("Record_${System.currentTimeMillis() / 1000}")
    }

    private fun exit() {
        // The view model is stopped before the activity finishes, on every exit path.
        viewModel.onStop()
        requireActivity().finish()
    }

    /**
     * Applies one state to all controls: the circle only while recording, the description only
     * while connecting and the timer otherwise, the pause icon while recording, and save only
     * while paused.
     */
    private fun updateUI(state: Int) {
        val view = requireView()
        view.findViewById<ImageView>(R.id.iv_circle).visibility =
            if (state == STATE_RECORDING) View.VISIBLE else View.INVISIBLE
        view.findViewById<TextView>(R.id.tv_description).visibility =
            if (state == STATE_CONNECTING) View.VISIBLE else View.INVISIBLE
        view.findViewById<TextView>(R.id.tv_time).visibility =
            if (state == STATE_CONNECTING) View.INVISIBLE else View.VISIBLE
        view.findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(
            if (state == STATE_RECORDING) R.drawable.svg_pause else R.drawable.svg_mic)
        view.findViewById<Button>(R.id.btn_save).isEnabled = state == STATE_PAUSED
        if (state == STATE_CONNECTING)
            // Only a return to connecting clears the visualiser; pausing keeps its trace.
            resetVisualizer(view.findViewById<RecorderVisualizer>(R.id.recorder_visualizer))
        // The parameter shadows the field, hence this.state; it is set last, once the views match
        // it.
        this.state = state
    }
}
