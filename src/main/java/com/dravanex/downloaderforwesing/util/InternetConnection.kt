/*
 * Reports whether the device currently has a connected active network.
 */
package com.dravanex.downloaderforwesing.util

import android.content.Context
import android.net.ConnectivityManager

object InternetConnection {
    fun checkConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        // With no active network the answer is false.
        return network != null && network.isConnected
    }
}
