/*
 * Headless fragment that runs the permission flow for WifiActivity and reports the outcome back
 * through its callbacks. On creation it asks for audio recording. If that is denied, the activity
 * gets permissionDenied. If it is granted and fine location is already held, the activity gets
 * permissionGranted. Otherwise a location explanation is shown first, and its callback asks for
 * location and then reports permissionGranted.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.evnovio.stethoscope.gui.extended.ExtFragment
import com.evnovio.stethoscope.utils.adLocatePermissionsShow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EmptyFragment : ExtFragment() {
    private lateinit var activity: WifiActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a WifiActivity.
        activity = context as WifiActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dispatchers.Main keeps both the permission requests and the activity callbacks on the UI
        // thread.
        GlobalScope.launch(Dispatchers.Main) {
            val permissionGranted = isRequestPermission(arrayOf(Manifest.permission.RECORD_AUDIO))
            if (permissionGranted) {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    activity.permissionGranted()
                } else {
                    adLocateShow()
                }
            } else {
                activity.permissionDenied()
            }
        }
    }

    private fun adLocateShow() {
        adLocatePermissionsShow(requireActivity()) {
            GlobalScope.launch(Dispatchers.Main) {
                // The result of this request is discarded. permissionGranted is called whether or
                // not location was allowed.
                isRequestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                activity.permissionGranted()
            }
        }
    }
}
