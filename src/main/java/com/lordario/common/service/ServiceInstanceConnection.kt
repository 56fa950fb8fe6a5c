/*
 * Service connection that keeps the bound service object while connected and clears it on
 * disconnect, so callers read serviceInstance as a nullable current reference.
 */
package com.lordario.common.service

import android.app.Service
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

open class ServiceInstanceConnection<T : Service> : ServiceConnection {

    var serviceInstance: T? = null

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // Any other binder type leaves serviceInstance as it was, null before the first connect.
        if (binder is ServiceInstanceBinder) {
            @Suppress("UNCHECKED_CAST")
            serviceInstance = binder.serviceInstance as T
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        serviceInstance = null
    }

}
