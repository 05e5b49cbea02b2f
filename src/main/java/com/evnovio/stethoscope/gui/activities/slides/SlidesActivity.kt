/*
 * Steps a user through four onboarding slides, then opens BannerActivity. Each Next tap increments
 * state and calls updateUI, which redraws the title, description and both images for that slide
 * number. On slide 4 the button is relabelled with the finish text. The next tap moves to state 5,
 * which launches BannerActivity for a result. The activity then closes itself once that result
 * arrives. Back presses are ignored, so the button is the only way forward.
 */
package com.evnovio.stethoscope.gui.activities.slides

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.activities.banner.BannerActivity
import com.evnovio.stethoscope.gui.extended.ExtActivity

class SlidesActivity : ExtActivity() {
    /**
     * Starts at 1 and only ever increases. The value is not written to a Bundle, so a recreated
     * activity starts again at slide 1.
     */
    private var state = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slides)
        updateUI()

        findViewById<Button>(R.id.btn_next).setOnClickListener {
            state++
            updateUI()
        }
    }

    private fun updateUI() {
        // Trace: a fresh activity shows slide 1. Four taps reach state 5, which opens
        // BannerActivity. Any state above 5 finishes immediately.
        when (state) {
            1 -> {
                findViewById<TextView>(R.id.tv_title).text = getText(R.string.slide_1_title)
                findViewById<TextView>(R.id.tv_description).text = getText(R.string.slide_1_description)
                findViewById<ImageView>(R.id.iv_slide).setImageResource(R.drawable.png_slide_1)
                findViewById<ImageView>(R.id.iv_controller).setImageResource(R.drawable.png_controller_slide_1)
            }
            2 -> {
                findViewById<TextView>(R.id.tv_title).text = getText(R.string.slide_2_title)
                findViewById<TextView>(R.id.tv_description).text = getText(R.string.slide_2_description)
                findViewById<ImageView>(R.id.iv_slide).setImageResource(R.drawable.png_slide_2)
                findViewById<ImageView>(R.id.iv_controller).setImageResource(R.drawable.png_controller_slide_2)
            }
            3 -> {
                findViewById<TextView>(R.id.tv_title).text = getText(R.string.slide_3_title)
                findViewById<TextView>(R.id.tv_description).text = getText(R.string.slide_3_description)
                findViewById<ImageView>(R.id.iv_slide).setImageResource(R.drawable.png_slide_3)
                findViewById<ImageView>(R.id.iv_controller).setImageResource(R.drawable.png_controller_slide_3)
            }
            4 -> {
                findViewById<TextView>(R.id.tv_title).text = getText(R.string.slide_4_title)
                findViewById<TextView>(R.id.tv_description).text = getText(R.string.slide_4_description)
                findViewById<ImageView>(R.id.iv_slide).setImageResource(R.drawable.png_slide_4)
                findViewById<ImageView>(R.id.iv_controller).setImageResource(R.drawable.png_controller_slide_4)
                // The label is never reset, because state cannot move back below 4.
                findViewById<Button>(R.id.btn_next).setText(R.string.slide_finish)
            }
            5 -> {
                // The views keep showing slide 4 while the banner is opened over them.
                startActivityForResult(Intent(this, BannerActivity::class.java), BANNER_REQUEST_CODE)
            }
            else -> finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Finishes whatever the result code was, as long as the request came from the banner
        // launch.
        if (requestCode == BANNER_REQUEST_CODE)
            finish()
    }

    /**
     * The empty body drops the back press, so the user cannot leave mid-sequence.
     */
    override fun onBackPressed() {}

    companion object {
        const val BANNER_REQUEST_CODE = 546
    }
}
