/*
 * Shows a dialog where the user picks the video, sound or cover image of one WeSingVideo, and
 * passes that choice to a DownloadImp callback. The video comes either through newInstance's
 * argument bundle, which onCreate reads back, or through setVideo. The callback must be set with
 * setDownloadImp before any button is tapped, because mDownloadImp is lateinit. onCreateView
 * inflates the layout and hands it to initViews, which binds the buttons and styles each one by
 * whether its URL exists.
 */
package com.dravanex.downloaderforwesing.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.entity.WeSingVideo

class ChooseDownloadDialog : DialogFragment() {
    var videoDownload: WeSingVideo? = null
    lateinit var closeButton: ImageView
    lateinit var downloadVideo: Button
    lateinit var downloadSound: Button
    lateinit var downloadCoverImage: Button

    fun setVideo(video: WeSingVideo) {
        videoDownload = video
    }

    lateinit var mDownloadImp: DownloadImp

    fun setDownloadImp(downloadImp: DownloadImp) {
        this.mDownloadImp = downloadImp
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only when arguments exist, as they do after newInstance. The bundled video
        // then replaces any video given to setVideo, and replaces it with null if the "video" key
        // is absent.
        arguments?.let {
            videoDownload = it.getSerializable("video") as WeSingVideo?
        }
        Log.d(TAG, "onCreate()")
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart()")

    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        Log.d(TAG, "show()")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView()")
        // A transparent window background means only the layout's own drawables show around the
        // content.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val v = inflater.inflate(R.layout.dialog_choose_resolution, container, false)
        initViews(v)
        return v
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause()")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
    }


    fun initViews(view: View) {
        closeButton = view.findViewById(R.id.close)
        downloadVideo = view.findViewById(R.id.downloadVideo)
        downloadSound = view.findViewById(R.id.downloadSound)
        downloadCoverImage = view.findViewById(R.id.downloadCover)

        // With no video or no detail, a toast is shown and the dialog is dismissed, even after
        // state has been saved. The click listeners below are still attached.
        if (videoDownload == null || videoDownload?.detail == null) {
            Toast.makeText(context, R.string.error_video_null, Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
        } else {
            setEnableDownload()
        }
        closeButton.setOnClickListener { dismiss() }
        downloadVideo.setOnClickListener {
            // Each button checks its own URL again when tapped. An empty URL keeps the dialog open
            // and shows a toast. Otherwise the dialog closes first, and then the callback runs
            // with the matching type constant.
            if (!TextUtils.isEmpty(videoDownload!!.detail.playurl_video)) {
                dismiss()
                mDownloadImp.download(VIDEO, videoDownload!!)
            } else {
                Toast.makeText(context, R.string.not_found_video_toast, Toast.LENGTH_SHORT).show()
            }
        }
        downloadSound.setOnClickListener {
            if (!TextUtils.isEmpty(videoDownload!!.detail.playurl)) {
                dismiss()
                mDownloadImp.download(SOUND, videoDownload!!)
            } else {
                Toast.makeText(context, R.string.not_found_sound_toast, Toast.LENGTH_SHORT).show()
            }
        }
        downloadCoverImage.setOnClickListener {
            if (!TextUtils.isEmpty(videoDownload!!.detail.cover)) {
                dismiss()
                mDownloadImp.download(IMAGE, videoDownload!!)
            } else {
                Toast.makeText(context, R.string.not_found_image_toast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Relabels each button and switches its background between the available and the not-found
     * drawable. The buttons stay clickable either way, so the click handlers make the final
     * decision.
     */
    fun setEnableDownload() {
        videoDownload?.let {
            if (it.detail.playurl_video != null && !TextUtils.isEmpty(videoDownload!!.detail.playurl_video)) {
                downloadVideo.setText(R.string.download_video)
                downloadVideo.setBackground(context!!.resources.getDrawable(R.drawable.background_title))
            } else {
                downloadVideo.setText(R.string.not_found_video)
                downloadVideo.setBackground(context!!.resources.getDrawable(R.drawable.background_download_not_found))
            }
            if (it.detail.playurl != null && !TextUtils.isEmpty(videoDownload!!.detail.playurl)) {
                downloadSound.setText(R.string.download_sound)
                downloadSound.setBackground(context!!.resources.getDrawable(R.drawable.background_title))
            } else {
                downloadSound.setText(R.string.not_found_sound)
                downloadSound.setBackground(context!!.resources.getDrawable(R.drawable.background_download_not_found))
            }
            if (it.detail.cover != null && !TextUtils.isEmpty(videoDownload!!.detail.cover)) {
                downloadCoverImage.setText(R.string.download_cover)
                downloadCoverImage.setBackground(context!!.resources.getDrawable(R.drawable.background_title))
            } else {
                downloadCoverImage.setText(R.string.not_found_image)
                downloadCoverImage.setBackground(context!!.resources.getDrawable(R.drawable.background_download_not_found))
            }
        }
    }

    companion object {
        const val TAG = "ChooseDownloadDialog"
        /**
         * These type codes tell DownloadImp.download which resource was chosen: 1 for video, 2 for
         * sound, 3 for the cover image.
         */
        const val VIDEO = 0x01
        const val SOUND = 0x02
        const val IMAGE = 0x03

        /**
         * Stores the video in the arguments under "video", so onCreate reads it back, including
         * after the fragment is re-created.
         */
        fun newInstance(videoDownload: WeSingVideo): ChooseDownloadDialog {
            val chooseDownloadDialog = ChooseDownloadDialog()
            val args = Bundle()
            args.putSerializable("video", videoDownload)
            chooseDownloadDialog.arguments = args
            return chooseDownloadDialog
        }
    }

    /**
     * The host implements this to perform the download.
     */
    interface DownloadImp {
        fun download(type: Int, videoDownload: WeSingVideo)
    }
}
