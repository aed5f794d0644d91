/*
 * Sets an activity's requested orientation: two methods pin it to landscape or portrait, and
 * unlockOrientation resets it to unspecified so the system picks the orientation again.
 */
package com.dravanex.downloaderforwesing.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo

object OrientationUtils {
    @SuppressLint("InlinedApi")
    fun lockOrientationLandscape(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    @SuppressLint("InlinedApi")
    fun lockOrientationPortrait(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun unlockOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
