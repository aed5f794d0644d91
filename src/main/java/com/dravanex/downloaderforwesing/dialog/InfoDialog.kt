package com.dravanex.downloaderforwesing.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.util.SettingUtils

class InfoDialog(context: Context, val history: History) : Dialog(context) {

    lateinit var adView: AdView
    lateinit var closeImageView: ImageView
    lateinit var thumbnail: ImageView
    lateinit var titleTextView: TextView
    lateinit var descriptionTextView: TextView
    lateinit var webLinkTv: TextView
    lateinit var trackedLinkTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_info)
        // Clears the default dialog frame so only the layout's own background shows.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        MobileAds.initialize(context)
        initViews()
    }

    fun initViews() {
        adView = findViewById(R.id.adView)
        closeImageView = findViewById(R.id.close)
        thumbnail = findViewById(R.id.thumbnail)
        titleTextView = findViewById(R.id.title)
        descriptionTextView = findViewById(R.id.description)
        webLinkTv = findViewById(R.id.WeSing_link)
        trackedLinkTv = findViewById(R.id.tracked_link)

        // The close icon is the only dismiss control this dialog wires itself.
        closeImageView.setOnClickListener { dismiss() }

        // When ads are removed, no request is made and the banner is hidden so it takes no space.
        if (!SettingUtils.isRemoveAds()) {
            // Load ad
            val request = AdRequest.Builder().build()
            adView.loadAd(request)
            // Every callback only logs; failures and clicks change nothing in the dialog.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.d(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Code to be executed when an ad request fails.
                    Log.d(TAG, "onAdFailedToLoad : $errorCode")
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.d(TAG, "onAdOpened")
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    Log.d(TAG, "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Log.d(TAG, "onAdClosed")
                }
            }
        } else {
            adView.visibility = View.GONE
        }

        // Load thumbnail
        if (history.type == History.MUSIC) {
            Glide.with(context).load(history.thumbnail).into(thumbnail)
        } else {
            Glide.with(context).load(history.path).into(thumbnail)
        }

        titleTextView.text = getHtml(R.string.title, history.title)
        descriptionTextView.text = getHtml(R.string.description, history.description)
        webLinkTv.text = getHtml(R.string.link, history.web_url)
    }

    /**
     * Only the label is bolded; data is appended as-is and parsed as HTML too. For a label "Title"
     * and data "Song" the markup is "<b>Title</b> : Song".
     */
    fun getHtml(stringId: Int, data: String): Spanned {
        return Html.fromHtml("<b>" + context.getString(stringId) + "</b>" + " : " + data)
    }

    companion object {
        const val TAG = "InfoDialog"
    }

}
