/*
 * Gson model of a song's detail record, with each field bound to its JSON key; every field is
 * nullable and defaults to null, so a key absent from the JSON stays null.
 */
package com.dravanex.downloaderforwesing.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Detail (
    @SerializedName("avatar")
    var avatar : String ?= null,
    @SerializedName("content")
    var content : String ?= null,
    @SerializedName("cover")
    var cover : String ?= null,
    @SerializedName("playurl")
    var playurl : String ?= null,
    @SerializedName("playurl_video")
    var playurl_video : String ?= null,
    @SerializedName("song_name")
    var song_name : String ?= null
): Serializable
