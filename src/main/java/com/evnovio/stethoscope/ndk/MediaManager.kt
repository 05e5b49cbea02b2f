/*
 * Hands out lazily created audio components from one synchronized singleton: a recorder built on
 * the shared DectoneNdk plus the records repository, a player, the stethoscope processor and the
 * effect. getDectoneEffect and the recorder use the same DectoneNdk instance, whose path is set
 * from the repository's temp path before it is prepared. On first access, init registers observers
 * that push output gain, mode and system volume to both DectoneNdk and the stethoscope processor,
 * then creates the player.
 */
package com.evnovio.stethoscope.ndk

import androidx.lifecycle.Observer
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.models.StethoscopeSettings
import com.evnovio.stethoscope.ndk.player.IDectonePlayer
import com.evnovio.stethoscope.ndk.player.JDectonePlayer
import com.evnovio.stethoscope.ndk.recorder.DectoneRecorder
import com.evnovio.stethoscope.ndk.recorder.RecordsRepository
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder
import com.evnovio.stethoscope.ndk.recorder.interfaces.IRecordsRepository

object MediaManager {

    //-------------------------------------------------------------------------
    // PRIVATE CLASS MEMBERS
    //-------------------------------------------------------------------------
    private var mDectoneRecorder: IDectoneRecorder? = null
    private var mDectonePlayer: IDectonePlayer? = null

    //-------------------------------------------------------------------------
    // PUBLIC CLASS MEMBERS
    //-------------------------------------------------------------------------
    @Synchronized
    fun getStethoscopeProcessor(): IStethoscopeProcessor {
        return StethoscopeNdk.getInstance()
    }

    @Synchronized
    fun getDectoneRecorder(): IDectoneRecorder {
        if (mDectoneRecorder == null){
            // Goes through lazyInitNdk so the recorder gets the same DectoneNdk that
            // getDectoneEffect returns, with its path already set.
            val ndkRecorder = lazyInitNdk()
            mDectoneRecorder = DectoneRecorder(
                ndkRecorder,
                RecordsRepository.getInstance()
            )
        }

        // The field was assigned above under this object's lock, so the cast cannot fail here.
        return mDectoneRecorder as IDectoneRecorder
    }

    @Synchronized
    fun getDectonePlayer(): IDectonePlayer{
        // init already assigns a player, so this branch only runs if the field is null again.
        if (mDectonePlayer == null){
            mDectonePlayer = JDectonePlayer()
        }
        return mDectonePlayer as IDectonePlayer
    }

    @Synchronized
    fun getDectoneEffect(): IDectoneEffect {
        return lazyInitNdk()
    }

    @Synchronized
    fun getRecordsRepository(): IRecordsRepository{
        return RecordsRepository.getInstance()
    }


    /**
     * Releases the shared DectoneNdk, the one instance behind getDectoneEffect and the recorder's
     * native side.
     */
    fun releaseResources() {
        DectoneNdk.getInstance().release()
    }
    fun onAudioFocusLost() {
        if (mDectonePlayer != null) {
            mDectonePlayer!!.pause()
        }
    }

    //-------------------------------------------------------------------------
    // PRIVATE CLASS METHODS
    //-------------------------------------------------------------------------
    @Synchronized
    private fun lazyInitNdk(): DectoneNdk {
        val ndkEffect = DectoneNdk.getInstance()

        // The path is only set while DectoneNdk is unprepared; once prepared, later calls return
        // it unchanged.
        if (!ndkEffect.isPrepared) {
            ndkEffect.setPath(RecordsRepository.getInstance().tempPath)
        }

        return ndkEffect
    }

    private fun setObservables() {
        val settings: StethoscopeSettings = ExtApplication.stethoscopeSettings
        // Each observer sends the new value to DectoneNdk and the stethoscope processor so both
        // apply the same settings; a null value throws at the non-null assertion.
        settings.setOutputGainObserver(null, Observer<Double> { newValue ->
            DectoneNdk.getInstance().setOutGain(newValue!!)
            getStethoscopeProcessor().setOutGain(newValue)
        })
        settings.setModeNewObserver(null, Observer<Int> { newValue ->
            DectoneNdk.getInstance().setMode(newValue!!)
            getStethoscopeProcessor().setMode(newValue)
        })

        ExtApplication.audioSystem.setVolumeObserver(null, Observer<Double> { newVolume ->
            DectoneNdk.getInstance().setSysVol(newVolume!!)
            getStethoscopeProcessor().setSysVol(newVolume)
        })
    }

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------
    init {
        // Observers are registered before the player is created, both on the first access to this
        // object.
        setObservables()
        mDectonePlayer = JDectonePlayer()
    }

}
