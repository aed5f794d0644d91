/*
 * Shows the user's download history as a paged list and handles the actions each row sends back
 * through the HistoryAdapter.HistoryEvent callbacks. initViews, called from onCreateView, wires
 * the adapter and gets the activity-scoped HistoryViewModel. It observes the paged list, so every
 * emission goes to the adapter. Row taps open the player or the image editor, and the popup menu
 * opens, copies or shares links. Deletion asks for confirmation, then removes the media through
 * the ContentResolver and the record through the view model. A banner ad is loaded only while ads
 * are not removed in the settings.
 */
package com.dravanex.downloaderforwesing.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.activity.ImageEditorActivity
import com.dravanex.downloaderforwesing.activity.PlayVideoActivity
import com.dravanex.downloaderforwesing.adapter.HistoryAdapter
import com.dravanex.downloaderforwesing.dialog.InfoDialog
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.util.ClipUtil
import com.dravanex.downloaderforwesing.util.SettingUtils
import com.dravanex.downloaderforwesing.viewmodel.HistoryViewModel

import java.io.File

/**
 * Implementing HistoryEvent lets the adapter route every row tap, menu, delete and info request
 * back into the override methods below.
 */
class HistoryFragment : Fragment(), HistoryAdapter.HistoryEvent {

    lateinit var adView: AdView
    lateinit var adapter: HistoryAdapter
    lateinit var historyArr: ArrayList<History>
    lateinit var historyRecyclerView: RecyclerView
    lateinit var emptyLayout: LinearLayout
    /**
     * This comes from the activity's ViewModel store, so the instance is shared with anything else
     * scoped to the same activity and survives recreation of this fragment.
     */
    lateinit var historyViewModel: HistoryViewModel

