/*
 * Keeps the application instance in a companion object and, in onCreate, captures the app-wide
 * singletons. The rest of the code then reaches the context, screen density, colors and managers
 * through static getters. Every getter reads a lateinit field, so a call before onCreate has run
 * throws UninitializedPropertyAccessException.
 */
package com.evnovio.stethoscope.gui.extended

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import com.evnovio.stethoscope.audio.AudioSystem
import com.evnovio.stethoscope.audio.DeviceManager
import com.evnovio.stethoscope.audio.WifiManager
import com.evnovio.stethoscope.models.StethoscopeSettings
import com.evnovio.stethoscope.models.profile.ProfileSettings
import com.evnovio.stethoscope.ndk.MediaManager

@Suppress("PrivatePropertyName")
class ExtApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first, because touching the singletons below can initialize them, and
        // StethoscopeSettings reads the context while initializing.
        mApplication = this    // сохранить контекст приложения

        // Referring to each object here forces its initialization at startup, in this fixed order.
        mDeviceManager = DeviceManager            // создать мунеджер устройств
        mStethoscopeSettings = StethoscopeSettings // создать настройки приложения
        mProfileSettings = ProfileSettings
        mAudioSystem = AudioSystem                // создать аудио процессор
        mMediaManager = MediaManager              // создаем медиа менеджер
        mWifiManager = WifiManager                // создаем wifi менеджер
    }

    companion object {
        // контекст
        @SuppressLint("StaticFieldLeak") private lateinit var mApplication: ExtApplication
        val context: Context get() = mApplication.applicationContext     // получить глобальный контекст

        /**
         * Pixels per dp, e.g. 2.0 on a 320 dpi screen, so 16 dp becomes 32 px.
         */
        val density: Float get() = mApplication.resources.displayMetrics.density

        // Получить цвет из ресурсов
        fun getColor(id: Int): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            /**
             * From API 23 the theme-aware overload is called with no theme; older versions fall
             * back to the deprecated call.
             */
            context.resources.getColor(id, null) else @Suppress("DEPRECATION") context.resources.getColor(id)

        /**
         * Each manager sits behind a read-only getter, so only onCreate assigns it.
         */
        private lateinit var mDeviceManager: DeviceManager
        val deviceManager: DeviceManager get() = mDeviceManager

        private lateinit var mStethoscopeSettings: StethoscopeSettings
        val stethoscopeSettings: StethoscopeSettings get() = mStethoscopeSettings

        private lateinit var mProfileSettings: ProfileSettings
        val profileSettings: ProfileSettings get() = mProfileSettings

        private lateinit var mAudioSystem: AudioSystem
        val audioSystem: AudioSystem get() = mAudioSystem

        private lateinit var mMediaManager: MediaManager
        val mediaManager: MediaManager get() = mMediaManager

        private lateinit var mWifiManager: WifiManager
        val wifiManager: WifiManager get() = mWifiManager
    } // companion object
}
