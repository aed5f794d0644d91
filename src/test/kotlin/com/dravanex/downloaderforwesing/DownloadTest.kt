/*
 * Robolectric tests of the download page. Each one types or shares a song link served by
 * WeSingSite, waits for the crawl, picks video, sound or cover in ChooseDownloadDialog, and checks
 * the results. Those results are the history rows, the MediaStore inserts, the stored bytes and
 * the toasts. Other tests cover a crawl that finishes while the activity is stopped, refused or
 * failing links, and StringUtils.isWeSingLink.
 */
package com.dravanex.downloaderforwesing

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import com.dravanex.downloaderforwesing.activity.MainActivity
import com.dravanex.downloaderforwesing.dialog.ChooseDownloadDialog
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.fragment.DownloadFragment
import com.dravanex.downloaderforwesing.util.StringUtils
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.WeSingSite

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Null while no choice dialog is shown; tests use this both to wait for the dialog and to
     * check that it is absent.
     */
    private fun chooseDialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG_CHOOSE_DIALOG) as ChooseDownloadDialog?

    private fun history(activity: MainActivity) = activity.page<DownloadFragment>().historyViewModel.getAllPaging()

    /** Types [link] into the field, taps Download and waits for the crawl's answer. */
    private fun crawl(activity: MainActivity, link: String) {
        val page = activity.page<DownloadFragment>()
        page.urlEditText.setText(link)
        page.downloadButton.performClick()
        // The progress dialog closes when the crawl ends, whether it succeeded or failed, so this
        // waits for either outcome.
        idleUntil { !page.progressDialog.isShowing }
    }

    /**
     * Reads the reference bytes from the same data folder the site serves from, so stored media
     * can be compared byte for byte.
     */
    private fun media(name: String) = File(System.getProperty("wesing.site.data"), "media/$name").readBytes()

    @Test
    fun videoSoundAndCoverBecomeHistoryRowsWithTheServedBytes() {
        val activity = launchPages()
        val choices = listOf<(ChooseDownloadDialog) -> Button>({ it.downloadVideo }, { it.downloadSound }, { it.downloadCoverImage })
        // Each pass crawls afresh and makes one choice, then waits for one more row. For example,
        // the second choice (done = 1) waits for 2 rows.
        choices.forEachIndexed { done, choice ->
            crawl(activity, "Listen: " + WeSingSite.songLink("1001") + " on WeSing")
            choice(chooseDialog(activity)!!).performClick()
            history(activity).await { it.size == done + 1 }
        }
        val rows = history(activity).value!!.map { it!! }
        val items = File(activity.filesDir, "media").canonicalPath
        // /proc/self/fd lists this process's open descriptors. Resolving each one gives the file
        // behind it, and any file under the media folder means a written stream was not closed.
        // runCatching skips descriptors that close between listing and resolving.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }
        assertEquals("written media left open", emptyList<String>(), open.filter { it.startsWith(items) })
        // Rows come back newest first, so the order video, sound, cover reverses to image, music,
        // video.
        assertEquals(listOf(History.IMAGE, History.MUSIC, History.VIDEO), rows.map { it.type })
        assertEquals(listOf("Moonlight Duet"), rows.map { it.title }.distinct())
        assertEquals(WeSingSite.songLink("1001"), rows[0].web_url)
        assertEquals(listOf("images", "audio", "video"), rows.map { it.path.split('/')[4] })
        // Insert statements keep download order, so the file extensions read video, sound, cover.
        assertEquals(listOf("mp4", "m4a", "jpg"), shadowOf(activity.contentResolver).insertStatements
            .map { it.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).substringAfterLast('.') })
        // The file list follows the newest-first row order.
        rows.zip(listOf("1001-cover.jpg", "1001.m4a", "1001.mp4")).forEach { (row, file) ->
            assertArrayEquals(media(file), activity.contentResolver.openInputStream(Uri.parse(row.path))!!.use { it.readBytes() })
        }
        assertEquals(activity.getString(R.string.download_successful), latestToast())
    }

    @Test
    fun aLinkSharedIntoTheAppOpensTheChoiceOnce() {
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "check this " + WeSingSite.songLink("1001") + " out")
        // The link is embedded in other text, as a share from another app would send it.
        val activity = launchPages(shared)
        idleUntil { chooseDialog(activity) != null }
        assertEquals("Moonlight Duet", chooseDialog(activity)!!.videoDownload!!.detail.song_name)
        assertEquals(WeSingSite.songLink("1001"), chooseDialog(activity)!!.videoDownload!!.url)
        // The extra is emptied once it has been read, which keeps the same shared link from
        // opening the choice a second time.
        assertEquals("", activity.intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aLinkCrawledWhileTheAppIsAwayIsOfferedOnReturn() {
        val activity = launchPages()
        val page = activity.page<DownloadFragment>()
        page.urlEditText.setText(WeSingSite.songLink("1001"))
        page.downloadButton.performClick()
        // The activity is paused and stopped while the crawl is still running.
        launched.pause().stop()
        idleUntil { !page.progressDialog.isShowing }
        // A crawl that finishes while the activity is stopped shows nothing.
        assertNull(chooseDialog(activity))
        // The choice appears only after restart and resume.
        launched.restart().resume()
        idleUntil { chooseDialog(activity) != null }
        assertEquals("Moonlight Duet", chooseDialog(activity)!!.videoDownload!!.detail.song_name)
    }

    @Test
    fun badInputsAndMissingMediaAreReported() {
        val activity = launchPages()
        // An empty field is answered with please_enter_link.
        crawl(activity, "")
        assertEquals(activity.getString(R.string.please_enter_link), latestToast())
        // A link to another host is refused with error_link before any crawl happens.
        crawl(activity, "https://example.com/play?s=1001")
        assertEquals(activity.getString(R.string.error_link), latestToast())
        // This crawl fails with crawl_fail and opens no dialog.
        crawl(activity, WeSingSite.songLink("4040"))
        assertEquals(activity.getString(R.string.crawl_fail), latestToast())
        assertNull(chooseDialog(activity))

        crawl(activity, WeSingSite.songLink("1002"))
        // This song has no video, so the video button reads not_found_video and tapping it only
        // toasts.
        val noVideo = chooseDialog(activity)!!
        assertEquals(activity.getString(R.string.not_found_video), noVideo.downloadVideo.text)
        assertEquals(activity.getString(R.string.download_sound), noVideo.downloadSound.text)
        noVideo.downloadVideo.performClick()
        assertEquals(activity.getString(R.string.not_found_video_toast), latestToast())
        noVideo.closeButton.performClick()
        idleUntil { chooseDialog(activity) == null }

        crawl(activity, WeSingSite.songLink("1003"))
        chooseDialog(activity)!!.downloadVideo.performClick()
        // The choice is offered, but the download fails, so the test waits for download_fail.
        idleUntil { latestToast() == activity.getString(R.string.download_fail) }
        // await with an always-true condition takes the first list, which must be empty.
        assertEquals(0, history(activity).await { true }.size)
    }

    @Test
    fun weSingLinksAreCutAtTheFirstSpaceAndOtherHostsRefused() {
        // The scheme is normalised to https and the text from the first space after the link is
        // dropped. A bare host gains the https prefix, and any other host gives "".
        assertEquals("https://wesingapp.com/play?s=7", StringUtils.isWeSingLink("see http://wesingapp.com/play?s=7 now"))
        assertEquals("https://wesingapp.com/play?s=7", StringUtils.isWeSingLink("wesingapp.com/play?s=7"))
        assertEquals("", StringUtils.isWeSingLink("https://example.com/play?s=7"))
    }
}
