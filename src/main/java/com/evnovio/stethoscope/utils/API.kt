/*
 * Holds the preference keys and numeric codes shared across the app, plus helpers that build and
 * show alert dialogs, share a recording, and do small time, range, audio and Wi-Fi lookups. Most
 * dialog helpers report the user's choice through a callback, with 1 for the positive button and
 * -1 for the negative one. The settings dialog reads ExtApplication.profileSettings to fill its
 * controls, then writes every change back to it at once, with no confirm or revert step. Every
 * dialog helper needs a live Activity, because it inflates views or builds and shows its dialog
 * straight away.
 */
package com.evnovio.stethoscope.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.customViews.RecorderVisualizer
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.recorder.MicRecord
import java.io.File
import java.util.Locale

/**
 * Keys into SharedPreferences. Only SP_VOLUME_LEVEL_DONT_SHOW is read and written here. Renaming
 * any of these strings makes values already stored under the old key unreachable.
 */
const val SP_MODE = "SP Mode"
const val SP_MODE_NEW = "SP Mode New"
const val SP_TREB = "SP Treb"
const val SP_BASS = "SP Bass"
const val SP_AMPLIFIER = "SP Amplifier"
const val SP_DENOISER = "SP Denoiser"
const val SP_COMPRESSION_TYPE = "SP Compression Type"
const val SP_COMPRESSION_AUTO = "SP Compression AUTO"
const val SP_VOLUME_LEVEL_DONT_SHOW = "SP Volume Level dont show"
const val SP_HEADSET_HELP = "SP Headset Help 1"
const val SP_SLIDE_HELP_DONT_SHOW = "SP Slide help dont show"
const val SHOW_TOUCH_HEADSET = "SP Touch Headset Help"
const val SHOW_TOUCH_OFFLINE_HELP = "SP Touch Help Offline"

/**
 * Distinct codes 0 to 6, in declaration order.
 */
const val NO = 0
const val NAL = 1
const val BERGER = 2
const val POGO = 3
const val PETRALEX = 4
const val DECTONE = 5
const val BOOST = 6

/**
 * AUTO has the same value, 4, as PETRALEX, so a bare 4 cannot say which of the two sets it came
 * from.
 */
const val AUTO = 4
const val SOFT = 1
const val NORMAL = 2
const val HARD = 3

/**
 * Every control is set from profileSettings before any listener is attached, so filling the dialog
 * does not write those values back. Attaching the listeners first would cause each initial
 * setProgress to call a setter.
 */
fun adSettingsShow(activity: Activity) {
    val builder = AlertDialog.Builder(activity)
    val view = activity.layoutInflater.inflate(R.layout.ad_settings, null)
    val dialog: AlertDialog = builder.setView(view).create()

    dialog.show()

    val profileSettings = ExtApplication.profileSettings

    // Exactly one button is checked when the mode is 1, 2 or 3. Any other mode leaves all three
    // unchecked.
    view.findViewById<AppCompatRadioButton>(R.id.rbtn_mode_1).isChecked =
        profileSettings.getMode() == 1
    view.findViewById<AppCompatRadioButton>(R.id.rbtn_mode_2).isChecked =
        profileSettings.getMode() == 2
    view.findViewById<AppCompatRadioButton>(R.id.rbtn_mode_3).isChecked =
        profileSettings.getMode() == 3

    view.findViewById<Switch>(R.id.switch_compression_auto).isChecked =
        profileSettings.isCompressionAuto()
    // The compression bar is disabled while auto compression is on, and the switch listener below
    // keeps the two in step.
    view.findViewById<AppCompatSeekBar>(R.id.sb_compression).progress =
        profileSettings.getCompressionTypeGUI()
    view.findViewById<AppCompatSeekBar>(R.id.sb_compression).isEnabled =
        !profileSettings.isCompressionAuto()

    // Treble and bass in the range -1..1 map to 0..100, so -1 gives 0, 0 gives 50 and 1 gives 100.
    // toInt truncates: 0.255 gives 62.75 and then 62, which the listener turns back into 0.24, so
    // opening the dialog can change nothing while a drag rounds off the value.
    view.findViewById<AppCompatSeekBar>(R.id.sb_high_freq).progress =
        ((profileSettings.getTreb() + 1) * 50).toInt()
    view.findViewById<AppCompatSeekBar>(R.id.sb_low_freq).progress =
        ((profileSettings.getBass() + 1) * 50).toInt()
    // A gain of 0.5 is shown as 50. The listener divides by 100 on the way back.
    view.findViewById<AppCompatSeekBar>(R.id.sb_amplifier).progress =
        (profileSettings.getOutputGain() * 100).toInt()
    // Denoiser level is stored and shown as the same integer, with no scaling.
    view.findViewById<AppCompatSeekBar>(R.id.sb_denoiser).progress =
        profileSettings.getDenoiser()

    // The mode is saved on each check change. Closing the dialog does not undo it.
    view.findViewById<RadioGroup>(R.id.radio_group)
        .setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbtn_mode_1 -> profileSettings.setMode(1)
                R.id.rbtn_mode_2 -> profileSettings.setMode(2)
                R.id.rbtn_mode_3 -> profileSettings.setMode(3)
            }
        }

    // Saves the flag and enables the compression bar only when auto is off.
    view.findViewById<Switch>(R.id.switch_compression_auto).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            profileSettings.setCompressionAuto(isChecked)
            view.findViewById<AppCompatSeekBar>(R.id.sb_compression).isEnabled =
                !isChecked
        }
    })

    // fromUser is ignored, so any progress change made after this point, whether by code or by the
    // user, is saved.
    view.findViewById<AppCompatSeekBar>(R.id.sb_compression).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            profileSettings.setCompressionTypeGUI(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }
    })

    // This is the inverse of the mapping above: progress 75 gives (75 - 50) / 50.0 = 0.5, and 0
    // gives -1.0. Dividing by 50.0 keeps the result a Double.
    view.findViewById<AppCompatSeekBar>(R.id.sb_low_freq).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            profileSettings.setBass((progress - 50) / 50.0)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    })

    view.findViewById<AppCompatSeekBar>(R.id.sb_high_freq).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            profileSettings.setTreb((progress - 50) / 50.0)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })

    view.findViewById<AppCompatSeekBar>(R.id.sb_amplifier).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Progress 50 becomes a gain of 0.5. The upper limit comes from the bar's max in the
            // layout.
            profileSettings.setOutputGain(progress / 100.0)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })

    view.findViewById<AppCompatSeekBar>(R.id.sb_denoiser).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            profileSettings.setDenoiser(progress)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })

    // Cancelling only closes the dialog, because every change has already been saved.
    view.findViewById<ImageView>(R.id.iv_close).setOnClickListener { dialog.cancel() }
}