    companion object {
        const val TAG = "HistoryFragment"

        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_history, container, false)
        initViews(v)
        return v
    }

    fun initViews(v: View) {
        emptyLayout = v.findViewById(R.id.empty_layout)
        historyRecyclerView = v.findViewById(R.id.history)
        adView = v.findViewById(R.id.adView)

        // historyArr is only written by updateHistory, while the adapter's rows come from
        // submitList in the observer below.
        historyArr = ArrayList()
        // context!! throws if the fragment is detached; initViews is reached from onCreateView,
        // when a context is present.
        adapter = HistoryAdapter(context!!, this)
        historyRecyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        historyRecyclerView.layoutManager = layoutManager

        historyViewModel = ViewModelProviders.of(activity!!).get(HistoryViewModel::class.java)
        // The fragment view is the lifecycle owner here, so this observer goes with the view and
        // a recreated view does not add a second one.
        historyViewModel.getAllPaging().observe(viewLifecycleOwner, Observer {
            Log.d(TAG, "Size : ${it.size}")
            // Each emission replaces the adapter's whole list, and updateLayout then logs the new
            // size.
            adapter.submitList(it)
            updateLayout()
        })

        // Ads are requested only when the remove-ads setting is off; otherwise GONE hides the
        // banner so it takes no room in the layout.
        if (!SettingUtils.isRemoveAds()) {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            // Every callback in this listener only logs, including the error code on failure; none
            // of them changes the layout.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.d(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d(TAG, "onAdFailedToLoad : $errorCode")
                }

                override fun onAdOpened() {
                    Log.d(TAG, "onAdOpened")
                }

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    Log.d(TAG, "onAdClosed")
                }
            }
        } else {
            adView.visibility = View.GONE
        }
    }

    fun updateLayout() {
        // currentList!! throws if no list has been submitted yet, so this is safe to call only
        // after the first observer emission.
        Log.d(TAG, "Size history : ${adapter.currentList!!.size}")
    }

    override fun historyClick(history: History) {
        // Videos and sounds are played back, images are opened in the image editor
        if (history.type == History.VIDEO || history.type == History.MUSIC) {
            // The player gets only the stored path string, under the key "path".
            val playIntent = Intent(activity!!, PlayVideoActivity::class.java)
            playIntent.putExtra("path", history.path)
            startActivity(playIntent)
        } else if (history.type == History.IMAGE) {
            // The whole record travels as a Serializable extra.
            val updateIntent = Intent(activity!!, ImageEditorActivity::class.java)
            updateIntent.putExtra("history", history)
            startActivity(updateIntent)
        }
    }

    override fun historyMenu(v: View, history: History) {
        val menu = PopupMenu(context!!, v)
        menu.menuInflater.inflate(R.menu.pop_up_history, menu.menu)
        // The lambda returns true for every item, including ids not matched below, so each click
        // is reported as handled.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.open_link -> {
                    // TextUtils.isEmpty treats null and "" alike, so a record with no web URL
                    // shows a toast instead of starting ACTION_VIEW.
                    if (!TextUtils.isEmpty(history.web_url)) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(history.web_url)
                        startActivity(intent)
                    } else {
                        Toast.makeText(context, R.string.not_found, Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.copy_link -> {
                    if (!TextUtils.isEmpty(history.web_url)) {
                        ClipUtil.setClipboard(context!!, history.web_url)
                        Toast.makeText(
                                context!!,
                                R.string.copied_to_clipboard,
                                Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(context, R.string.not_found_link, Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.open_song_info -> {
                    // With no song URL this item does nothing and shows no message.
                    if (!TextUtils.isEmpty(history.song_url)) {
                        val songIntent = Intent()
                        songIntent.action = Intent.ACTION_VIEW
                        songIntent.data = Uri.parse(history.song_url)
                        startActivity(songIntent)
                    }
                }
                R.id.share -> {
                    val shareInfoIntent = Intent(Intent.ACTION_SEND)
                    // The stored path is parsed as a Uri, the same way the delete handler parses
                    // it.
                    shareInfoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(history.path))
                    // Any other type leaves the MIME type unset.
                    when {
                        history.type == History.IMAGE -> shareInfoIntent.type = "image/*"
                        history.type == History.VIDEO -> shareInfoIntent.type = "video/*"
                        history.type == History.MUSIC -> shareInfoIntent.type = "audio/*"
                    }
                    startActivity(shareInfoIntent)
                }
            }
            true
        }
        menu.show()
    }

    override fun historyDelete(history: History) {
        val builder = AlertDialog.Builder(context!!)
        // Every type other than video or sound, including unknown ones, gets the photo message.
        when {
            history.type == History.VIDEO -> builder.setMessage(R.string.delete_video)
            history.type == History.MUSIC -> builder.setMessage(R.string.delete_sound)
            else -> builder.setMessage(R.string.delete_photo)
        }
        builder.setNegativeButton(R.string.no) { di, _ -> di.dismiss() }
        // The media is deleted first; a SecurityException is only logged, and the record is still
        // removed, so the row goes away even if the file stays.
        builder.setPositiveButton(R.string.yes) { _, _ ->
            try {
                val context = this@HistoryFragment.requireContext()
                val mediaUri = Uri.parse(history.path)
                // With a null selection and null arguments, the delete applies to whatever the
                // parsed Uri names.
                context.contentResolver.delete(mediaUri, null, null)
            } catch (securityException: SecurityException) {
                Log.e(TAG, securityException.toString())
            }
            historyViewModel.delete(history)
            updateLayout()
        }
        builder.show()
    }

    override fun historyInfo(history: History) {
        val dialog = InfoDialog(context!!, history)
        dialog.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    fun updateHistory(arr: ArrayList<History>) {
        // The old contents are cleared before adding, so the list holds exactly arr, and then
        // every row is rebound.
        historyArr.clear()
        historyArr.addAll(arr)
        adapter.notifyDataSetChanged()
    }

    fun fileExists(filePath: String): Boolean {
        // This checks a plain filesystem path through java.io.File.
        return File(filePath).exists()
    }
}
