/*
 * Serves a Flutter method channel for three permission actions: opening this app's system settings
 * page, checking whether a permission is held, and requesting one at runtime. Checks and settings
 * requests reply at once. A runtime request is started in a coroutine on this handler's MainScope
 * and replies only after the user answers. A missing "permission" argument is answered with a "bad
 * input" error.
 */
package com.lordario.life.life_beer.permission

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.lordario.common.permission.exception.PermissionsNotGrantedException
import com.lordario.common.permission.extension.requestPermissionsSuspend
import com.lordario.common.permission.model.PermissionStatus
import com.lordario.life.life_beer.util.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * MainScope is delegated, so each launch below runs its coroutine on the main thread.
 */
class PermissionMethodCallHandler(private val activity: Activity) :
    MethodChannel.MethodCallHandler,
    CoroutineScope by MainScope() {
    companion object {
        private const val TAG = "PermissionMethodCallHandler"
        private const val CHECK_PERMISSION_STATUS_METHOD_NAME =
            "CHECK_PERMISSION_STATUS_METHOD_NAME"
        private const val REQUEST_PERMISSION_RUNTIME_METHOD_NAME =
            "REQUEST_PERMISSION_RUNTIME_METHOD_NAME"
        private const val GO_APP_DETAIL_SETTING = "GO_APP_DETAIL_SETTING"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.logMethodCall(call, TAG)
        when (call.method) {
            GO_APP_DETAIL_SETTING -> {
                // The URI has the form "package:<packageName>", which makes the settings screen
                // open this app's own details page.
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)
                ).run {
                    activity.startActivity(this)
                }
                // Success is reported as soon as the screen is started, not when the user returns
                // from it.
                result.success(null)
            }
            CHECK_PERMISSION_STATUS_METHOD_NAME -> {
                val permission = call.argument<String>("permission")
                if (permission == null) {
                    result.error("bad input", null, null)
                    return
                }
                // The reply is the raw platform int, PackageManager.PERMISSION_GRANTED (0) or
                // PERMISSION_DENIED (-1), not a PermissionStatus id.
                result.success(activity.checkSelfPermission(permission))
            }
            REQUEST_PERMISSION_RUNTIME_METHOD_NAME -> {
                // The argument must be a full Android permission string, for example
                // "android.permission.CAMERA".
                call.argument<String>("permission")?.let { permission ->
                    launch {
                        try {
                            activity.requestPermissionsSuspend(arrayOf(permission))
                            // Reaching this line means the suspend call returned normally, so the
                            // permission is reported as granted.
                            result.success(PermissionStatus.GRANTED.id)
                        } catch (e: PermissionsNotGrantedException) {
                            e.printStackTrace()
                            // A refusal is sent as a normal success carrying the DENIED id, not as
                            // a channel error.
                            result.success(PermissionStatus.DENIED.id)
                        }
                    }
                } ?: run {
                    result.error("bad input", null, null)
                }
            }
        }
    }
}
