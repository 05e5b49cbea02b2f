/*
 * Settings tab: it inflates fragment_settings and keeps switch_mode in step with the TOUCH_MODE
 * boolean in the default shared preferences. One row opens a web page through ACTION_VIEW and
 * another starts SlidesActivity.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.slides.SlidesActivity
import com.evnovio.stethoscope.gui.extended.ExtFragment

class SettingsFragment : ExtFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // An unset key reads as true. The stored state is applied before the listener is attached,
        // so restoring it writes nothing back.
        requireView().findViewById<SwitchCompat>(R.id.switch_mode).isChecked = sp.getBoolean(TOUCH_MODE, true)
        requireView().findViewById<SwitchCompat>(R.id.switch_mode).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                sp.edit().putBoolean(TOUCH_MODE, isChecked).apply()
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.settings_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val url = "http://product.example/#demo_video"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.settings_hack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // requireContext is read at click time, while the fragment is attached.
                startActivity(Intent(requireContext(), SlidesActivity::class.java))
            }
        })
    }

    companion object {
        const val TOUCH_MODE = "sp_key_touch_mode"
    }
}
