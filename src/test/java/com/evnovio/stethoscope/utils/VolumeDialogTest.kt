/*
 * Checks that the volume-level dialog keeps returning until its do-not-remind button is pressed.
 * The first dialog shows the volume message. Dismissing it with the positive button still lets the
 * next call open a new dialog. After the negative button and an idle main looper, a further call
 * opens nothing new, so the latest dialog is still that same object.
 */
package com.evnovio.stethoscope.utils

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.slides.SlidesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VolumeDialogTest {
    @Test
    fun volumeDialogShowsUntilDoNotRemind() {
        val activity = Robolectric.buildActivity(SlidesActivity::class.java).setup().get()
        adVolumeLevelShow(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.ad_message_volume_level),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        adVolumeLevelShow(activity)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.ad_button_not_remind),
                again.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs pending main-looper work before the third call, so whatever the click posted has
        // taken effect.
        shadowOf(Looper.getMainLooper()).idle()
        adVolumeLevelShow(activity)
        assertSame(again, ShadowDialog.getLatestDialog())
    }
}
