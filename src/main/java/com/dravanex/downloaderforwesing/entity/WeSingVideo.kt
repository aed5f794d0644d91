/*
 * Gson model pairing a URL with the nested record parsed from the "detail" key; Detail is also
 * Serializable, so the whole object serializes.
 */
package com.dravanex.downloaderforwesing.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WeSingVideo (
    var url : String ?= null,
    @SerializedName("detail")
    var detail : Detail
)
    : Serializable
