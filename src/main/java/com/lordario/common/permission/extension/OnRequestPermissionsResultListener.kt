/*
 * A callback for permission results that returns true when it has consumed the result.
 */
package com.lordario.common.permission.extension

fun interface OnRequestPermissionsResultListener {

	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean

}
