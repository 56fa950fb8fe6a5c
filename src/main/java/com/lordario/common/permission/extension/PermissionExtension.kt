/*
 * Turns the callback-based runtime permission request into a suspend call.
 * requestPermissionsSuspend adds a listener to the Activity's list in a weak map and requests
 * permissions with a random code. The Activity must forward its results into
 * dispatchRequestPermissionsResult. The listener then resumes the coroutine or cancels it with the
 * denied permissions, and its wrapper unregisters itself.
 */
package com.lordario.common.permission.extension

import android.app.Activity
import android.content.pm.PackageManager
import com.lordario.common.permission.exception.PermissionsNotGrantedException
import com.lordario.common.permission.model.Permission
import com.lordario.common.permission.model.PermissionStatus
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Weak keys let a finished Activity be collected. The map holds a list of listeners per Activity,
 * so a new request waits beside one still pending.
 */
private val externalOnRequestPermissionsResultListenerMap = WeakHashMap<Activity, MutableList<OnRequestPermissionsResultListener>>()

fun Activity.dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
	getOnRequestPermissionsResultListeners().forEach {
		it.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}
}

suspend fun Activity.requestPermissionsSuspend(permissions: Array<out String>): Boolean {
	return suspendCancellableCoroutine { continuation ->
		for (permission in permissions) {
			// Once any permission is missing, the whole array is requested, not just the missing
			// ones.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// Results carrying another request code return false, which leaves this listener
				// registered.
				val randomRequestCode = abs(Random.nextInt())
				addOnRequestPermissionsResultListener(object : OnRequestPermissionsResultListener {
					override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
						if (requestCode == randomRequestCode) {
							val permissionsResult = permissions.mapIndexed { index, s ->
								Permission(s, PermissionStatus.fromId(grantResults[index]))
							}.toTypedArray()
							// An interrupted request delivers empty arrays: nothing was granted.
							if (permissionsResult.isEmpty()) {
								continuation.cancel(PermissionsNotGrantedException(emptyList()))
								return true
							}

							for (result in permissionsResult) {
								if (result.permissionStatus != PermissionStatus.GRANTED) {
									// Cancelling instead of resuming means the call never returns
									// false. A denial ends the call with this exception as the
									// cause.
									continuation.cancel(PermissionsNotGrantedException(permissionsResult.filter {
										it.permissionStatus != PermissionStatus.GRANTED
									}))
									return true
								}
							}

							continuation.resume(true)
							return true
						} else return false
					}
				})

				requestPermissions(permissions, randomRequestCode)
				return@suspendCancellableCoroutine
			}
		}

		// Reached only when every permission was already granted. In that case no request is made.
		continuation.resume(true)
	}
}

private fun Activity.getOnRequestPermissionsResultListeners(): List<OnRequestPermissionsResultListener> {
	// A copy of the Activity's listeners, so a listener may unregister itself while they are called.
	return externalOnRequestPermissionsResultListenerMap.filter {
		it.key == this
	}.flatMap {
		it.value
	}
}

private fun Activity.addOnRequestPermissionsResultListener(onRequestPermissionsResultListener: OnRequestPermissionsResultListener) {
	// The wrapper unregisters itself once the wrapped listener has handled a result
	externalOnRequestPermissionsResultListenerMap.getOrPut(this) { mutableListOf() } += object : OnRequestPermissionsResultListener {
		override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
			if (onRequestPermissionsResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
				// Only this wrapper leaves the Activity's list. Other listeners stored for the same
				// Activity are therefore kept.
				externalOnRequestPermissionsResultListenerMap[this@addOnRequestPermissionsResultListener]?.remove(this)
			}
			return true
		}
	}
}
