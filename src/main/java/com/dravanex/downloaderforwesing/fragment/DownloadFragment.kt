/*
 * Takes a link from a share intent, the clipboard or the text field, checks it with
 * StringUtils.isWeSingLink and the network state, and starts CrawlWeSingTask with itself as the
 * callback. The crawl callbacks drive a progress dialog and parse the JSON result with Gson into a
 * WeSingVideo, which feeds ChooseDownloadDialog. That dialog's download callback builds a
 * DownloadObject and a History and hands the download to DownloadDialog. When the download
 * finishes, the History is saved through HistoryViewModel, a media scan is broadcast and a loaded
 * interstitial is shown. Native and interstitial ads load in onViewCreated unless SettingUtils
 * reports ads removed.
 */
package com.dravanex.downloaderforwesing.fragment

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.dialog.ChooseDownloadDialog
import com.dravanex.downloaderforwesing.dialog.DownloadDialog
import com.dravanex.downloaderforwesing.entity.DownloadObject
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.entity.WeSingVideo
import com.dravanex.downloaderforwesing.util.ClipUtil
import com.dravanex.downloaderforwesing.util.InternetConnection
import com.dravanex.downloaderforwesing.util.SettingUtils
import com.dravanex.downloaderforwesing.util.StringUtils
import com.dravanex.downloaderforwesing.viewmodel.HistoryViewModel
import com.dravanex.pinterestdownloader.task.CrawlWeSingTask

import java.io.File

/**
 * A simple [Fragment] subclass.
 */
class DownloadFragment : Fragment(), View.OnClickListener, ChooseDownloadDialog.DownloadImp, DownloadDialog.DownloadImpl, CrawlWeSingTask.CrawImp {

