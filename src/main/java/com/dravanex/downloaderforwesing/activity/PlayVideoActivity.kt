/*
 * Fills the screen with a VideoView, gives it a MediaController for play, pause and seeking, then
 * plays the URI parsed from the "path" extra at once.
 */
package com.dravanex.downloaderforwesing.activity

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the downloaded video or sound named by the "path" extra.
 */
class PlayVideoActivity : AppCompatActivity() {
    lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoView = VideoView(this)
        setContentView(videoView)
        val controller = MediaController(this)
        // Anchoring places the controls over the video view.
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("path")))
        videoView.start()
    }
}
