/*
 * Finds this device's address on the local network.
 */
package com.lordario.life.life_beer.util

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /**
     * The first IPv4 address of an interface that is up and not the loopback, or null when the
     * device has none.
     */
    fun getLocalIpv4(context: Context): String? =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
}
