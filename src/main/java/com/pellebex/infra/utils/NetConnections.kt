package com.pellebex.infra.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a network connection, before a request is sent.
 */
object NetConnections {

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
