/*
 * Suspends a coroutine until a service of type T connects, then returns the connection that holds
 * the instance.
 */
package com.lordario.common.service.extension

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.lordario.common.service.ServiceInstanceConnection

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

/**
 * T is reified so the Intent can target T's class. The returned connection is the one to pass to
 * unbindService later. A caller cancelled before the service connects has the binding undone, and
 * one whose bindService fails is cancelled.
 */
suspend inline fun <reified T : Service> Context.bindServiceSuspend(
    flags: Int = Context.BIND_AUTO_CREATE,
): ServiceInstanceConnection<T> =
    suspendCancellableCoroutine { coroutine ->
        if (!bindService(Intent(this, T::class.java),
            object : ServiceInstanceConnection<T>() {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // The super call runs first so that serviceInstance is already set when the
                    // caller resumes.
                    super.onServiceConnected(name, binder)
                    // A reconnect after the service's process restarted finds the caller resumed.
                    if (coroutine.isActive) coroutine.resume(this)
                }

            }.also { connection -> coroutine.invokeOnCancellation { unbindService(connection) } }, flags)
        ) coroutine.cancel()

    }
