/*
 * Shows the receiver's pre-connection screen: the current Wi-Fi name, a list of transmitters
 * supplied by the shared WifiSpeakerViewModel, and a button to invite a transmitter. onViewCreated
 * gets the activity-scoped view model, observes its transmitter list and client events, wires the
 * buttons, shows the empty state and then calls onStart on the view model. Each new list replaces
 * the RecyclerView adapter, and updateUI switches between two layouts. Tapping a transmitter
 * navigates to the receiver screen and connects to it. The invite button connects to this device's
 * room first, then shares a short dynamic link through a chooser.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.micnsd.ClientEvent
import com.evnovio.stethoscope.micnsd.WifiSpeakerViewModel
import com.evnovio.stethoscope.micnsd.interfaces.Result
import com.evnovio.stethoscope.utils.MyLog
import com.evnovio.stethoscope.utils.getWifiName

class ReceiverPrepareFragment : ExtFragment() {

    companion object {
        /**
         * Passed as the last argument of every MyLog.d call in the event observer.
         */
        private val LOG_SHOW = true
        private val LOG_TAG = ReceiverPrepareFragment::class.java.simpleName
        /**
         * The only two values updateUI acts on; any other number leaves both layouts as they are.
         */
        private const val STATE_NO_TRANSMITTERS = 0
        private const val STATE_LIST_OF_TRANSMITTERS = 1
    }

    /**
     * Keeps no view references, so each bind looks its views up again with findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {}

    /**
     * Inner, so the click handler can reach the fragment's viewModel and nav controller.
     */
    inner class RVAdapterTransmitters(list: Collection<String>) :
        RecyclerView.Adapter<ViewHolder>() {
        /**
         * A new adapter is built for every list the view model emits, so this array is never
         * updated in place.
         */
        val list = list.toTypedArray()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_rv_transmitter,
                    parent,
                    false)
            )
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * The click handler captures the position from this bind. It navigates before calling
         * connectTo, and passes no Result, so this screen does not handle the outcome of that
         * connect.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tv_name_wifi).text = list[position]
            holder.itemView.findViewById<Button>(R.id.btn_connect).setOnClickListener {
                findNavController().navigate(R.id.action_receiverPrepareFragment_to_receiverFragment)
                viewModel.connectTo(list[position], null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_wifi_receiver_prepare, container, false)
    }


    /**
     * Assigned in onViewCreated before any observer or click handler that reads it is registered.
     */
    private lateinit var viewModel: WifiSpeakerViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the same instance, with its connection state, outlives this
        // fragment and is shared with any fragment of that activity that requests it.
        viewModel =
            ViewModelProvider(requireActivity()).get(WifiSpeakerViewModel::class.java)


        // Tied to the view's lifecycle, so updates stop when the view is destroyed. For example, a
        // list of three names gives a three-row adapter and the list layout; an empty list gives
        // the no-transmitters layout.
        viewModel.mListOfTransmitters.observe(viewLifecycleOwner, { list ->
            requireView().findViewById<RecyclerView>(R.id.rv_wifi_name).adapter =
                RVAdapterTransmitters(list)
            if (list.isEmpty()) {
                updateUI(STATE_NO_TRANSMITTERS)
            } else {
                updateUI(STATE_LIST_OF_TRANSMITTERS)

            }

        })
        // Events are only logged here. The else branch lets any other ClientEvent value pass
        // without action.
        viewModel.events.observe(viewLifecycleOwner, { event ->
            when (event) {
                ClientEvent.DISCONNECTED -> {
                    MyLog.d(LOG_TAG, "state = DISCONNECTED", LOG_SHOW)
                }
                ClientEvent.CONNECTED -> {
                    MyLog.d(LOG_TAG, "state = CONNECTED", LOG_SHOW)

                }
                ClientEvent.SERVICE_FOUND -> {
                    MyLog.d(LOG_TAG, "state = SERVICE_FOUND", LOG_SHOW)

                }
                ClientEvent.SERVICE_RESOLVED -> {
                    MyLog.d(LOG_TAG, "state = SERVICE_RESOLVED", LOG_SHOW)

                }
                ClientEvent.SERVICE_LOST -> {
                    MyLog.d(LOG_TAG, "state = SERVICE_LOST", LOG_SHOW)

                }
                ClientEvent.START_RESOLVING -> {
                    MyLog.d(LOG_TAG, "state = START_RESOLVING", LOG_SHOW)

                }
                ClientEvent.RESOLVE_FAILED -> {
                    MyLog.d(LOG_TAG, "state = RESOLVE_FAILED", LOG_SHOW)

                }
                ClientEvent.START_DISCOVERY -> {
                    MyLog.d(LOG_TAG, "state = START_DISCOVERY", LOG_SHOW)

                }
                ClientEvent.CONNECTING -> {
                    MyLog.d(LOG_TAG, "state = CONNECTING", LOG_SHOW)
                }
                ClientEvent.DISCOVERY_STOPPED -> {
                    MyLog.d(LOG_TAG, "state = DISCOVERY_STOPPED", LOG_SHOW)

                }
                ClientEvent.DISCOVERY_FAILED -> {
                    MyLog.d(LOG_TAG, "state = DISCOVERY_FAILED", LOG_SHOW)

                }
                ClientEvent.STOPPING_DISCOVERY_FAILED -> {
                    MyLog.d(LOG_TAG, "state = STOPPING_DISCOVERY_FAILED", LOG_SHOW)

                }
                else -> {}
            }

        })

        // Fills the wifi_name format string with the network name returned by getWifiName.
        requireView().findViewById<TextView>(R.id.tv_wifi_name).text =
            getString(R.string.wifi_name, getWifiName())

        // Finishes the whole activity rather than just leaving this screen.
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            requireActivity().finish()
        }
        // Added once per created view; adding it again on the same RecyclerView would draw extra
        // dividers.
        requireView().findViewById<RecyclerView>(R.id.rv_wifi_name)
            .addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        requireView().findViewById<RecyclerView>(R.id.rv_wifi_name).layoutManager =
            LinearLayoutManager(requireContext())

        // Takes this device's room id (made once, then kept) and connects to it first. The invite
        // link is built only after the connection reports success.
        requireView().findViewById<Button>(R.id.btn_invite_transmitter).setOnClickListener {
            val roomDetails = AppRTCUtils.roomAddress()
            viewModel.connectTo(roomDetails.roomId, object : Result {
                override fun onSuccess() {

                    // For roomId "abc", the link is the dynamic_link_base_link string followed by
                    // "?invite=abc". The Android parameters use this app's package name, and the
                    // iOS ones come from string resources. The short link is built asynchronously.
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(Uri.parse(getString(R.string.dynamic_link_base_link) + "?invite=" + roomDetails.roomId))
                        .setDomainUriPrefix(getString(R.string.dynamic_link_prefix_url))
                        .setAndroidParameters(
                            DynamicLink.AndroidParameters.Builder(requireContext().packageName).build()
                        )
                        .setIosParameters(
                            DynamicLink.IosParameters.Builder(getString(R.string.dynamic_link_IOS_package))
                                .setAppStoreId(getString(R.string.dynamic_link_IOS_id))
                                .build())
                        .buildShortDynamicLink()
                        .addOnSuccessListener { shortDynamicLink->
                            // The link is built asynchronously, so the fragment may be detached by
                            // the time it arrives. Then there is no screen to share from, and
                            // nothing is shared.
                            if (activity == null) return@addOnSuccessListener
                            // Short link created
                            val shortLink = shortDynamicLink.shortLink
                            // If no short link comes back, nothing is shared and the user is not
                            // told.
                            if (shortLink!=null){
                                // Plain text whose subject is the app name plus " App" and whose
                                // body is the short link.
                                val shareIntent = Intent(Intent.ACTION_SEND)
                                shareIntent.type = "text/plain"

                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App")
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString())

                                // Started on the activity, so the result for REQUEST_CODE_INVITE
                                // goes to the activity's onActivityResult, not this fragment's.
                                activity!!.startActivityForResult(Intent.createChooser(shareIntent,
                                    getString(R.string.share_link)),
                                    WifiActivity.REQUEST_CODE_INVITE)
                            }

                        }
                }

                // Also reached when the room connection fails, before any link is built.
                override fun onFail(message: String) {
                    // A failed connect shares no link; the user is told and may try again.
                    Toast.makeText(context, R.string.ad_message_something_wrong, Toast.LENGTH_SHORT).show()
                }

            })

        }

        // Shows the empty state first. The list observer only delivers once the view is started,
        // so any list the view model already holds replaces this state afterwards.
        updateUI(STATE_NO_TRANSMITTERS)
        // Called after the observers are registered. Success is only logged.
        viewModel.onStart(object : Result {
            override fun onSuccess() {
                Log.d(LOG_TAG, "Speaker initialized successfully.")
            }

            override fun onFail(msg: String?) {
                // Speaker start-up failure is shown to the user, as on the transmitter screen.
                Toast.makeText(context, "Initialization error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden layout still takes up its space in the
     * parent.
     */
    private fun updateUI(state: Int) {
        when (state) {

            STATE_NO_TRANSMITTERS -> {
                requireView().findViewById<ConstraintLayout>(R.id.layout_no_transmitters).visibility =
                    ConstraintLayout.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_list_of_transmitters).visibility =
                    ConstraintLayout.INVISIBLE
            }
            STATE_LIST_OF_TRANSMITTERS -> {
                requireView().findViewById<ConstraintLayout>(R.id.layout_no_transmitters).visibility =
                    ConstraintLayout.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout_list_of_transmitters).visibility =
                    ConstraintLayout.VISIBLE
            }
        }
    }


}
