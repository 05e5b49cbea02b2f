/*
 * Shows a chooser with two tappable areas that open WifiActivity, passing either "transmitter" or
 * "receiver" as the "key" extra. Each launch uses the same fixed request code. When WifiActivity
 * returns a result carrying "to_records" set to true, the fragment switches the host
 * MainActivity's bottom menu to the records item.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.wifi.WifiActivity
import com.evnovio.stethoscope.gui.extended.ExtFragment

class WifiFragment : ExtFragment() {
    private lateinit var mainActivity: MainActivity
    private val requestCode = 5555

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a MainActivity. The stored reference is later used in
        // onActivityResult.
        mainActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wifi_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.layout_transmitter).setOnClickListener { startWifiActivity("transmitter") }
        view.findViewById<View>(R.id.layout_receiver).setOnClickListener { startWifiActivity("receiver") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // All three checks must pass. Null data, a different code, or a missing extra (which
        // defaults to false) leaves the selected tab unchanged.
        if (requestCode == this.requestCode && data != null && data.getBooleanExtra("to_records", false)) {
            mainActivity.bottomMenu.selectedItemId = R.id.navigation_records
        }
    }

    private fun startWifiActivity(value: String) {
        val intent = Intent(requireContext(), WifiActivity::class.java)
        intent.putExtra("key", value)
        // The request code passed here is the 5555 that onActivityResult compares against.
        startActivityForResult(intent, requestCode)
    }
}
