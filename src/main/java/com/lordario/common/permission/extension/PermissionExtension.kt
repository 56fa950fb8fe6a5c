/*
 * Turns the callback-based runtime permission request into a suspend call.
 * requestPermissionsSuspend stores a listener for the Activity in a weak map and requests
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
 * Weak keys let a finished Activity be collected. The map holds one listener per Activity, so a
 * new request replaces one still pending.
 */
private val externalOnRequestPermissionsResultListenerMap = WeakHashMap<Activity, OnRequestPermissionsResultListener>()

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
	// Each Activity has at most one entry, so the list holds zero or one listener.
	val result = externalOnRequestPermissionsResultListenerMap.filter {
		it.key == this
	}.map {
		it.value
	}
	return result
}

private fun Activity.addOnRequestPermissionsResultListener(onActivityResultListener: OnRequestPermissionsResultListener) {
	// The wrapper unregisters itself once the wrapped listener has handled a result
	externalOnRequestPermissionsResultListenerMap[this] = object : OnRequestPermissionsResultListener {
		override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
			if (onActivityResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
				// The two-argument remove deletes the entry only if it still maps to this wrapper.
				// A newer listener stored for the same Activity is therefore kept.
				externalOnRequestPermissionsResultListenerMap.remove(this@addOnRequestPermissionsResultListener, this)
			}
			return true
		}
	}
}
