package com.dravanex.downloaderforwesing.entity

import java.io.Serializable

data class History(
    var title: String,
    var description: String,
    var type: Int,
    var web_url: String,
    var song_url: String,
    var downloadTime: Long,
    var thumbnail: String,
    var path: String
) : Serializable {
    companion object {
        const val VIDEO = 1
        const val MUSIC = 2
        const val IMAGE = 3
    }

    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore id.
     */
    var id: Int = 0
}
