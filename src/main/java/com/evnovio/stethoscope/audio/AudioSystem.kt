/*
 * Keeps the music-stream volume as a fraction of its maximum and lets callers observe it, and
 * switches the wired-headset input device on or off through reflection on the platform's hidden
 * audio class. The volume is read once when the object is first accessed. After that, a broadcast
 * receiver on the application context updates it, and observers attached through setVolumeObserver
 * see each change. The two route methods pass a connection state of 0 or 1 to the same private
 * reflective call. builtInMicID finds the built-in microphone among the input devices.
 */
package com.evnovio.stethoscope.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.utils.SP_VOLUME_LEVEL_DONT_SHOW

object AudioSystem {
    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)
    private val audioManager: AudioManager = ExtApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Volume as a fraction from 0.0 to 1.0 of the music stream's maximum, set in init so the !!
     * getters below do not throw.
     */
    private val mCurrentVolume = MutableLiveData<Double>()

    val volume: Double
        get() = mCurrentVolume.value!!

    /**
     * For example, 10 of 15 steps gives 0.667, which counts as low unless the user has set the
     * don't-show preference.
     */
    val isLowVolume: Boolean
        get() = mCurrentVolume.value!! < 0.7 && !sp.getBoolean(SP_VOLUME_LEVEL_DONT_SHOW, false)

    init {
        // Multiplying by 1.0 forces floating-point division, so 7 of 15 steps gives 0.467 rather
        // than 0.
        mCurrentVolume.value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        val volumeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only changes to the music stream update the value, and an intent without a
                // stream type falls back to STREAM_SYSTEM and is ignored.
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_SYSTEM) == AudioManager.STREAM_MUSIC) {
                    val streamNumber = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0)
                    val volume = streamNumber * 1.0 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    mCurrentVolume.value = volume
                }
            }
        }

        ExtApplication.context.registerReceiver(volumeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
    }

    /**
     * A null owner uses observeForever, which keeps the observer until it is removed, while a
     * given owner limits delivery to that lifecycle's active state.
     */
    fun setVolumeObserver(owner: LifecycleOwner?, observer: Observer<Double>) {
        if (owner == null)
            mCurrentVolume.observeForever(observer)
        else
            mCurrentVolume.observe(owner, observer)
    }

    fun routeBuiltInMic() {
        setDeviceConnectionState(0)
    }

    fun routeHeadsetMic() {
        setDeviceConnectionState(1) //external mic
    }

    /**
     * Returns the id of the first built-in microphone among the input devices, or 0 below API 23
     * or when none is listed.
     */
    val builtInMicID: Int
        get() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return 0
            }

            for (device in audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    return device.id
                }
            }

            return 0
        }

    /**
     * Calls the hidden setDeviceConnectionState for the wired-headset input device with the given
     * state, using the four-argument form on API 23 and up and the three-argument form below. Any
     * reflection failure is logged and swallowed, so callers get no error.
     */
    private fun setDeviceConnectionState(state: Int) {
        try {
            val audioSystemClass = Class.forName("android.media.AudioSystem")
            // Reads a static field, so the object passed to get is ignored.
            val wiredHeadsetDevice = audioSystemClass.getDeclaredField("DEVICE_IN_WIRED_HEADSET").get(Int::class.javaPrimitiveType) as Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val setDeviceConnectionStateMethod = audioSystemClass.getMethod("setDeviceConnectionState", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java, String::class.java)
                setDeviceConnectionStateMethod.invoke(audioSystemClass, wiredHeadsetDevice, state, "", "")
            } else {
                val setDeviceConnectionStateMethod = audioSystemClass.getMethod("setDeviceConnectionState", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
                setDeviceConnectionStateMethod.invoke(audioSystemClass, wiredHeadsetDevice, state, "")
            }
        } catch (e: Exception) {
            Log.e("Dectone", "setDeviceConnectionState failed: $e")
        }

    }
}
