/*
 * Hosts the Wi‑Fi screens: it keeps the screen on, releases MediaManager resources and starts with
 * an empty navigation graph. permissionGranted then sets the transmitter or receiver graph
 * according to the key extra, and permissionDenied finishes the activity. A result for the invite
 * request code moves the receiver flow on to the receiver screen.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.core.os.bundleOf
import androidx.navigation.findNavController

import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.apprtc.util.AppRTCUtils
import com.evnovio.stethoscope.gui.extended.ExtActivity
import com.evnovio.stethoscope.ndk.MediaManager

class WifiActivity : ExtActivity() {

    companion object {
        private val LOG_TAG: String = WifiActivity::class.java.simpleName
        const val REQUEST_CODE_INVITE = 13
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is added before super.onCreate, so it is already set when the window is built;
        // the screen stays on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi)

        MediaManager.releaseResources()

        // This placeholder graph stays until permissionGranted sets a real one.
        findNavController(R.id.nav_host_fragment).setGraph(R.navigation.nav_graph_empty)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(LOG_TAG, "onActivityResult $requestCode result $resultCode")
        when (requestCode) {
            REQUEST_CODE_INVITE -> {
                // The receiver screen joins this device's room, the one the shared invite names.
                findNavController(R.id.nav_host_fragment).navigate(R.id.action_receiverPrepareFragment_to_receiverFragment,
                    bundleOf("ip" to AppRTCUtils.roomAddress().roomId))
            }
        }
    }

    fun permissionGranted() {
        // A key other than transmitter or receiver, or missing extras, leaves the empty graph in
        // place.
        when (intent.extras?.getString("key")) {
            "transmitter" -> {
                findNavController(R.id.nav_host_fragment).setGraph(R.navigation.nav_graph_transmitter)
            }
            "receiver" -> {
                //check if it opened with a link
                val port = intent.extras?.getInt("port")
                val ip = intent.extras?.getString("ip")
                if (!ip.isNullOrEmpty() && port != null) {
                    findNavController(R.id.nav_host_fragment)
                        .navInflater
                        .inflate(R.navigation.nav_graph_receiver)
                        .also {
                            // Starting at receiverFragment, with the intent extras as its
                            // arguments, skips the graph's default start and passes the linked ip
                            // and port along.
                            it.startDestination = R.id.receiverFragment
                            findNavController(R.id.nav_host_fragment).setGraph(it, intent.extras)
                        }
                }else{
                    findNavController(R.id.nav_host_fragment).setGraph(R.navigation.nav_graph_receiver)
                }
            }
        }
    }

    fun permissionDenied() {
        finish()
    }

    /**
     * Back presses are swallowed; the activity is left only through its finish calls.
     */
    override fun onBackPressed() {
    }
}
