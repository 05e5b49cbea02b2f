/*
 * Boots the application and its launcher activity under Robolectric on a 411x891 dp screen and
 * lets the main looper settle. It then prints the application and activity classes, each non-blank
 * text of a shown TextView, the selected bottom-navigation item when that view exists, and any
 * activity started for result. Finally it draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG.
 */
package com.evnovio.stethoscope.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app as Android would (not part of the tests; README: "Start the app"): the application
 * and the launcher activity named in AndroidManifest.xml, then prints what the screen shows and saves
 * a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Lets work posted during setup run before the screen is read.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("Application: ${context.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("Visible texts:")
        visibleTexts(root).forEach { println("  $it") }
        root.findViewById<BottomNavigationView>(com.evnovio.stethoscope.R.id.nav_view)?.let { nav ->
            println("Selected menu item: ${nav.menu.findItem(nav.selectedItemId)?.title}")
        }
        val next: Intent? = shadowOf(activity).nextStartedActivityForResult?.intent
        println("Activity requested next: ${next?.component?.className ?: "none"}")
        // A view that has not been laid out has zero width or height, which createBitmap rejects,
        // so each side is at least one pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The system property screenshot.dir overrides the output folder.
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    /**
     * Walks the tree depth first in child-index order. A view that is not shown prunes its whole
     * subtree, and a TextView with non-blank text adds just that text.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