/**
 * OK calls back with 1 and Cancel with -1. Dismissing with Back or a touch outside runs neither
 * listener, so the caller may get no callback.
 */
fun adDeleteRecordShow(activity: Activity, recordTitle: String, callback: (Int) -> Unit) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.ad_title_warning)
        .setMessage(ExtApplication.context.getString(R.string.ad_message_record_delete, recordTitle))
        .setPositiveButton(R.string.ad_button_ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                callback(1)
            }
        })
        .setNegativeButton(R.string.ad_button_cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                callback(-1)
            }
        })
        .create()
        .show()
}

/**
 * Uses a custom layout with its own button, which only closes the dialog.
 */
fun adNoHeadsetShow(activity: Activity) {
    val view: View = activity.layoutInflater.inflate(R.layout.ad_no_headset, null)
    val dialog = AlertDialog.Builder(activity).create()
    dialog.setView(view)
    dialog.show()
    view.findViewById<Button>(R.id.btn_ok).setOnClickListener { dialog.cancel() }
}

/**
 * An empty msg leaves the dialog with just a title and the two buttons.
 */
fun adSaveRecordShow(activity: Activity, msg: String = "", callback: (Int) -> Unit) {
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(R.string.ad_title_save)
    if (msg.isNotEmpty()) builder.setMessage(msg)
    builder.setPositiveButton(R.string.ad_button_yes, object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback(1)
        }
    }).setNegativeButton(R.string.ad_button_no, object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback(-1)
        }
    }).create().show()
}

/**
 * The old name is shown as a hint, not as text. An empty field falls back to oldName, so the
 * callback never gets an empty string, though a name made only of spaces is passed on unchanged.
 */
fun adNewNameForRecordShow(activity: Activity, oldName: String, callback: (Int, String) -> Unit) {
    val builder = AlertDialog.Builder(activity)
    val customLayout = activity.layoutInflater.inflate(R.layout.ad_record_name, null)
    val text = customLayout.findViewById<EditText>(R.id.edit_text)
    text.hint = oldName

    builder.setTitle(R.string.ad_title_record_name)
        .setView(customLayout)
        .setPositiveButton(R.string.ad_button_save) { dialog, which ->
            val newName= text.text.toString()
            callback(
                1,
                if (newName.isEmpty()) oldName else newName
            )
        }
        .setNegativeButton(R.string.ad_button_continue) { dialog, which ->
            val newName= text.text.toString()
            callback(
                -1,
                if (newName.isEmpty()) oldName else newName
            )
        }
        .create().show()
}

/**
 * There is only a positive button. Dismissing the dialog any other way runs no callback.
 */
fun adRenameRecordShow(activity: Activity, oldName: String, callback: (Int, String) -> Unit) {
    val builder = AlertDialog.Builder(activity)
    val customLayout = activity.layoutInflater.inflate(R.layout.ad_record_name, null)
    val text = customLayout.findViewById<EditText>(R.id.edit_text)
    text.hint = oldName

    builder.setTitle(R.string.ad_title_record_name)
        .setView(customLayout)
        .setPositiveButton(R.string.ad_button_ok) { dialog, which ->
            val newName= text.text.toString()
            callback(
                1,
                if (newName.isEmpty()) oldName else newName
            )
        }
        .create().show()
}

