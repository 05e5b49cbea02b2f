/*
 * Walks WifiActivity's permission sequence under Robolectric: RECORD_AUDIO is requested first,
 * then an explanation dialog, then ACCESS_FINE_LOCATION. answer checks that the last request held
 * exactly one permission and grants it on the application shadow when asked. It then feeds the
 * result into onRequestPermissionsResult and idles 300 ms of looper time. The navigation host
 * keeps its empty graph until both permissions are granted, and a refused microphone finishes the
 * screen. The first test also returns a "to_records" result to MainActivity and checks that its
 * bottom menu switches to Records.
 */
package com.evnovio.stethoscope.gui.activities.wifi

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiPermissionTest {
    /**
     * Advances the main looper's clock by 300 ms, running posted and delayed work such as dialogs
     * and navigation changes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    // Answers the permission request the activity made last
    private fun answer(activity: Activity, permission: String, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Exactly one permission per request, so this also checks the order in which the screen
        // asks.
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        // Granting on the application shadow lets later permission checks see it; a denial leaves
        // it ungranted.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Robolectric shows no system prompt, so the result is delivered directly with the
        // request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        idle()
    }

    @Test
    fun transmitterAfterBothPermissionsAndToRecordsResult() {
        // The preference is written before MainActivity is built so that it applies from the
        // start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("SP Headset Help 1", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling after the tab click lets the Wi-Fi fragment appear, so layout_transmitter exists.
        main.findViewById<View>(R.id.navigation_wifi).performClick()
        idle()
        main.findViewById<View>(R.id.layout_transmitter).performClick()
        // The choice starts WifiActivity for a result; the test builds that activity itself from
        // the captured intent.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals("transmitter", started.intent.getStringExtra("key"))

        val wifi = Robolectric.buildActivity(WifiActivity::class.java, started.intent).setup().get()
        idle()
        answer(wifi, Manifest.permission.RECORD_AUDIO, true)
        val explanation = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(wifi.getString(R.string.ad_message_locate_permission),
                explanation.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // With only the microphone granted, the host still holds the empty graph.
        assertEquals(R.id.nav_graph_empty, wifi.findNavController(R.id.nav_host_fragment).graph.id)
        // The positive button is what leads on to the location request.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        answer(wifi, Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals(R.id.nav_graph_transmitter, wifi.findNavController(R.id.nav_host_fragment).graph.id)

        // Delivers RESULT_OK with to_records true to MainActivity, as if the Wi-Fi screen had
        // returned.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("to_records", true))
        assertEquals(R.id.navigation_records, main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
    }

    @Test
    fun refusedRecordAudioFinishes() {
        // No permission is granted beforehand, so the screen must ask for the microphone first.
        val intent = Intent(RuntimeEnvironment.getApplication(), WifiActivity::class.java).putExtra("key", "receiver")
        val wifi = Robolectric.buildActivity(WifiActivity::class.java, intent).setup().get()
        idle()
        answer(wifi, Manifest.permission.RECORD_AUDIO, false)
        assertTrue(wifi.isFinishing)
        assertEquals(R.id.nav_graph_empty, wifi.findNavController(R.id.nav_host_fragment).graph.id)
    }
}
