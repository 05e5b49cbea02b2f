package com.evnovio.stethoscope.gui.activities.banner

import android.os.Bundle
import com.evnovio.stethoscope.gui.extended.ExtActivity

/**
 * Shows BannerFragment full screen; the fragment finishes this activity when it is closed. The
 * callers ignore the result code.
 */
class BannerActivity : ExtActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BannerFragment())
                .commit()
        }
    }
}
