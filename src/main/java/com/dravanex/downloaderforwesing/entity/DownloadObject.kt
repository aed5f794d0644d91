/*
 * Parcelable description of one item to download, with title, name, dimensions, an optional URL
 * and a numeric type.
 */
package com.dravanex.downloaderforwesing.entity

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class DownloadObject (
    var title: String,
    var name: String,
    var width: Int,
    var height: Int,
    var url: String ?= null,
    var type: Int
) : Parcelable {
    /**
     * Reads values in the primary constructor's parameter order; each string read is asserted with
     * !!, so a null in any string slot, url included, throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt()
    ) {
    }
}
