/*
 * Plays the bundled ads video as soon as it is prepared, then reveals the title and know-more text
 * once playback completes. Tapping the revealed title opens a web page and closes the activity.
 * The close icon stops playback and finishes the activity at any time, including during playback.
 */
package com.evnovio.stethoscope.gui.activities.banner

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.evnovio.stethoscope.R
import com.evnovio.stethoscope.gui.extended.ExtApplication
import com.evnovio.stethoscope.gui.extended.ExtFragment

class BannerFragment : ExtFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_banner, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide title
        requireView().findViewById<TextView>(R.id.tv_banner_title).visibility = View.INVISIBLE
        // Both texts stay hidden until the video completes, and INVISIBLE keeps their layout space
        // so nothing shifts when they appear.
        requireView().findViewById<TextView>(R.id.tv_banner_know_more).visibility = View.INVISIBLE

        // Points at the raw resource named ads inside this app's own package.
        val uri = Uri.parse("android.resource://" + ExtApplication.context.packageName + "/raw/ads")
        requireView().findViewById<VideoView>(R.id.videoView).setVideoURI(uri)

        // Playback starts only once the player is prepared, since starting earlier would have
        // nothing loaded to play.
        requireView().findViewById<VideoView>(R.id.videoView).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                requireView().findViewById<VideoView>(R.id.videoView).start()
            }
        })

        requireView().findViewById<VideoView>(R.id.videoView).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                showInfo()
            }
        })

        // Lets the user leave before the video ends, as well as after it.
        requireView().findViewById<ImageView>(R.id.iv_banner_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                closeActivity()
            }

        })
    }

    /**
     * Runs on playback completion and is the only place the title becomes visible and gets a click
     * handler, so tapping it does nothing before the video ends.
     */
    private fun showInfo() {
        // Show
        requireView().findViewById<TextView>(R.id.tv_banner_title).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_banner_know_more).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_banner_title).isClickable = true
        requireView().findViewById<TextView>(R.id.tv_banner_title).setOnClickListener {
            val uri = Uri.parse("http://banner.example/") // missing 'http://' will cause crashed
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The activity is finished right after the browser intent is sent, so returning from
            // the page does not come back to the banner.
            startActivity(intent)
            closeActivity()
        }
    }

    /**
     * Stops the video before finishing, so playback does not continue while the activity closes.
     */
    private fun closeActivity() {
        requireView().findViewById<VideoView>(R.id.videoView).stopPlayback()
        requireActivity().finish()
    }
}