/**
 * The authority string must match a FileProvider declared in the manifest. getUriForFile throws
 * IllegalArgumentException if the file lies outside that provider's configured paths.
 */
fun shareRecord(activity: Activity, record: MicRecord) {
    val uri: Uri = FileProvider.getUriForFile(
        activity,
        "com.evnovio.stethoscope.provider",
        File(record.path)
    )
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        // The chooser lists only apps that accept this MIME type, not every app that can take a
        // file stream.
        type = "message/rfc822"
        putExtra(Intent.EXTRA_STREAM, uri)
    }
    activity.startActivity(Intent.createChooser(shareIntent, ""))
}

/**
 * The empty listener only lets the button close the dialog.
 */
fun adNoPermissionsShow(activity: Activity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.ad_title_warning)
        .setMessage(ExtApplication.context.getString(R.string.ad_message_no_permissions))
        .setPositiveButton(R.string.ad_button_ok) { dialog, which -> }
        .create()
        .show()
}

/**
 * The dialog cannot be cancelled, so the user can leave it only through OK. That means callback(1)
 * runs each time the dialog is closed.
 */
fun adLocatePermissionsShow(activity: Activity, callback: (Int) -> Unit) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.ad_title_warning)
        .setCancelable(false)
        .setMessage(ExtApplication.context.getString(R.string.ad_message_locate_permission))
        .setPositiveButton(R.string.ad_button_ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                callback(1)
            }
        })
        .create()
        .show()
}

fun adNoWifiNetShow(activity: Activity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.ad_title_warning)
        .setMessage(ExtApplication.context.getString(R.string.ad_message_no_wifi))
        .setPositiveButton(R.string.ad_button_ok) { dialog, which -> }
        .create()
        .show()
}

/**
 * Same single-button pattern as the other warning dialogs, with no result reported.
 */
fun adNoReceiversShow(activity: Activity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.ad_title_warning)
        .setMessage(ExtApplication.context.getString(R.string.ad_message_no_receivers))
        .setPositiveButton(R.string.ad_button_ok) { dialog, which -> }
        .create()
        .show()
}

fun adVolumeLevelShow(activity: Activity) {
    val shared = PreferenceManager.getDefaultSharedPreferences(activity)
    // The dialog is shown until "do not remind" has been chosen.
    if (shared.getBoolean(SP_VOLUME_LEVEL_DONT_SHOW, false)) {
        return
    }

    // Remind only closes the dialog, so it shows again on the next call.
    AlertDialog.Builder(activity)
        .setTitle(R.string.ad_title_warning)
        .setMessage(R.string.ad_message_volume_level)
        .setPositiveButton(R.string.ad_button_remind) { dialog, which -> }
        .setNegativeButton(R.string.ad_button_not_remind, object : DialogInterface.OnClickListener {
            // This writes through the application context while the check above reads through the
            // activity. Both reach the app's same default preferences file.
            override fun onClick(dialog: DialogInterface?, which: Int) {
                PreferenceManager
                    .getDefaultSharedPreferences(ExtApplication.context)
                    .edit()
                    .putBoolean(SP_VOLUME_LEVEL_DONT_SHOW, true)
                    .apply()
            }
        })
        .create()
        .show()
}

/* GlobalMethods */
fun checkBoundsOrThrowError(low: Double, high: Double, value: Double) {
    // Both bounds are inclusive. NaN is not rejected, because both comparisons are false for it.
    if (value < low || value > high)
        throw RuntimeException("Value out of range [$low..$high], value = $value")
}

/**
 * time is in milliseconds. 125000 gives 125 seconds, 2 minutes and 125 - 120 = 5, so "02:05".
 * Minutes do not wrap at 60, so 3600000 gives "60:00".
 */
fun getTimerString(time: Long): String {
    val seconds = time / 1000
    val minutes = seconds / 60
    return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds - (60 * minutes))
}

fun resetVisualizer(recorderVisualizer: RecorderVisualizer) {
    // 0..600 is inclusive, so there are 601 calls. Indices 0, 4, …, 600 (151 of them) pass 1 and
    // the other 450 pass 0.
    for (idx in 0..600) {
        if (idx % 4 == 0) {
            recorderVisualizer.progress(1, 0)
        } else {
            recorderVisualizer.progress(0, 0)
        }
    }
}

/**
 * If the splitter is not found, the whole string is returned.
 */
fun substringBeforeLast(string: String, splitter: String): String = string.substringBeforeLast(splitter)

fun systemSampleRate(): Int {
    val context = ExtApplication.context
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The output sample rate comes back as a string. Text that cannot be parsed as a number falls
    // back to 44100.
    val sampleRateSystem = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
    return try {
        sampleRateSystem.toInt()
    } catch (ex: NumberFormatException) {
        44100
    }
}

fun getWifiName(): String? {
    val wifiMgr =
        ExtApplication.context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // When the SSID can be decoded as UTF-8, it is returned wrapped in double quotes, so callers
    // comparing names must allow for them.
    val wifiInfo = wifiMgr.connectionInfo
    return wifiInfo.ssid
}
