/*
 * Plays a video whose path or URL comes from the VIDEO_URL intent extra, starting it as soon as
 * the player is prepared and stopping it whenever the activity pauses.
 */
package com.pellebex.app

import android.os.Bundle
import com.pellebex.R
import com.pellebex.app.utils.VideoViewCustom

/**
 * Start video activity
 *
 */
class QuickStartVideoActivity : BaseActivity() {

    lateinit var videoView : VideoViewCustom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_start_video)
        activity = this
    }

    override fun onResume() {
        super.onResume()
        videoView = findViewById<VideoViewCustom>(R.id.videoView)
        videoView.setVideoPath(intent.getStringExtra("VIDEO_URL"))
        videoView.setOnPreparedListener {
            it.start()
        }
    }

    override fun onPause() {
        super.onPause()
        videoView.stopPlayback()
    }

    /**
     * Requires onResume to have run first, because videoView is only assigned there; writing the
     * source into the intent makes a later resume load this new source.
     */
    fun setVideoSource(videoSource: String) {
        videoView.stopPlayback()
        intent.putExtra("VIDEO_URL", videoSource)
        this.videoView.setVideoPath(videoSource)
        videoView.setOnPreparedListener {
            it.start()
        }
    }

}
