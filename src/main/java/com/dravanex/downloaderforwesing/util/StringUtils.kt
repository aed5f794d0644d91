/*
 * Cuts a wesingapp.com link out of shared text and builds the path of the default download folder.
 */
package com.dravanex.downloaderforwesing.util

import android.os.Environment

import java.io.File

object StringUtils {

    fun isWeSingLink(url:String):String{
        var check = ""
        if (url.contains("wesingapp.com")){
            check = "https://"+url.substring(url.indexOf("wesingapp.com"))
        }
        if (check.contains(" ")) {
            check = check.substring(0,check.indexOf(" "))
        }

        return check
    }

    fun defaultFolder(): String {
        return File(Environment.getExternalStorageDirectory(), "DownloaderWeSing").absolutePath
    }
}
