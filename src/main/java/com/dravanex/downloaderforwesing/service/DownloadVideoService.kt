/*
 * Downloads one media file at a time for a bound client and reports progress through local
 * broadcasts. A client binds, gets the service from MyBinder and calls setLink, which keeps the
 * DownloadObject, picks the extension and calls downloadFile. downloadFile enqueues a streamed
 * Retrofit request and, on a successful response, starts a TaskDownload whose background thread
 * runs writeFile. writeFile copies the body to a plain file below API 26 or to a MediaStore item
 * from API 26, sending an "update_progress" intent per chunk and then a final complete or failure
 * intent. typeFile, downloadObject and taskDownload are shared fields, so a new setLink overwrites
 * the previous download's state.
 */
package com.dravanex.downloaderforwesing.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dravanex.downloaderforwesing.entity.DownloadObject
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.entity.ResultDownload
import com.dravanex.downloaderforwesing.util.SettingUtils
import com.dravanex.downloaderforwesing.util.StringUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadVideoService : Service() {

    companion object {
        const val TAG = "DownloadVideoService"
        const val TYPE_FILE_VIDEO = "mp4"
        const val TYPE_FILE_MUSIC = "m4a"
        const val TYPE_FILE_IMAGE = "jpg"
    }

    /**
     * Created in onCreate and returned by onBind, so it is null only before onCreate has run.
     */
    var myBinder: MyBinder? = null
    /**
     * Assigned just before execute, because writeFile dereferences it on every chunk to check for
     * cancellation.
     */
    var taskDownload: TaskDownload? = null
    /**
     * Empty until the first setLink runs. After that it holds the extension that writeFile uses
     * for the file name.
     */
    var typeFile: String = ""
    /**
     * Kept for writeFile, which uses its title as the MediaStore display name from API 26 on.
     */
    var downloadObject: DownloadObject?=null

    override fun onCreate() {
        super.onCreate()
        myBinder = MyBinder()
    }

    /**
     * Lets a client bound in the same process reach the service object directly and call setLink
     * or cancel on it.
     */
    inner class MyBinder : Binder() {
        fun getService(): DownloadVideoService {
            return this@DownloadVideoService
        }
    }

    /**
     * Cancels any running download task before handing off to the Context stopService.
     */
    override fun stopService(name: Intent?): Boolean {
        if (taskDownload != null && !taskDownload!!.isCancelled)
            taskDownload!!.cancel(true)
        return super.stopService(name)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return myBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Starting point of a download. TextUtils.isEmpty is true for both a null and an empty url,
     * and either case sends an immediate failure broadcast without any network call.
     */
    fun setLink(downloadObject: DownloadObject) {
        this.downloadObject=downloadObject
        if (!TextUtils.isEmpty(downloadObject.url)) {
            Log.d(TAG, "Download link : " + downloadObject.url)
            // A video gives mp4 and a sound gives m4a; any other value gives jpg. writeFile also
            // uses this extension to pick the MediaStore collection.
            typeFile = if (downloadObject.type == History.VIDEO) {
                TYPE_FILE_VIDEO
            } else if (downloadObject.type == History.MUSIC) {
                TYPE_FILE_MUSIC
            } else
                TYPE_FILE_IMAGE
            downloadFile(downloadObject.url!!)
        } else {
            sendProgressUpdate(ResultDownload(true, false, 0, "",""))
        }
    }

    /**
     * Only flags and interrupts the task. The write loop checks the flag before each read and then
     * returns false without sending a completion or failure broadcast.
     */
    fun cancel() {
        if (taskDownload != null && !taskDownload!!.isCancelled)
            taskDownload!!.cancel(true)
    }

    /**
     * Flattens a ResultDownload into an "update_progress" intent. LocalBroadcastManager delivers
     * it only to receivers registered in this process.
     */
    private fun sendProgressUpdate(resultDownload: ResultDownload) {
        val intent = Intent("update_progress")
        intent.putExtra("fail", resultDownload.fail)
        intent.putExtra("complete", resultDownload.complete)
        intent.putExtra("progress", resultDownload.progress)
        intent.putExtra("currentDownload", resultDownload.currentDownloadSize)
        intent.putExtra("path", resultDownload.path)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Retrofit delivers the callback on the main thread on Android, so the response body is handed
     * to TaskDownload to be written off that thread.
     */
    fun downloadFile(url: String) {
        Log.d(TAG, "startDownload")
        val parsedUrl: URL
        try {
            // A malformed URL ends here with a failure broadcast. The parsed host is needed below
            // to build the base URL.
            parsedUrl = URL(url)
        } catch (e: Exception) {
            Log.d(TAG, "Error url : " + e.toString())
            sendProgressUpdate(ResultDownload(true, false, 0, "",""))
            return
        }

        // The default client stays in use if the socket factory has no trust manager or fails with
        // one of the three caught exceptions, which are only logged.
        var client: OkHttpClient = OkHttpClient()
        try {
            val socketFactory = TLSSocketFactory()
            if (socketFactory.trustManager != null) {
                client = OkHttpClient.Builder()
                    .sslSocketFactory(
                        socketFactory,
                        socketFactory.trustManager
                    )
                    .build()
            }
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }


        // Retrofit requires a base URL, but the full link passed through @Url replaces it as the
        // request target, so only the host is taken from the link.
        val retrofit = Retrofit.Builder()
            .baseUrl("http://" + parsedUrl.host + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(ApiService::class.java)
        service.downloadFile(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    if (response.isSuccessful) {
                        Log.d(TAG, "Download file success ")
                        // The field is set before execute so that writeFile, already running on
                        // the task thread, never finds it null.
                        taskDownload = TaskDownload(response)
                        taskDownload!!.execute()
                    } else {
                        Log.d(TAG, "Download file not success ")
                        sendProgressUpdate(ResultDownload(true, false, 0, "",""))
                    }
                } catch (e: Exception) {
                    // Any exception while creating or starting the task becomes a single failure
                    // broadcast.
                    Log.d(TAG, "Erro : " + e.toString())
                    sendProgressUpdate(ResultDownload(true, false, 0, "",""))

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Network failures and canceled calls arrive here and are reported with the same
                // failure broadcast as an unsuccessful HTTP status.
                Log.e(TAG, "Download file error : " + t.toString())
                sendProgressUpdate(ResultDownload(true, false, 0, "",""))
            }
        })

    }

    /**
     * Runs on the TaskDownload thread. It opens a destination, copies the body in 4096-byte chunks
     * and returns true only when the stream ends without cancellation or an exception.
     */
    private fun writeFile(body: ResponseBody): Boolean {
        Log.d(TAG, "Start write file")
        var output: OutputStream? = null
        try {
            var currentDownload: Long = 0

            // Millisecond timestamp used as the base file name on both branches, giving names like
            // <millis>.mp4.
            val timeCurrent=System.currentTimeMillis()

            val buff = ByteArray(4096)
            val totalSize = body.contentLength()
            val inputStream = body.byteStream()
            var path: String=""


            // Below API 26 it writes a plain file in the configured folder, filling in the default
            // folder the first time none is set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (TextUtils.isEmpty(SettingUtils.getFolder())) {
                    SettingUtils.setFolder(StringUtils.defaultFolder())
                }

                val folder = File(SettingUtils.getFolder())

                if (!folder.exists()) {
                    folder.mkdirs()
                }

                val file =
                    File(folder.absolutePath + "/" + timeCurrent + "." + typeFile)
                if (!file.exists()) {
                    file.createNewFile()
                }
                path = file.absolutePath
                output = FileOutputStream(file)
            } else {
                var uri: Uri? = null
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, downloadObject!!.title)
                // The extension chooses the collection: mp4 goes to Video, m4a to Audio, and
                // anything else to Images. The relative path column exists from API 29 on.
                when (typeFile) {
                    TYPE_FILE_VIDEO -> {
                        // From Q the item is placed at the standard directory plus the timestamp
                        // name, for example Movies/<millis>.mp4.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + timeCurrent + "." + typeFile)
                        uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                    }
                    TYPE_FILE_MUSIC -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + timeCurrent + "." + typeFile)
                        uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)
                    }
                    else -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + timeCurrent + "." + typeFile)
                        uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    }
                }
                // On this branch path holds the content URI string rather than a file system path.
                path=uri.toString()
                output=contentResolver.openOutputStream(uri!!)

            }

            var progress = 0
            var downloadedSize = ""
            // Because the flag is checked before each read, no chunk is read or written after the
            // check sees the cancellation.
            while (true) {
                if (taskDownload!!.isCancelled) {
                    Log.d(TAG, "Cancel download")
                    return false
                }

                val length = inputStream.read(buff)
                if (length == -1) break

                output!!.write(buff, 0, length)
                currentDownload += length
                // The multiply happens before the Long division, so small fractions are not
                // floored to 0. Example: 1048576 of 4194304 bytes gives 100*1048576/4194304 = 25.
                // Without a content length (-1) the progress stays 0 and only the bytes are shown.
                if (totalSize > 0) progress = (100 * currentDownload / totalSize).toInt()
                // Holds the bytes received so far, followed by " / " and the total only when the
                // content length is known.
                downloadedSize = Formatter.formatShortFileSize(
                    this,
                    currentDownload
                ) + if (totalSize > 0) " / " + Formatter.formatShortFileSize(this, totalSize) else ""
                // One broadcast per chunk, with complete false and an empty path until the stream
                // ends.
                sendProgressUpdate(ResultDownload(false, false, progress, downloadedSize,""))

            }
            // Closed before the completion broadcast, so the media store item is complete when
            // receivers read it. Only the completion broadcast carries the path.
            output!!.close()
            sendProgressUpdate(ResultDownload(false, true, 100, downloadedSize,path))
        } catch (e: Exception) {
            // Any exception while opening, reading or writing ends the download with one failure
            // broadcast and a false result.
            Log.e(TAG, "Write file error : " + e.toString())
            sendProgressUpdate(ResultDownload(true, false, 0, "",""))
            return false
        } finally {
            // Cancel and failure close both streams here too; a second close does nothing.
            body.close()
            try { output?.close() } catch (e: IOException) { }
        }
        Log.d(TAG, "End write file")
        return true
    }

    /**
     * Holds the response for one download and runs writeFile on the AsyncTask thread. The Boolean
     * result is dropped, because the broadcasts already report the outcome.
     */
    @SuppressLint("StaticFieldLeak")
    inner class TaskDownload(var response: Response<ResponseBody>) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg voids: Void?): Void? {
            writeFile(response.body()!!)
            return null
        }

        /**
         * Runs on the main thread once a canceled doInBackground returns. It only logs, since the
         * streams are closed in writeFile's finally block.
         */
        override fun onCancelled() {
            super.onCancelled()
            Log.d(TAG, "Task cancel")
        }
    }
}
