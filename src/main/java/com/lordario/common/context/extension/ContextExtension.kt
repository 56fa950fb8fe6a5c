/*
 * Builds explicit intents for a reified Activity or Service class and starts them from any
 * Context. Extras are added through putExtras. A separate helper checks whether a service is
 * running by comparing class names.
 */
package com.lordario.common.context.extension

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lordario.common.intent.extension.putExtras

inline fun <reified T : Activity> Context.startActivity(flags: Int? = null, extras: Map<String, Any?> = emptyMap()) {
	val intent = Intent(this, T::class.java).apply {
		// The intent's flags are replaced only when a value is passed. With null, the intent keeps
		// its default flags.
		flags?.let { this.flags = flags }
	}.putExtras(extras)
	startActivity(intent)
}

inline fun <reified T : Service> Context.startService(action: String? = null, extras: Map<String, Any?> = emptyMap()): ComponentName? {
	val intent = Intent(this, T::class.java).apply {
		action?.let { this.action = action }
	}.putExtras(extras)
	return startService(intent)
}

inline fun <reified T : Service> Context.startForegroundService(action: String? = null, extras: Map<String, Any?> = emptyMap()): ComponentName? {
	val intent = Intent(this, T::class.java).apply {
		action?.let { this.action = action }
	}.putExtras(extras)
	// startForegroundService exists only from API 26 (O). Older versions fall back to a plain
	// startService with the same intent.
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		startForegroundService(intent)
	} else startService(intent)
}

fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
	return (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
		.getRunningServices(Integer.MAX_VALUE)
		.any {
			// The match is on the fully qualified class name only.
			it.service.className == serviceClass.name
		}
}
