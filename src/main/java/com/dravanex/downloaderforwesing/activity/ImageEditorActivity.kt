/*
 * Fills the screen with a single ImageView and loads into it, with Glide, the path of the History
 * passed as the "history" extra, using its title as the screen title.
 */
package com.dravanex.downloaderforwesing.activity

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.dravanex.downloaderforwesing.entity.History

/**
 * Shows the downloaded picture of the "history" extra.
 */
class ImageEditorActivity : AppCompatActivity() {
    lateinit var imageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageView = ImageView(this)
        setContentView(imageView)
        // The cast throws when the extra is missing or is not a History.
        val history = intent.getSerializableExtra("history") as History
        title = history.title
        Glide.with(this).load(history.path).into(imageView)
    }
}
