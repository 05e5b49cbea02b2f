/*
 * Keeps the app-wide audio settings in one singleton. Each value is read from the default
 * SharedPreferences once, when the object is first used, and held in a MutableLiveData. Each
 * setter updates the LiveData, which notifies observers, and then persists the new value through
 * saveValue. Compression is the one derived value: a stored GUI type and a stored auto flag
 * together decide the value observers of mCompressionTypeNDK see. Some getters return fixed
 * constants.
 */
package com.evnovio.stethoscope.models.profile

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.utils.AUTO
import com.evnovio.stethoscope.utils.BOOST
import com.evnovio.stethoscope.utils.CompressionTypeGUI
import com.evnovio.stethoscope.utils.NORMAL

object ProfileSettings{

    /**
     * Created when the object is first touched, so ExtApplication.context must already be usable
     * at that point.
     */
    private val sp = PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)

    /**
     * Bass, treble and amplifier are stored as floats; mode, denoiser and compression type as
     * ints; compression auto as a boolean. Reading a key with a different type throws
     * ClassCastException.
     */
    private const val KEY_BASS = "SP Bass"
    private const val KEY_TREB = "SP Treb"
    private const val KEY_AMPLIFIER = "SP Amplifier"
    private const val KEY_DENOISER = "SP Denoiser"
    private const val KEY_COMPRESSION_TYPE = "SP Compression Type"
    private const val KEY_COMPRESSION_AUTO = "SP Compression AUTO"
    private const val KEY_MODE = "SP Mode"

    /**
     * These two are plain fields, not LiveData, so changing them notifies nobody except through
     * mCompressionTypeNDK.
     */
    private var mCompressionTypeGUI =
        sp.getInt(KEY_COMPRESSION_TYPE, NORMAL)
    private var mCompressionTypeAutoGUI = sp.getBoolean(KEY_COMPRESSION_AUTO, false)

    // AUTO is the compression type passed to the native side while auto compression is on
    private val mCompressionTypeNDK = MutableLiveData<Int>().apply {
        value = if(mCompressionTypeAutoGUI) AUTO else mCompressionTypeGUI
    }

    /**
     * Stored as a float and widened on read, so a saved 0.1 reads back as about 0.10000000149.
     */
    private val mBass = MutableLiveData<Double>().apply { value = sp.getFloat(KEY_BASS, 0.0f).toDouble() }
    private val mTreb = MutableLiveData<Double>().apply { value = sp.getFloat(KEY_TREB, 0.0f).toDouble() }
    /**
     * Defaults to 0.5 when nothing has been saved.
     */
    private val mOutputGain =
        MutableLiveData<Double>().apply { value = sp.getFloat(KEY_AMPLIFIER, 0.5f).toDouble() }
    private val mDenoiser = MutableLiveData<Int>().apply { value = sp.getInt(KEY_DENOISER, 1) }
    private val mMode = MutableLiveData<Int>().apply { value = sp.getInt(KEY_MODE, 1) }

    /**
     * These feature flags are fixed answers and do not depend on stored preferences.
     */
    fun isAFS() = true
    fun isRS() = false
    fun isOVS() = false
    fun isMicHeadset() = false

    /**
     * Every LiveData here gets a value in its initializer, so value is non-null on read.
     */
    fun getMode(): Int = mMode.value!!
    fun setMode(value: Int){
        // setValue must run on the main thread, and observers are notified before the value is
        // written to preferences.
        mMode.value = value
        saveValue(KEY_MODE, value)
    }
    /**
     * With a null owner the observer stays registered until removeObserver is called, because
     * observeForever has no lifecycle to end it.
     */
    fun setModeObserver(owner: LifecycleOwner?, observer: Observer<Int>){
        if(owner == null)
            mMode.observeForever(observer)
        else
            mMode.observe(owner, observer)
    }

    fun getBass(): Double = mBass.value!!
    fun setBass(value: Double){
        // Values outside -1.0..1.0, for example 1.5, throw IllegalArgumentException before
        // anything changes or is saved.
        require(value in -1.0..1.0)
        mBass.value = value
        saveValue(KEY_BASS, value.toFloat())
    }
    fun setBassObserver(owner: LifecycleOwner?, observer: Observer<Double>){
        if(owner == null)
            mBass.observeForever(observer)
        else
            mBass.observe(owner, observer)
    }

    fun getTreb(): Double = mTreb.value!!
    fun setTreb(value: Double){
        require(value in -1.0..1.0)
        mTreb.value = value
        saveValue(KEY_TREB, value.toFloat())
    }
    fun setTrebObserver(owner: LifecycleOwner?, observer: Observer<Double>){
        if(owner == null)
            mTreb.observeForever(observer)
        else
            mTreb.observe(owner, observer)
    }

    fun getOutputGain(): Double = mOutputGain.value!!
    fun setOutputGain(value: Double){
        // Unlike bass and treble, the range here starts at 0.0.
        require(value in 0.0..1.0)
        mOutputGain.value = value
        saveValue(KEY_AMPLIFIER, value.toFloat())
    }
    fun setOutputGainObserver(owner: LifecycleOwner?, observer: Observer<Double>){
        if(owner == null)
            mOutputGain.observeForever(observer)
        else
            mOutputGain.observe(owner, observer)
    }

    fun getDenoiser(): Int = mDenoiser.value!!
    /**
     * No range check is made; any Int is published and saved.
     */
    fun setDenoiser(value: Int){
        mDenoiser.value = value
        saveValue(KEY_DENOISER, value)
    }
    fun setDenoiserObserver(owner: LifecycleOwner?, observer: Observer<Int>){
        if(owner == null)
            mDenoiser.observeForever(observer)
        else
            mDenoiser.observe(owner, observer)
    }

    /**
     * Returns AUTO while auto compression is on, and otherwise the last GUI type.
     */
    fun getCompressionType(): Int = mCompressionTypeNDK.value!!

    fun getCompressionTypeGUI(): Int = mCompressionTypeGUI
    /**
     * Example: with auto on, setting NORMAL stores and saves NORMAL, but getCompressionType still
     * returns AUTO until setCompressionAuto(false).
     */
    fun setCompressionTypeGUI(@CompressionTypeGUI value: Int){
        mCompressionTypeGUI = value
        // While auto is on the native side keeps the automatic type; the GUI type waits for auto off.
        mCompressionTypeNDK.value = if(mCompressionTypeAutoGUI) AUTO else value
        saveValue(KEY_COMPRESSION_TYPE, value)
    }

    fun isCompressionAuto() = mCompressionTypeAutoGUI
    fun setCompressionAuto(flag: Boolean){
        mCompressionTypeAutoGUI = flag
        // Turning auto off republishes the stored GUI type, so the earlier choice comes back.
        mCompressionTypeNDK.value = if(flag) AUTO else getCompressionTypeGUI()
        saveValue(KEY_COMPRESSION_AUTO, flag)
    }
    fun setCompressionTypeObserver(owner: LifecycleOwner?, observer: Observer<Int>){
        if(owner == null)
            mCompressionTypeNDK.observeForever(observer)
        else
            mCompressionTypeNDK.observe(owner, observer)
    }

    /**
     * The key selects the put method, so value must match that key's type or the cast throws
     * ClassCastException. A key not listed here writes nothing. apply() writes asynchronously and
     * returns at once.
     */
    private fun saveValue(key: String, value: Any?){
        when(key){
            KEY_BASS -> sp.edit().putFloat(KEY_BASS, value as Float).apply()
            KEY_TREB -> sp.edit().putFloat(KEY_TREB, value as Float).apply()
            KEY_MODE -> sp.edit().putInt(KEY_MODE, value as Int).apply()
            KEY_DENOISER -> sp.edit().putInt(KEY_DENOISER, value as Int).apply()
            KEY_COMPRESSION_TYPE -> sp.edit().putInt(KEY_COMPRESSION_TYPE, value as Int ).apply()
            KEY_COMPRESSION_AUTO -> sp.edit().putBoolean(KEY_COMPRESSION_AUTO, value as Boolean ).apply()
            KEY_AMPLIFIER -> sp.edit().putFloat(KEY_AMPLIFIER, value as Float).apply()
        }
    }

    /**
     * Fixed values that are not read from or saved to preferences.
     */
    fun getFormulaType(): Int = BOOST
    fun getBalance(): Double = 0.0
}
