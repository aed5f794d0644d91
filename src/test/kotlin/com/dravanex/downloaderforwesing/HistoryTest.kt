/*
 * Robolectric tests of the history page. Each test inserts a video row and a newer picture row,
 * backed by URIs that the media content resolver hands out. It then drives the rows by tapping
 * them, by picking pop-up menu items and by answering the delete dialog. Started intents, the
 * clipboard, toasts and the remaining rows and media are checked afterwards.
 */
package com.dravanex.downloaderforwesing

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.dravanex.downloaderforwesing.activity.ImageEditorActivity
import com.dravanex.downloaderforwesing.activity.MainActivity
import com.dravanex.downloaderforwesing.activity.PlayVideoActivity
import com.dravanex.downloaderforwesing.adapter.HistoryAdapter
import com.dravanex.downloaderforwesing.entity.History
import com.dravanex.downloaderforwesing.fragment.HistoryFragment
import com.dravanex.downloaderforwesing.util.ClipUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private lateinit var activity: MainActivity
    private lateinit var page: HistoryFragment

    /** MainActivity with a video row and, newer, a picture row, inserted as a download inserts them. */
    private fun launchWithRows(videoUrl: String = "https://wesingapp.com/play?s=1") {
        activity = launchPages()
        page = activity.page<HistoryFragment>()
        val media = activity.contentResolver
        page.historyViewModel.insert(History("Song", "d", History.VIDEO, videoUrl, "", 1, "a",
            media.insert(Uri.parse("content://media/external/video/media"), null).toString()))
        page.historyViewModel.insert(History("Cover", "d", History.IMAGE, "https://wesingapp.com/play?s=2", "", 2, "a",
            media.insert(Uri.parse("content://media/external/images/media"), null).toString()))
        // Waits for both rows to be in the adapter and laid out, because row() only finds view
        // holders that are attached.
        idleUntil { page.adapter.itemCount == 2 && page.historyRecyclerView.childCount == 2 }
    }

    /**
     * The cast fails if the position has no laid-out row.
     */
    private fun row(position: Int) =
        page.historyRecyclerView.findViewHolderForAdapterPosition(position) as HistoryAdapter.HistoryViewHolder

    /**
     * The History behind the row at that position, read from the adapter's current page.
     */
    private fun rowItem(position: Int) = page.adapter.currentList!![position]!!

    /** Opens the row's pop-up menu and picks [item]. */
    private fun menu(position: Int, item: Int) {
        // The menu tap opens a PopupMenu, and its click listener is then called directly with the
        // chosen item.
        row(position).menu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        // Runs any work the menu item posted before the assertions.
        idleUntil { true }
    }

    @Test
    fun rowsAreListedNewestFirstAndOpenTheirPlayerOrPicture() {
        launchWithRows()
        // Cover was inserted later, so it is listed first.
        assertEquals(listOf("Cover", "Song"), (0..1).map { row(it).title.text.toString() })

        // A picture row opens ImageEditorActivity with its whole History as an extra.
        row(0).itemView.performClick()
        val picture = shadowOf(activity).nextStartedActivity
        assertEquals(ImageEditorActivity::class.java.name, picture.component!!.className)
        assertEquals(rowItem(0), picture.getSerializableExtra("history"))

        // A video row opens PlayVideoActivity with only its path.
        row(1).itemView.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, player.component!!.className)
        assertEquals(rowItem(1).path, player.getStringExtra("path"))
    }

    @Test
    fun shareSendsTheFileAndCopyLinkNeedsALink() {
        launchWithRows(videoUrl = "")
        menu(0, R.id.share)
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("image/*", shared.type)
        assertEquals(Uri.parse(rowItem(0).path), shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Copy link puts the row's web link on the clipboard and toasts.
        menu(0, R.id.copy_link)
        assertEquals("https://wesingapp.com/play?s=2", ClipUtil.getClip(activity))
        assertEquals(activity.getString(R.string.copied_to_clipboard), latestToast())

        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
        // The clipboard was cleared first, so an empty read shows that nothing was copied for the
        // row without a link.
        menu(1, R.id.copy_link)
        assertEquals("", ClipUtil.getClip(activity))
        assertEquals(activity.getString(R.string.not_found_link), latestToast())
    }

    @Test
    fun deleteAsksFirstAndYesRemovesRowAndMedia() {
        launchWithRows()
        val picture = Uri.parse(rowItem(0).path)

        // Delete asks first; this delete_photo question is for a picture row.
        row(0).delete.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.delete_photo), ask.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // No keeps both rows.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { true }
        assertEquals(2, page.adapter.itemCount)

        row(0).delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Yes removes the row; the media is deleted too, so opening its URI fails.
        idleUntil { page.adapter.itemCount == 1 }
        assertEquals("Song", rowItem(0).title)
        assertTrue(runCatching { activity.contentResolver.openInputStream(picture) }.isFailure)
    }
}
