/*
 * Forwards every Wi-Fi state change broadcast into wifiState, so observers get the raw WifiManager
 * state code each time the broadcast arrives. The receiver is registered on the application
 * context when the object is first accessed.
 */
package com.evnovio.stethoscope.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.evnovio.stethoscope.gui.extended.ExtApplication

object WifiManager {

    /**
     * Holds the raw WIFI_STATE_* code, or -1 when the broadcast lacks the extra, and has no value
     * before the first broadcast.
     */
    val wifiState = MutableLiveData<Int>()

    init {
        val wifiStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, -1)

                Log.d("QQQ", "state = ${getStateString(state)}")

                wifiState.value = state
            }
        }

        ExtApplication.context.registerReceiver(wifiStateReceiver, IntentFilter(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION))
    }
    /**
     * Maps a state code to its constant's name for logging, and returns null for any other code
     * such as -1.
     */
    private fun getStateString(state: Int) : String?{
        when(state){
            android.net.wifi.WifiManager.WIFI_STATE_DISABLING -> return "WIFI_STATE_DISABLING"
            android.net.wifi.WifiManager.WIFI_STATE_DISABLED -> return "WIFI_STATE_DISABLED"
            android.net.wifi.WifiManager.WIFI_STATE_ENABLING -> return "WIFI_STATE_ENABLING"
            android.net.wifi.WifiManager.WIFI_STATE_ENABLED -> return "WIFI_STATE_ENABLED"
            android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN -> return "WIFI_STATE_UNKNOWN"
        }
        return null
    }

}
