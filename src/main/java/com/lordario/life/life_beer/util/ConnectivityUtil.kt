/*
 * Follows the device's default network and logs when it becomes available or is lost.
 */
package com.lordario.life.life_beer.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

/**
 * Holds no state: each call to registerNetworkCallback registers one more callback, and this
 * object never unregisters any of them.
 */
object ConnectivityUtil {
    private const val TAG = "ConnectivityUtil"

    fun registerNetworkCallback(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Tracks only the system's default network, not every connected one, so a second network
        // that comes up alongside it is not logged.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "onAvailable: $network")
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "onLost: $network")
            }
        })
    }
}
