/*
 * Room entity storing one downloaded item, with its web and song URLs, thumbnail, local path and
 * download timestamp.
 */
package com.dravanex.downloaderforwesing.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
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
    /**
     * The type field is meant to hold one of these constants.
     */
    companion object {
        const val VIDEO = 1
        const val MUSIC = 2
        const val IMAGE = 3
    }

    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