    /**
     * Scratch holder for the link being processed. It is overwritten by each paste, download click
     * or shared intent, and reset to "" after the intent path.
     */
    var WeSing_link = ""
    lateinit var urlEditText: TextInputEditText
    /**
     * Holds the built download only between its construction in download() and its handoff to
     * DownloadDialog, then it is cleared.
     */
    var downloadObject: DownloadObject? = null
    var downloadDialog: DownloadDialog? = null
    lateinit var pasteButton: Button
    lateinit var downloadButton: Button
    lateinit var progressDialog: ProgressDialog
    lateinit var broadcastReceiver: BroadcastReceiver
    var chooseDownloadDialog: ChooseDownloadDialog? = null
    /**
     * True between onResume and onStop. successCrawl shows the choose dialog directly only while
     * this is set.
     */
    var active: Boolean = false
    /**
     * A parsed crawl result that arrived while the fragment was inactive, kept until onResume
     * shows it.
     */
    var mWeSingVideo: WeSingVideo? = null
    /**
     * Built in download() with an empty path; downloadFinish fills in the saved file path and
     * inserts it.
     */
    var history: History? = null
    var mInterstitialAd: InterstitialAd? = null
    /**
     * The native ad currently attached to ad_frame. It is destroyed when a newer ad replaces it
     * and in onDestroy.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    lateinit var ad_frame: FrameLayout

    lateinit var historyViewModel: HistoryViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so the same HistoryViewModel instance is shared with anything
        // else obtaining it from this activity.
        historyViewModel = ViewModelProviders.of(activity!!).get(HistoryViewModel::class.java)

        // Created before initViews because initViews can start a crawl immediately from a shared
        // link, and the crawl callbacks use progressDialog.
        progressDialog = ProgressDialog(context)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.processing_link))

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_download, container, false)
        initViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        active = true
        // A result parked by successCrawl while inactive is shown here. An existing dialog found
        // by tag gets the new video instead of a second dialog being added, and the field is
        // cleared so the result is shown once.
        if (mWeSingVideo != null) {
            Log.d(TAG, "Show choose download onResume()")
            chooseDownloadDialog = fragmentManager!!.findFragmentByTag(TAG_CHOOSE_DIALOG) as ChooseDownloadDialog?
            if (chooseDownloadDialog == null) {
                chooseDownloadDialog = ChooseDownloadDialog.newInstance(mWeSingVideo!!)
            } else {
                chooseDownloadDialog!!.setVideo(mWeSingVideo!!)
            }
            chooseDownloadDialog!!.setDownloadImp(this)
            chooseDownloadDialog!!.show(fragmentManager!!, TAG_CHOOSE_DIALOG)
            mWeSingVideo = null
        }
    }

    override fun onStop() {
        super.onStop()
        // From here until the next onResume, crawl results are buffered in mWeSingVideo instead of
        // being shown.
        active = false
    }

    override fun onDestroy() {
        // The native ad is released before the fragment goes away, and a still-visible progress
        // dialog is cancelled below so it is not left on screen.
        currentNativeAd?.destroy()
        super.onDestroy()
        if (progressDialog.isShowing)
            progressDialog.cancel()
    }

    fun initViews(v: View) {
        ad_frame = v.findViewById(R.id.ad_frame)
        urlEditText= v.findViewById(R.id.url)
        pasteButton= v.findViewById(R.id.paste)
        downloadButton= v.findViewById(R.id.download)
        pasteButton.setOnClickListener(this)
        downloadButton.setOnClickListener(this)

        // A link shared into the activity arrives as EXTRA_TEXT. After it is read, the extra is
        // overwritten with "", so a later call finds a non-null but empty value, fails the
        // isNotEmpty check and does not crawl the same link again.
        val intent = activity!!.intent
        if ((intent != null) && (intent.getStringExtra(Intent.EXTRA_TEXT) != null)) {
            WeSing_link = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (WeSing_link.isNotEmpty()) {
                // The returned string replaces the raw text. An empty result is treated as not a
                // valid link and reported with error_link.
                WeSing_link = StringUtils.isWeSingLink(WeSing_link)
                intent.putExtra(Intent.EXTRA_TEXT, "")
                if (WeSing_link.isNotEmpty()) {
                    if (InternetConnection.checkConnection(context!!)) {
                        crawlUrl(WeSing_link)
                    } else {
                        Toast.makeText(
                            context!!
                            , R.string.error_internet, Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(context!!, R.string.error_link, Toast.LENGTH_SHORT).show()
                }
                // Cleared once the intent link has been handled.
                WeSing_link = ""
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // With ads enabled, the interstitial reloads after every close so one can be ready for the
        // next downloadFinish, and a native ad is requested for ad_frame.
        if (!SettingUtils.isRemoveAds()) {
            mInterstitialAd = InterstitialAd(context!!)
            mInterstitialAd!!.adUnitId = getString(R.string.interstitial_id)
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                }
            }
            refreshAd()
        }
    }

    override fun onClick(v: View?) {
        // The paste button only fills the text field from the clipboard and never crawls. The
        // download button validates the field's text the same way as the intent path before
        // crawling.
        when (v!!.id) {
            R.id.paste -> {
                WeSing_link = ClipUtil.getClip(context!!)
                if (WeSing_link.isEmpty()) {
                    Toast.makeText(context!!, R.string.not_found_link, Toast.LENGTH_SHORT).show()
                } else {
                    urlEditText.setText(WeSing_link)
                    Toast.makeText(context!!, R.string.paste_link, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.download-> {
                when {
                    // An empty field is rejected before any link check or network test.
                    urlEditText.text.toString().isEmpty() ->
                        Toast.makeText(context!!, R.string.please_enter_link, Toast.LENGTH_SHORT).show()
                    else -> {
                        WeSing_link = urlEditText.text.toString()
                        WeSing_link = StringUtils.isWeSingLink(WeSing_link)
                        if (WeSing_link.isNotEmpty()) {
                            if (InternetConnection.checkConnection(context!!)) {
                                crawlUrl(WeSing_link)
                            } else {
                                Toast.makeText(
                                    context!!
                                    , R.string.error_internet, Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(context!!, R.string.error_link, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests one native ad. When it arrives, the ad_unified layout is inflated, populated and
     * made the only child of ad_frame.
     */
    private fun refreshAd() {

        val builder = AdLoader.Builder(context!!, getString(R.string.native_id))

        builder.forUnifiedNativeAd { unifiedNativeAd ->
            Log.d(TAG, "forUnifiedNativeAd")
            // The load can complete after the fragment has lost its context, in which case the ad
            // is dropped without being shown.
            if (context != null) {
                val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                if (inflater != null) {
                    val view = inflater.inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
                    populateUnifiedNativeAdView(unifiedNativeAd, view)
                    ad_frame.removeAllViews()
                    ad_frame.addView(view)
                }
            }
        }

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        // Video assets in the native ad start muted.
        builder.withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())

