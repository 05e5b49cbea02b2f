/*
 * Loads gain and mode from default shared preferences into LiveData, writes each accepted change
 * back, and lets observers follow the values. It reads the global context on init, so
 * ExtApplication.onCreate must have run first.
 */
package com.evnovio.stethoscope.models

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.utils.SP_AMPLIFIER
import com.evnovio.stethoscope.utils.SP_MODE_NEW

object StethoscopeSettings {
    private val sp = PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)

    /**
     * Defaults to 0.5 when nothing is stored.
     */
    private val mOutputGain = MutableLiveData<Double>().apply { value = sp.getFloat(SP_AMPLIFIER, 0.5f).toDouble() }
    var outputGain
        get() = mOutputGain.value!!
        set(value) {
            // The range is inclusive: 1.0 is stored, while 1.2 throws before LiveData or
            // preferences change.
            if (value in 0.0..1.0) {
                mOutputGain.value = value
                saveValue(SP_AMPLIFIER, value.toFloat())
            } else throw IllegalArgumentException(value.toString())
        }

    private val mModeNew = MutableLiveData<Int>().apply { value = sp.getInt(SP_MODE_NEW, 0) }
    var mode
        get() = mModeNew.value!!
        set(value) {
            mModeNew.value = value
            saveValue(SP_MODE_NEW, value)
        }

    fun setOutputGainObserver(owner: LifecycleOwner?, observer: Observer<Double>) {
        // Without an owner, the observer stays registered until it is removed.
        if (owner == null) mOutputGain.observeForever(observer)
        else mOutputGain.observe(owner, observer)
    }

    fun setModeNewObserver(owner: LifecycleOwner?, observer: Observer<Int>) {
        if (owner == null) mModeNew.observeForever(observer)
        else mModeNew.observe(owner, observer)
    }

    /**
     * Other keys are ignored, and a value of the wrong type makes the cast throw.
     */
    private fun saveValue(key: String, value: Any) {    // сохранить значения
        when (key) {
            SP_AMPLIFIER -> sp.edit().putFloat(SP_AMPLIFIER, value as Float).apply()
            SP_MODE_NEW -> sp.edit().putInt(SP_MODE_NEW, value as Int).apply()
        }
    }
}
