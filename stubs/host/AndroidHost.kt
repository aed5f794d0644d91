/*
 * Stand-in for the parts of an Android device that Robolectric, the host here, leaves out: the media store's
 * provider (content://media/...), which keeps each inserted item as a file, and the binding of the app's
 * DownloadVideoService, whose real binder the host hands to bindService as Android does. Robolectric creates
 * DeviceApplication (robolectric.properties) for each test or run, which is a new process on a new device.
 */
package host

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.lifecycle.ViewModelProvider
import com.dravanex.downloaderforwesing.database.WeSingDatabase
import com.dravanex.downloaderforwesing.service.DownloadVideoService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class DeviceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A new process: the singletons of the app and its libraries start empty.
        ReflectionHelpers.setStaticField(WeSingDatabase::class.java, "instance", null)
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val service = Robolectric.buildService(DownloadVideoService::class.java).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, DownloadVideoService::class.java), service.onBind(null))
        // Android tells a connection of a lost service, never of its own unbinding.
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false)
    }
}

class MediaStoreProvider : ContentProvider() {
    private val items: File get() = File(context!!.filesDir, "media").apply { mkdirs() }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (items.list()!!.mapNotNull { it.toLongOrNull() }.maxOrNull() ?: 0) + 1
        File(items, "$id").createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = if (file(uri).delete()) 1 else 0

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun file(uri: Uri) = File(items, uri.lastPathSegment!!)
}