        // Logs ad load failures.
        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(TAG, "onAdFailedToLoad(), errorCode = $errorCode")
            }
        }).build().loadAd(AdRequest.Builder().build())

    }

    /**
     * Destroys the previously held ad before keeping the new one, so only one native ad is
     * retained. It binds each asset view by id, then fills the views the ad provides.
     */
    fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView){
        currentNativeAd?.destroy()
        currentNativeAd = nativeAd
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView =  adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        // Optional assets are hidden when the ad doesn't provide them.
        if (nativeAd.body == null) {
            // Absent optional text assets are set INVISIBLE, which keeps their layout space. The
            // icon below uses GONE instead, which collapses its space.
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        // No icon: the view is removed from the layout rather than left blank.
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // Registers the native ad with its populated view.
        adView.setNativeAd(nativeAd)

        val vc = nativeAd.videoController

        // Logs the end of playback for video ads.
        if (vc.hasVideoContent()) {
            // Only video ads get lifecycle callbacks, used here just to log the end of playback.
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                    Log.d(TAG, "onVideoEnd()")
                }
            }
        }
    }

    /**
     * A url with no "/" is rejected before any network work. For example, "abc" gives lastIndexOf
     * of -1 and shows error_link. Otherwise the crawl runs in CrawlWeSingTask, which reports back
     * through startCrawl, successCrawl or errorCrawl.
     */
    fun crawlUrl(url: String){
        when {
            url.lastIndexOf("/") == -1 -> Toast.makeText(context, R.string.error_link, Toast.LENGTH_SHORT).show()
            else -> {
                CrawlWeSingTask(context!!, this).execute(url)
            }
        }
    }

    /**
     * VIDEO downloads playurl_video, SOUND playurl, and any other value the cover image. Missing
     * title and description are replaced with placeholder strings before the non-null assertions
     * below.
     */
    override fun download(type: Int, videoDownload: WeSingVideo) {

        when {
            // Connectivity is checked again because time may have passed since the crawl.
            !InternetConnection.checkConnection(context!!) -> Toast.makeText(context, R.string.error_internet, Toast.LENGTH_SHORT).show()
            else -> {
                if (videoDownload.detail.song_name == null)
                    videoDownload.detail.song_name= getString(R.string.no_title)
                if(videoDownload.detail.content == null)
                    videoDownload.detail.content= getString(R.string.no_description)
                when (type) {
                    ChooseDownloadDialog.VIDEO -> downloadObject =
                        DownloadObject(
                            videoDownload.detail.song_name!!,
                            videoDownload.detail.content!!,
                            0,
                            0,
                            videoDownload.detail.playurl_video!!,
                            History.VIDEO
                        )
                    ChooseDownloadDialog.SOUND -> downloadObject =
                        DownloadObject(
                            videoDownload.detail.song_name!!,
                            videoDownload.detail.content!!,
                            0,
                            0,
                            videoDownload.detail.playurl!!,
                            History.MUSIC
                        )
                    else -> downloadObject =
                        DownloadObject(
                            videoDownload.detail.song_name!!,
                            videoDownload.detail.content!!,
                            0,
                            0,
                            videoDownload.detail.cover!!,
                            History.IMAGE
                        )
                }
                // The history entry keeps the type code passed to download() and the original
                // shared link stored by successCrawl. Its path stays empty until downloadFinish
                // supplies the saved file location.
                history = History(videoDownload.detail.song_name!!,
                    videoDownload.detail.content!!, type,
                    videoDownload.url!!, "", System.currentTimeMillis(), videoDownload.detail.avatar!!, "")
                // An already-added DownloadDialog is reused by tag, so repeated downloads do not
                // stack dialogs.
                downloadDialog = fragmentManager!!.findFragmentByTag(TAG_DOWNLOAD_DIALOG) as DownloadDialog?
                if(downloadDialog == null)
                    downloadDialog = DownloadDialog.newInstance(downloadObject!!)
                downloadDialog!!.setDownImpl(this)


                downloadDialog!!.show(fragmentManager!!,
                    TAG_DOWNLOAD_DIALOG
                )
                // Cleared once handed to the dialog; the dialog owns the download from here.
                downloadObject = null
            }
        }
    }

    /**
     * The toast goes through runOnUiThread, so this callback can be invoked from a non-UI thread.
     */
    override fun downloadError() {
        activity!!.runOnUiThread {
            Toast.makeText(context!!, R.string.download_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the toast is posted to the UI thread; the history insert, media scan and interstitial
     * below run on the calling thread.
     */
    override fun downloadFinish(path: String) {
        activity!!.runOnUiThread{
            Toast.makeText(context!!, R.string.download_successful, Toast.LENGTH_SHORT).show()
        }
        if(history != null) {
            historyViewModel.let {
                // The path reported by the download is written into the pending history before it
                // is stored and scanned.
                history!!.path=path
                if (historyViewModel == null) {
                    historyViewModel = ViewModelProviders.of(activity!!).get(HistoryViewModel::class.java)
                }
                historyViewModel.insert(history!!)
                galleryAddPic(history!!.path)
            }
        }
        // An interstitial is shown only if one has finished loading; otherwise the miss is only
        // logged.
        if(mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
            mInterstitialAd!!.show()
        }
        else{
            Log.d(TAG, "InterstitialAd is not load")
        }

    }

    /**
     * Asks the media scanner to index the saved file so it shows up in gallery apps. A null path
     * makes the File constructor throw, which is caught and logged like any other failure.
     */
    private fun galleryAddPic(path: String?) {
        try {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(File(path))
            context?.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.d(TAG, "galleryAddPic() error : " + e.toString())
        }
    }

    /**
     * A dialog already on screen is dismissed and shown again, so one progress dialog is visible
     * while crawling.
     */
    override fun startCrawl() {
        if (progressDialog.isShowing)
            progressDialog.dismiss()
        else if( progressDialog==null){
            progressDialog = ProgressDialog(context)
            progressDialog.setCancelable(false)
            progressDialog.setMessage(getString(R.string.processing_link))
        }
        progressDialog.show()
    }

    /**
     * Any crawl failure is reported with the same crawl_fail message, after the progress dialog is
     * removed.
     */
    override fun errorCrawl(error: Int) {
        if (progressDialog.isShowing)
            progressDialog.dismiss()
        Toast.makeText(context!!, R.string.crawl_fail, Toast.LENGTH_SHORT).show()
    }

    /**
     * Dialog is shown only while the fragment is between onResume and onStop; otherwise the parsed
     * video is kept in mWeSingVideo for onResume. A malformed result makes Gson throw, which is
     * reported as crawl_fail, and the progress dialog is dismissed on both paths.
     */
    override fun successCrawl(link: String, result: String) {
        Log.d(TAG, "Result : $result")
        try {
            val video = Gson().fromJson<WeSingVideo>(result, WeSingVideo::class.java)
            if(video != null) {
                // The source link is stored on the video so download() can later record it in the
                // History entry.
                video.url = link
                mWeSingVideo = video
                if(active){
                    chooseDownloadDialog = fragmentManager?.findFragmentByTag(
                        TAG_CHOOSE_DIALOG) as ChooseDownloadDialog?
                    if(chooseDownloadDialog  == null)
                        chooseDownloadDialog = ChooseDownloadDialog.newInstance(mWeSingVideo!!)
                    else {
                        chooseDownloadDialog!!.setVideo(mWeSingVideo!!)
                    }
                    chooseDownloadDialog!!.setDownloadImp(this)
                    chooseDownloadDialog!!.show(fragmentManager!!, TAG_CHOOSE_DIALOG)
                    mWeSingVideo = null
                }

            }
            Log.d(TAG, "Ob : " + video.toString())
        } catch (e: Exception) {
            Toast.makeText(context!!, R.string.crawl_fail, Toast.LENGTH_SHORT).show()
        }
        if (progressDialog.isShowing)
            progressDialog.dismiss()
    }

    /**
     * The dialog tags let the fragment manager find a dialog that is already added, so it can be
     * updated instead of duplicated.
     */
    companion object {
        const val TAG = "DownloadFragment"
        const val TAG_CHOOSE_DIALOG = "choose_dialog"
        const val TAG_DOWNLOAD_DIALOG= "download_dialog"

        fun newInstance() =
            DownloadFragment()
    }
}
