/*
 * Base for a Binder that hands its Service object directly to whoever binds.
 */
package com.lordario.common.service

import android.app.Service
import android.os.Binder

abstract class ServiceInstanceBinder : Binder() {
    abstract val serviceInstance: Service
}
