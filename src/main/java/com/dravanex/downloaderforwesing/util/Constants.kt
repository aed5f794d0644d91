/*
 * Holds one shared duration: 1000 * 60 * 10 milliseconds, ten minutes.
 */
package com.dravanex.downloaderforwesing.util

object Constants {
    const val TIME_REMOVE_ADS = 1000 * 60 * 10
}
