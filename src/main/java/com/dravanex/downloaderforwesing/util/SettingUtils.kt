/*
 * Keeps first-run flags, the download folder and ad-removal state in one private preferences file
 * named "setting". init must run before any other call, because preferences and editor are
 * lateinit and throw until it assigns them. Every setter reuses the one shared editor and commits
 * synchronously, so each write is on disk before the setter returns. Ads can be removed in two
 * ways: a stored epoch-millisecond deadline hides them until it passes, and a boolean flag hides
 * them for good.
 */
package com.dravanex.downloaderforwesing.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object SettingUtils {
    const val FIRST_RUN = "first"
    const val FIRST_HOME = "home"
    const val FIRST_DOWNLOAD = "download"
    const val FOLDER = "folder"
    const val REMOVE_ADS = "remove_ads"
    const val REMOVE_ADS_TIME = "time"

    lateinit var preferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    fun init(context: Context){
        preferences = context.getSharedPreferences("setting",Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    fun firstRun(): Boolean {
        return preferences.getBoolean(FIRST_RUN, true)
    }

    fun setFirstRun() {
        editor.run {
            putBoolean(FIRST_RUN, false)
            // The first run also stores the default folder, so getFolder has a path from then on.
            putString(FOLDER, StringUtils.defaultFolder())
        }.commit()
    }

    fun firstHome(): Boolean {
        return preferences.getBoolean(FIRST_HOME, true)
    }

    fun setFirstHome() {
        editor.run {
            putBoolean(FIRST_HOME, false)
        }.commit()
    }

    fun firstDownload(): Boolean {
        return preferences.getBoolean(FIRST_DOWNLOAD, true)
    }

    fun setFirstDownload() {
        editor.run {
            putBoolean(FIRST_DOWNLOAD, false)
        }.commit()
    }

    fun setRemoveAdsTime(time: Long) {
        editor.run {
            putLong(REMOVE_ADS_TIME, time)
        }.commit()
    }

    fun getRemoveAdsTime(): Long {
        return preferences.getLong(REMOVE_ADS_TIME,0)
    }

    fun removeAds() {
        editor.putBoolean(REMOVE_ADS,true).commit()
    }

    fun isRemoveAdsCompletely(): Boolean {
        return preferences.getBoolean(REMOVE_ADS,false)
    }

    fun isRemoveAds(): Boolean {
        // Example: a deadline 600000 ms after now returns true until it passes, and the stored
        // default of 0 never does.
        if (System.currentTimeMillis() < getRemoveAdsTime()) {
            Log.d(TAG, "Remove ads in 10 minutes")
            return true
        } else if (isRemoveAdsCompletely()) {
            Log.d(TAG, "Remove ads completely")
            return true
        }
        return false
    }

    fun setFolder(path: String) {
        editor.putString(FOLDER,path).commit()
    }

    fun getFolder(): String {
        // A missing key returns the given default instead of null.
        return "${preferences.getString(FOLDER, "")}"
    }

    const val TAG = "SettingUtils"
}
