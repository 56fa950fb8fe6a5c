/*
 * Plays the part of Android's service manager that Robolectric leaves to its caller, for the start
 * and the tests: it creates the app's services when the app starts or binds them, delivers each
 * start command, hands the service to bindService through a binder, destroys a service once it
 * is stopped or has stopped itself, and lists the running ones to ActivityManager. Likewise for
 * activities: it opens each screen the app starts, and once a screen finishes it closes it and
 * hands its result to the activity that asked for it.
 */
package com.lordario.life.life_beer.console

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.lordario.common.service.ServiceInstanceBinder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /**
     * Call once the Application is created: every service in the manifest becomes bindable.
     */
    fun install(app: Application) {
        // Services left from an earlier run are stopped as Android would stop them.
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        screens.clear()
        val serviceInfos = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services
        serviceInfos.orEmpty().forEach { serviceInfo ->
            @Suppress("UNCHECKED_CAST")
            val serviceClass = Class.forName(serviceInfo.name) as Class<out Service>
            val intent = Intent(app, serviceClass)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component,
                object : ServiceInstanceBinder() {
                    override val serviceInstance: Service
                        get() = service(serviceClass).let {
                            (it.onBind(intent) as? ServiceInstanceBinder)?.serviceInstance ?: it
                        }
                })
        }
    }

    /** Registered before onCreate, as a bind that Robolectric delivers while creating must find the same service. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(serviceClass: Class<T>): T = (services[serviceClass]
        ?: Robolectric.buildService(serviceClass).also { services[serviceClass] = it }.create()).get() as T

    fun <T : Service> running(serviceClass: Class<T>): T? = services[serviceClass]?.get()?.let { serviceClass.cast(it) }

    private var answeredPermissionRequest: Any? = null

    /**
     * The user answers the permission dialog that the activity has open, granting or denying
     * everything it asks for; the answer comes back the way Android delivers it. Returns the
     * permissions answered, or null when no request is open.
     */
    fun answerPermissionRequest(activity: Activity, grant: Boolean): List<String>? {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answeredPermissionRequest) return null
        answeredPermissionRequest = request
        val permissions = request.requestedPermissions
        if (grant) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, request.requestCode, data)
        return permissions.toList()
    }

    /**
     * Delivers the start requests made since the last call, then destroys the services that were
     * stopped or stopped themselves; runs the main looper's due tasks first and after.
     */
    fun pump(app: Application) {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val serviceClass = Class.forName(intent.component!!.className) as Class<out Service>
            service(serviceClass)
            services.getValue(serviceClass).withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setServices(services.keys.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private class Screen(val controller: ActivityController<out Activity>, val caller: Activity, val requestCode: Int)

    private val screens = mutableListOf<Screen>()

    /**
     * Opens the app's screens that the caller (or an open screen) started since the last call, and
     * closes the finished ones, delivering their result; returns the screen on top, or null.
     * Started activities of other apps (system settings) are dropped.
     */
    fun topScreen(caller: Activity): Activity? {
        screens.removeAll { it.controller.get().isDestroyed }
        for (starter in listOf(caller) + screens.map { it.controller.get() }) {
            while (true) {
                val started = shadowOf(starter).nextStartedActivityForResult ?: break
                val screenClass = started.intent.component?.className
                    ?.let { runCatching { Class.forName(it) }.getOrNull() } ?: continue
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildActivity(screenClass as Class<out Activity>, started.intent).setup()
                screens += Screen(controller, starter, started.requestCode)
            }
        }
        screens.removeAll { screen ->
            val activity = screen.controller.get()
            activity.isFinishing.also {
                if (it) {
                    screen.controller.pause().stop().destroy()
                    if (screen.requestCode >= 0) {
                        shadowOf(screen.caller).callOnActivityResult(
                            screen.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return screens.lastOrNull()?.controller?.get()
    }
}
