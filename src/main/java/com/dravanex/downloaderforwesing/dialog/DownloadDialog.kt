/*
 * Shows a progress dialog for one DownloadObject and drives DownloadVideoService in two ways.
 * onCreate reads the object from the arguments, binds to the service so it can pass the object
 * over, and registers a local broadcast receiver. initViews then starts the service with the
 * object's url and type as extras. Each update_progress broadcast either moves the arc and label,
 * or dismisses the dialog and calls the DownloadImpl listener on completion or failure, while
 * onDestroy undoes the bind and the registration.
 */
package com.dravanex.downloaderforwesing.dialog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.button.MaterialButton
import com.dravanex.downloaderforwesing.R
import com.dravanex.downloaderforwesing.entity.DownloadObject
import com.dravanex.downloaderforwesing.service.DownloadVideoService

class DownloadDialog : DialogFragment() {
    lateinit var currentDownloadTextView: TextView
    lateinit var progressBar: ArcProgress
    lateinit var titleTextView: TextView
    lateinit var cancelButton: MaterialButton
    var mService: DownloadVideoService? = null
    var isBound:Boolean = false
    lateinit var broadcastReceiver: BroadcastReceiver
    lateinit var downloadObject:DownloadObject
    /**
     * Must be set through setDownImpl before a complete or fail broadcast arrives, because
     * onReceive reads it without checking.
     */
    lateinit var downloadImpl: DownloadImpl
    var serviceConnection:ServiceConnection? = null

    interface DownloadImpl{
        fun downloadFinish(path: String)
        fun downloadError()
    }

    fun setDownImpl(impl: DownloadImpl){
        this.downloadImpl = impl
    }

    companion object {
        const val TAG = "DownloadDialog"
        const val BROADCAST_UPDATE_PROGRESS = "update_progress"
        /**
         * Stores the object under the "WeSing" key, which onCreate reads back from the arguments.
         */
        fun newInstance(downloadObject: DownloadObject):DownloadDialog{
            val dialog = DownloadDialog()
            val args = Bundle()
            args.putParcelable("WeSing", downloadObject)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments!=null){
            downloadObject = arguments!!.getParcelable("WeSing")!!
        }
        serviceConnection = object:ServiceConnection{
            override fun onServiceDisconnected(name: ComponentName?) {
                isBound = false
                Toast.makeText(context,R.string.download_fail,Toast.LENGTH_SHORT).show()
                dismissAllowingStateLoss()
            }
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // bindService returns before the connection exists, so the object is passed to the
                // service only here, once the MyBinder is available.
                mService = (binder as DownloadVideoService.MyBinder).getService()
                isBound = true
                if(isBound && mService!=null){
                    mService!!.setLink(downloadObject)
                }
            }

        }
        val objIntent = Intent(context, DownloadVideoService::class.java)
        // With BIND_AUTO_CREATE the bind creates the service if needed, so binding and the
        // startService call in initViews can reach the service in either order.
        context?.bindService(objIntent, serviceConnection!!, Context.BIND_AUTO_CREATE)
        // Progress, completion and failure are reported by the service through local broadcasts
        broadcastReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                when(intent?.action){
                    BROADCAST_UPDATE_PROGRESS->{
                        // complete is tested before fail, so a broadcast carrying both counts as
                        // success. The dialog is dismissed before the listener runs, and the path
                        // extra must be present.
                        if(intent.getBooleanExtra("complete",false)){
                            dismissAllowingStateLoss()
                            downloadImpl.downloadFinish(intent.getStringExtra("path")!!)
                        }else if(intent.getBooleanExtra("fail",false)){
                            dismissAllowingStateLoss()
                            downloadImpl.downloadError()
                        }else{
                            // Updates without a progress extra reset the arc to 0.
                            progressBar.progress = intent.getIntExtra("progress",0)
                            currentDownloadTextView.text = intent.getStringExtra("currentDownload")
                        }
                    }
                }
            }

        }
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadcastReceiver, IntentFilter(
            BROADCAST_UPDATE_PROGRESS))
    }

    override fun onStart() {
        super.onStart()
        // Each start makes the window full width and as tall as its content. Turning off
        // cancelability leaves the cancel button and the final broadcasts as the only ways to
        // close it.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_download, container, false)
        initViews(view)
        return view
    }

    fun initViews(view:View) {
        currentDownloadTextView = view.findViewById(R.id.currentDownload)
        progressBar = view.findViewById(R.id.progress)
        titleTextView = view.findViewById(R.id.title)
        cancelButton = view.findViewById(R.id.cancel)
        cancelButton.setOnClickListener {
            // The service is told to cancel only if a connection has already arrived. The dialog
            // is dismissed either way.
            if(mService != null)
                mService!!.cancel()
            dismiss()
        }
        titleTextView.text = downloadObject.title
        val context = context!!
        val intent = Intent(context, DownloadVideoService::class.java)
        intent.putExtra("link", downloadObject.url)
        intent.putExtra("type",downloadObject.type)
        // Runs on every view creation and sends the service the link and type as extras,
        // separately from the object passed over the binder.
        context.startService(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate always binds the connection, so it is released here even when it never
        // connected or was lost.
        if(serviceConnection!=null)
            context?.unbindService(serviceConnection!!)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
    }
}
