/*
 * Drives the transmitting side of a Wi‑Fi microphone session. It starts a WifiMicViewModel shared
 * with the activity, passing the activity's invite extra, and turns the view model's events and
 * progress samples into screen changes. It also lets the user pause, resume, save or leave. A
 * local state field, changed only through updateUI, records which of four layouts is shown and
 * decides what the record button and close icon do. Invites are built as short dynamic links
 * carrying the room id and are handed to the system share sheet once the link arrives.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.app.Activity
import android.content.Intent
import android.net.Uri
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

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.apprtc.util.RoomAddress
import com.evnovio.stethoscope.gui.customViews.RecorderVisualizer
import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.micnsd.MicEvent
import com.evnovio.stethoscope.micnsd.WifiMicViewModel
import com.evnovio.stethoscope.micnsd.interfaces.Result
import com.evnovio.stethoscope.utils.MyLog
import com.evnovio.stethoscope.utils.adNoReceiversShow
import com.evnovio.stethoscope.utils.adSaveRecordShow
import com.evnovio.stethoscope.utils.getTimerString
import com.evnovio.stethoscope.utils.resetVisualizer

class TransmitterFragment : ExtFragment() {

    companion object {
        private val LOG_TAG: String = TransmitterFragment::class.java.simpleName
        private const val LOG_SHOW = true

        /**
         * NO_CLIENTS draws the same layout as IDLE but is kept as a separate value, so closing
         * from it still goes through the save dialog.
         */
        private const val STATE_IDLE = 0
        private const val STATE_RECORDING = 1
        private const val STATE_PAUSED = 2
        private const val STATE_NO_CLIENTS = 3
    }

    /**
     * Assigned only inside updateUI, so it always names the layout last drawn; the close icon and
     * the record button branch on it.
     */
    private var state = STATE_IDLE

    private lateinit var viewModel: WifiMicViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wifi_transmitter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Obtained from the activity's ViewModelProvider, so any fragment of the same activity
        // that asks for WifiMicViewModel gets this same instance.
        viewModel = ViewModelProvider(requireActivity()).get(WifiMicViewModel::class.java)

        // The invite button gets its click handler only after start succeeds; on failure this code
        // attaches none and only shows a toast.
        viewModel.onStart(requireActivity().intent.getStringExtra("invite"), object : Result {
            override fun onFail(msg: String) {
                Toast.makeText(context, "Initialization error", Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess() {
                requireView().findViewById<Button>(R.id.btn_invite_receiver).setOnClickListener {
                    val roomAddress = AppRTCUtils.roomAddress()
                    sendInviteToRoom(roomAddress)
                }
            }
        })

        view.findViewById<TextView>(R.id.tv_wifi_name).text = getString(R.string.wifi_name, viewModel.getWifiName())

        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            // IDLE has nothing to save, so the screen closes at once; every other state, including
            // PAUSED and NO_CLIENTS, opens the save dialog first.
            if (state == STATE_IDLE) {
                exit()
            } else {
                adSaveRecordShow(requireActivity()) {
                    // A value of -1 closes without saving and 1 saves; any other value leaves the
                    // screen as it is.
                    when (it) {
                        -1 -> {
                            exit()
                        }
                        1 -> {
                            // The name uses whole seconds, so 5_000_999 ms gives Record_5000.
                            // Saving does not close the screen here; the RECORD_SAVED branch below
                            // stops the view model once the save completes.
                            val recordName = "Record_${System.currentTimeMillis() / 1000}"
                            viewModel.saveRecord(recordName)
                        }
                    }
                }
            }
        }

        view.findViewById<ConstraintLayout>(R.id.layout_btn_rec).setOnClickListener {
            // Only RECORDING and PAUSED toggle; in IDLE or NO_CLIENTS a tap does nothing. The
            // layout switches immediately, and the later RECORD_PAUSED and RECORD_RESUMED events
            // redraw the same state.
            when (state) {
                STATE_RECORDING -> {
                    viewModel.pause()
                    updateUI(STATE_PAUSED)
                }
                STATE_PAUSED -> {
                    viewModel.resume()
                    updateUI(STATE_RECORDING)
                }
            }
        }

        viewModel.events.observe(viewLifecycleOwner, Observer {
            // Registration events are only logged. DISCONNECTED closes without setting a result,
            // while STOPPED and ERROR set one first.
            if (it != null) {
                when (it) {
                    MicEvent.REGISTERING -> MyLog.d(LOG_TAG, "state = REGISTERING", LOG_SHOW)
                    MicEvent.REGISTERED -> MyLog.d(LOG_TAG, "state = REGISTERED", LOG_SHOW)
                    MicEvent.UNREGISTERED -> MyLog.d(LOG_TAG, "state = UNREGISTERED", LOG_SHOW)
                    MicEvent.REGISTRATION_FAILED -> MyLog.d(LOG_TAG, "state = REGISTRATION_FAILED", LOG_SHOW)
                    MicEvent.DISCONNECTED -> exit()
                    MicEvent.STOPPED,
                    MicEvent.ERROR -> {
                        MyLog.d(LOG_TAG, "event = STOPPED | ERROR ($it)", LOG_SHOW)
                        // The result is set before finish so the caller receives RESULT_OK with
                        // to_records set to true.
                        requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("to_records", true))
                        exit()
                    }
                    MicEvent.HAS_CLIENTS -> {
                        updateUI(STATE_RECORDING)
                    }
                    // Losing every receiver returns to the invite layout and clears the
                    // visualizer, then shows the no‑receivers dialog.
                    MicEvent.CLIENTS_REMOVED -> {
                        updateUI(STATE_NO_CLIENTS)
                        adNoReceiversShow(requireActivity())
                    }
                    MicEvent.RECORD_SAVE_STARTED -> {
                        MyLog.d(LOG_TAG, "Record_save_started", LOG_SHOW)
                    }
                    MicEvent.RECORD_SAVING_FAIL -> {
                        MyLog.d(LOG_TAG, "Record_saving_fail", LOG_SHOW)
                    }
                    MicEvent.RECORD_SAVED -> {
                        MyLog.d(LOG_TAG, "Record_saved", LOG_SHOW)
                        // The view model is stopped only after a successful save; a failed save is
                        // just logged and the session carries on.
                        viewModel.onStop()
                    }
                    MicEvent.RECORD_PAUSED -> {
                        MyLog.d(LOG_TAG, "Record_paused", LOG_SHOW)
                        updateUI(STATE_PAUSED)
                    }
                    MicEvent.RECORD_RESUMED -> {
                        updateUI(STATE_RECORDING)
                    }
                    else -> {}
                }
            }
        })

        // Each sample's amplitude and timestamp feed the visualizer, and the same timestamp is
        // formatted into the elapsed‑time text.
        viewModel.progress.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<RecorderVisualizer>(R.id.recorder_visualizer)
                .progress(it.amplitude, it.timestamp)

            requireView().findViewById<TextView>(R.id.tv_time).text = getTimerString(it.timestamp)
        })

        // Draws the idle layout and sets state to IDLE, so the close icon exits directly until
        // clients appear.
        updateUI(STATE_IDLE)
    }

    private fun sendInviteToRoom(roomAddress: RoomAddress) {
        val roomId = roomAddress.roomId

        // The link is the base link with ip set to the room id and port fixed at 0; for a room id
        // abc the query is ?ip=abc&port=0, matching the ip and port extras WifiActivity reads.
        FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(Uri.parse(getString(R.string.dynamic_link_base_link) + "?ip=$roomId&port=0"))
            .setDomainUriPrefix(getString(R.string.dynamic_link_prefix_url))
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder(requireContext().packageName).build())
            .setIosParameters(
                DynamicLink.IosParameters.Builder(getString(R.string.dynamic_link_IOS_package))
                    .setAppStoreId(getString(R.string.dynamic_link_IOS_id)).build()
            )
            .buildShortDynamicLink()
            .addOnSuccessListener(OnSuccessListener<ShortDynamicLink> { shortDynamicLink ->
                // The link comes asynchronously: when the screen has closed meanwhile, the fragment
                // is detached and nothing is shared.
                if (activity == null) return@OnSuccessListener
                val invitationUrl: Uri? = shortDynamicLink.shortLink
                // A null short link shares nothing and reports nothing.
                invitationUrl?.let { invitationLink ->
                    val msg = invitationLink.toString()
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    val sub = getString(R.string.app_name) + " App"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, sub)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg)
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_link)))
                }
            })
    }

    private fun exit() {
        requireActivity().finish()
    }

    /**
     * Sets the visibility of four views and the record icon for each state, then stores the state;
     * a value outside the four constants changes neither the views nor the field.
     */
    private fun updateUI(state: Int) {
        when (state) {
            STATE_IDLE,
            STATE_NO_CLIENTS -> {
                requireView().findViewById<ImageView>(R.id.iv_circle).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_invite).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_connect).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_description).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(R.drawable.svg_mic)

                // Only IDLE and NO_CLIENTS clear the visualizer; PAUSED keeps the trace already
                // drawn.
                resetVisualizer(requireView().findViewById<RecorderVisualizer>(R.id.recorder_visualizer))
                this.state = state
            }
            STATE_RECORDING -> {
                requireView().findViewById<ImageView>(R.id.iv_circle).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_invite).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_connect).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_description).visibility = View.INVISIBLE

                requireView().findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(R.drawable.svg_pause)
                this.state = state
            }
            STATE_PAUSED -> {
                requireView().findViewById<ImageView>(R.id.iv_circle).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_invite).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_connect).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_description).visibility = View.INVISIBLE

                requireView().findViewById<ImageView>(R.id.iv_btn_rec).setImageResource(R.drawable.svg_mic)
                this.state = state
            }
        }
    }

}
