/*
 * Parcelable snapshot of a download's state: fail and complete flags, progress, downloaded-size
 * text and file path.
 */
package com.dravanex.downloaderforwesing.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ResultDownload(
    var fail: Boolean,
    var complete: Boolean,
    var progress: Int,
    var currentDownloadSize: String,
    var path: String
) : Parcelable
