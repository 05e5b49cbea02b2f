/*
 * Tracks whether a wired headset or a Bluetooth A2DP device is connected and publishes the
 * combined result in isPluggedDevice. Two receivers registered in init each update their own flag
 * and then recompute the published value. The Bluetooth flag starts from the audio manager's
 * current A2DP state, and the wired flag starts false.
 */
package com.evnovio.stethoscope.audio

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.utils.MyLog

object DeviceManager {

    private const val LOG_TAG = "DeviceManager"
    private const val LOG_SHOW = true

    /**
     * Each flag is written only by its own receiver, or in init for the Bluetooth one.
     */
    private var isBluetoothHeadset: Boolean = false
    private var isWiredHeadset: Boolean = false

    private val audioManager: AudioManager = ExtApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds no value until one of the receivers calls updatePlugDevice, because init does not
     * publish the seeded flags.
     */
    val isPluggedDevice = MutableLiveData<Boolean>()


    init {
        isBluetoothHeadset = audioManager.isBluetoothA2dpOn

        // Tracks Bluetooth A2DP connection changes
        val bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                MyLog.d(LOG_TAG, "onReceive $action", LOG_SHOW)
                if (TextUtils.isEmpty(action)) {
                    return
                }
                if (action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                    // Connecting, disconnecting or a missing state (-1) leaves the flag unchanged
                    // and publishes nothing.
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            isBluetoothHeadset = true
                            MyLog.d(LOG_TAG, "STATE_CONNECTED", LOG_SHOW)
                            updatePlugDevice()
                        }
                        BluetoothProfile.STATE_DISCONNECTED ->  {
                            isBluetoothHeadset = false
                            MyLog.d(LOG_TAG, "STATE_DISCONNECTED", LOG_SHOW)
                            updatePlugDevice()
                        }
                    }
                }

            }
        }

        var filter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        ExtApplication.context.registerReceiver(bluetoothReceiver, filter)

        val headsetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (TextUtils.isEmpty(action)) {
                    return
                }
                if (action == Intent.ACTION_HEADSET_PLUG) {
                    // Plug broadcasts carry 1 for plugged and 0 for unplugged, and any other
                    // value, including the -1 default, is ignored.
                    val state = intent.getIntExtra("state", -1)
                    when (state) {
                        1 -> {
                            isWiredHeadset = true
                            MyLog.d(LOG_TAG, "PLUG Device", LOG_SHOW)
                            updatePlugDevice()
                        }
                        0 ->  {
                            isWiredHeadset = false
                            MyLog.d(LOG_TAG, "UNPLUG Device", LOG_SHOW)
                            updatePlugDevice()
                        }
                    }
                }

            }
        }

        filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        ExtApplication.context.registerReceiver(headsetReceiver, filter)
    }

    /**
     * Combines both flags with OR, so unplugging a wired headset while Bluetooth is still
     * connected keeps the value true. The receivers run on the main thread, which setValue
     * requires.
     */
    private fun updatePlugDevice() {
        isPluggedDevice.value = isWiredHeadset || isBluetoothHeadset
    }

}
