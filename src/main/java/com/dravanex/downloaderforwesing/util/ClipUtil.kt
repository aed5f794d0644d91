/*
 * Reads and writes the system clipboard as plain text.
 */
package com.dravanex.downloaderforwesing.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipUtil {
    /**
     * The text of the clipboard's first item, or "" when the clipboard holds nothing.
     */
    fun getClip(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip == null || clip.itemCount == 0) return ""
        // coerceToText also turns a URI or intent item into text, so callers always receive a
        // String.
        return clip.getItemAt(0).coerceToText(context).toString()
    }

    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
