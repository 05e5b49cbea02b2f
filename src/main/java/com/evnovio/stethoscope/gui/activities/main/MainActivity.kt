/*
 * Hosts the bottom-navigation screen, swapping a fresh fragment into frame_container for each tab
 * and opening on the headset tab. While SP_HEADSET_HELP is still true it first opens
 * BannerActivity for result 7856. Its return starts MainViewModel's timed help sequence, and
 * helpPageShow turns each currentPageHelp value into an overlay while the menu stays disabled,
 * until page 3 clears the flag. Tapping any overlay or close icon asks the view model to skip
 * ahead. Once help is done or not needed, the Firebase dynamic link in the launch intent is read,
 * and its query parameters start WifiActivity as transmitter or receiver when Wi-Fi is enabled.
 */
package com.evnovio.stethoscope.gui.activities.main

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.banner.BannerActivity
import com.evnovio.stethoscope.gui.activities.wifi.WifiActivity
import com.evnovio.stethoscope.gui.extended.ExtActivity
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.ndk.MediaManager
import com.evnovio.stethoscope.utils.adNoWifiNetShow
import com.evnovio.stethoscope.utils.MyLog
import com.evnovio.stethoscope.utils.SP_HEADSET_HELP

class MainActivity : ExtActivity() {
    /**
     * Assigned first thing in onCreate; every listener and observer below reads it, so none of
     * them may be registered before that assignment.
     */
    private lateinit var viewModel: MainViewModel
    // The views of activity_main, looked up by the names the layout gives them
    private val nav_view get() = findViewById<BottomNavigationView>(R.id.nav_view)
    /**
     * Like nav_view, these getters call findViewById on every access without caching, so they only
     * find views after setContentView has run.
     */
    private val layout_help_bluetooth get() = findViewById<View>(R.id.layout_help_bluetooth)
    private val layout_help_bluetooth_2 get() = findViewById<View>(R.id.layout_help_bluetooth_2)
    private val layout_help_long_touch get() = findViewById<View>(R.id.layout_help_long_touch)
    private val iv_close_bluetooth get() = findViewById<View>(R.id.iv_close_bluetooth)
    private val iv_close_bluetooth_2 get() = findViewById<View>(R.id.iv_close_bluetooth_2)
    private val iv_close_long_touch get() = findViewById<View>(R.id.iv_close_long_touch)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Scoped to this activity, so the view model, its Handler and the current help page
        // survive a configuration change while the activity is rebuilt.
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // Release resources
        MediaManager.releaseResources()
        // Switch fragments from the bottom menu
        nav_view.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Each tab builds a new fragment instance, so a tab's fragment state is not kept
                // across switches; true marks the item selected, and an unknown id returns false
                // so the selection stays as it was.
                when (item.itemId) {
                    R.id.navigation_records -> {
                        loadFragment(RecordsFragment())
                        return true
                    }
                    R.id.navigation_headset -> {
                        loadFragment(HeadsetFragment())
                        return true
                    }
                    R.id.navigation_offline -> {
                        loadFragment(OfflineFragment())
                        return true
                    }
                    R.id.navigation_wifi -> {
                        loadFragment(WifiFragment())
                        return true
                    }
                    R.id.navigation_settings -> {
                        loadFragment(SettingsFragment())
                        return true
                    }
                }
                return false
            }
        })

        // Setting the selected item runs the listener above, which loads HeadsetFragment as the
        // first page, on every recreation as well.
        nav_view.selectedItemId = R.id.navigation_headset

        // LiveData hands its latest value to a new observer, so a recreated activity shows the
        // same help page again.
        viewModel.currentPageHelp.observe(this, Observer { page -> helpPageShow(page) })

        // All six overlay and close-icon listeners do the same thing. While a sequence runs,
        // closeHelpPage advances it at once and returns false, and the observer then shows the
        // next page. When no sequence runs, it returns true and helpPageShow() with its default -1
        // hides every overlay.
        layout_help_bluetooth.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.closeHelpPage()) helpPageShow()
            }
        })
        iv_close_bluetooth.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.closeHelpPage()) helpPageShow()
            }
        })
        layout_help_bluetooth_2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.closeHelpPage()) helpPageShow()
            }
        })
        iv_close_bluetooth_2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.closeHelpPage()) helpPageShow()
            }
        })
        layout_help_long_touch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.closeHelpPage()) helpPageShow()
            }
        })
        iv_close_long_touch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel.closeHelpPage()) helpPageShow()
            }
        })

        // The flag defaults to true, so a first launch shows the banner and holds the deep link
        // back until help page 3; later launches read the link at once.
        if (PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)
                        .getBoolean(SP_HEADSET_HELP, true))
            startActivityForResult(Intent(this, BannerActivity::class.java), 7856)
        else analysisDeepLink()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (fragment in supportFragmentManager.fragments)
            fragment.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only the banner's request code starts the help sequence, whatever its resultCode;
            // every attached fragment still gets each result above.
            7856 -> viewModel.startHelpPage()
        }
    }

    val bottomMenu: BottomNavigationView
        get() = nav_view

    /**
     * showHeadsetHelp and showLongPressedHelp show page 0 or 2 directly, bypassing the view model,
     * so no timer advances them. A tap then finds no sequence running, closeHelpPage returns true,
     * and the overlay is hidden.
     */
    fun showHeadsetHelp() {
        helpPageShow(0)
    }

    fun showLongPressedHelp() {
        helpPageShow(2)
    }

    /**
     * Pages 0 to 2 each show exactly one overlay and disable every menu item, so no tab can be
     * picked while it shows. Page 3 ends the first-run help. Any other number, including the
     * default -1, hides all overlays and re-enables the menu.
     */
    private fun helpPageShow(pageNumber: Int = -1) {
        when (pageNumber) {
            0 -> {
                layout_help_bluetooth.visibility = View.VISIBLE
                layout_help_bluetooth_2.visibility = View.INVISIBLE
                layout_help_long_touch.visibility = View.INVISIBLE

                nav_view.menu.let {
                    for (index in 0 until it.size()) {
                        it.getItem(index).isEnabled = false
                    }
                }
            }
            1 -> {
                layout_help_bluetooth.visibility = View.INVISIBLE
                layout_help_bluetooth_2.visibility = View.VISIBLE
                layout_help_long_touch.visibility = View.INVISIBLE

                nav_view.menu.let {
                    for (index in 0 until it.size()) {
                        it.getItem(index).isEnabled = false
                    }
                }
            }
            2 -> {
                layout_help_bluetooth.visibility = View.INVISIBLE
                layout_help_bluetooth_2.visibility = View.INVISIBLE
                layout_help_long_touch.visibility = View.VISIBLE

                nav_view.menu.let {
                    for (index in 0 until it.size()) {
                        it.getItem(index).isEnabled = false
                    }
                }
            }
            // Page 3 comes from the view model's sequence after page 2. It stores false so the
            // banner and help are skipped on later launches, then reads the deep link that
            // onCreate held back.
            3 -> {
                MyLog.d(LOG_TAG, "First help is over", LOG_SHOW)
                layout_help_bluetooth.visibility = View.INVISIBLE
                layout_help_bluetooth_2.visibility = View.INVISIBLE
                layout_help_long_touch.visibility = View.INVISIBLE

                PreferenceManager.getDefaultSharedPreferences(ExtApplication.context)
                        .edit().putBoolean(SP_HEADSET_HELP, false).apply()

                nav_view.menu.let {
                    for (index in 0 until it.size()) {
                        it.getItem(index).isEnabled = true
                    }
                }
                analysisDeepLink()
            }
            else -> {
                MyLog.d(LOG_TAG, "The help page is closed", LOG_SHOW)
                layout_help_bluetooth.visibility = View.INVISIBLE
                layout_help_bluetooth_2.visibility = View.INVISIBLE
                layout_help_long_touch.visibility = View.INVISIBLE

                nav_view.menu.let {
                    for (index in 0 until it.size()) {
                        it.getItem(index).isEnabled = true
                    }
                }
            }
        }
    }

    private fun loadFragment(fragment: Fragment) {
        // replace removes whatever fragment frame_container held; with no addToBackStack, Back
        // does not return to the previous tab, and commit applies the change asynchronously.
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.frame_container, fragment)
            it.commit()
        }
    }

    private fun analysisDeepLink() {
        // Reads the link carried by the launch intent. The listener is bound to this activity, so
        // it is dropped when the activity stops, and a failure or a null result starts nothing.
        Firebase.dynamicLinks
                .getDynamicLink(intent)
                .addOnSuccessListener(this, object : OnSuccessListener<PendingDynamicLinkData> {
                    override fun onSuccess(data: PendingDynamicLinkData?) {
                        data?.let {
                            it.link?.let { uri ->
                                val inviteId = uri.getQueryParameter("invite")
                                val ip = uri.getQueryParameter("ip")
                                // A missing port, or one that is not a number, stays null.
                                val port = uri.getQueryParameter("port")?.toIntOrNull()

                                startWifiActivity(inviteId, ip, port)
                            }
                        }
                    }
                })
    }

    /**
     * An invite takes precedence over ip and port. The receiver role needs both an ip and a
     * numeric port, so a link with ip but port=abc gets a null port and opens nothing.
     */
    private fun startWifiActivity(invite: String?, ip: String?, port: Int?) {
        // Запуск WifiActivity при условии, что включен WiFi модуль.
        val wifiState = ExtApplication.wifiManager.wifiState.value
        // Only WIFI_STATE_ENABLED goes on. Null or any other value shows the no-network notice
        // instead.
        if (wifiState == null || wifiState != WifiManager.WIFI_STATE_ENABLED) {
            adNoWifiNetShow(this)
        } else {
            when {
                invite != null -> {
                    Intent(this, WifiActivity::class.java).let {
                        it.putExtra("key", "transmitter")
                        it.putExtra("invite", invite)
                        startActivity(it)
                    }
                }
                ip != null && port != null -> {
                    Intent(this, WifiActivity::class.java).let {
                        it.putExtra("key", "receiver")
                        it.putExtra("ip", ip)
                        // The port goes in as an Int extra, not a String.
                        it.putExtra("port", port)
                        startActivity(it)
                    }
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "MainActivity"
        private const val LOG_SHOW = true
    }
}
