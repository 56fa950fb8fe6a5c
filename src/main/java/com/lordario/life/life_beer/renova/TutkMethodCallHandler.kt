/*
 * Connects Flutter method-channel calls to TutkService, choosing the action by the call's method
 * name. Status, one-shot and login calls run as coroutines on this object's MainScope, so the
 * handler returns before their reply is sent. Send-command and logout run directly on the calling
 * thread. Every handled branch answers its result once, with success or with an error carrying the
 * caught exception.
 */
package com.lordario.life.life_beer.renova

import android.app.Activity
import android.util.Log
import com.lordario.life.life_beer.util.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope gives every launch block the main dispatcher and a SupervisorJob, so one
 * failed coroutine does not cancel the others.
 */
class TutkMethodCallHandler(private val activity: Activity) : MethodChannel.MethodCallHandler, CoroutineScope by MainScope() {

    companion object {
        /**
         * The Dart caller must send these exact strings as the method name; any other name matches
         * no branch of the when below.
         */
        private const val TUTK_SEND_COMMAND_METHOD_NAME = "TUTK_SEND_COMMAND_METHOD_NAME"
        private const val TUTK_GET_STATUS_METHOD_NAME = "TUTK_GET_STATUS_METHOD_NAME"
        private const val TUTK_ONE_SHOT_COMMAND_METHOD_NAME = "TUTK_ONE_SHOT_COMMAND_METHOD_NAME"
        private const val TUTK_LOGIN_METHOD_NAME = "TUTK_LOGIN_METHOD_NAME"
        private const val TUTK_LOGOUT_METHOD_NAME = "TUTK_LOGOUT_METHOD_NAME"

        private const val TAG = "TutkMethodCallHandler"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.logMethodCall(call, TAG)
        when (call.method) {
            TUTK_GET_STATUS_METHOD_NAME -> {
                // launch returns at once, and the coroutine replies later; catching Exception
                // turns a failure of getStatus into an error reply instead of leaving the call
                // unanswered.
                launch {
                    try {
                        result.success(TutkService.getStatus(activity))
                    } catch (e: Exception) {
                        Log.e(TAG, "getStatus fail", e)
                        result.error("getStatus fail", null, e)
                    }
                }
            }

            TUTK_SEND_COMMAND_METHOD_NAME -> {
                val command = call.argument<String>("command")
                // A missing argument ends here with a "bad input" error, and the early return
                // stops a second reply.
                if (command == null) {
                    result.error("bad input", null, null)
                    return
                }
                // Success is sent as soon as sendCommandAction returns, without waiting for any
                // answer to the command.
                TutkService.sendCommandAction(activity, command)
                result.success(null)
            }

            TUTK_ONE_SHOT_COMMAND_METHOD_NAME -> {
                val tutkId = call.argument<String>("tutkId")
                val id = call.argument<String>("id")
                val subId = call.argument<String>("subId")
                val password = call.argument<String>("password")
                val command = call.argument<String>("command")

                // Only tutkId and command are required; id, subId and password may be null and are
                // passed on as they are.
                if (tutkId == null || command == null) {
                    result.error("bad input", null, null)
                    return
                }

                launch {
                    try {
                        TutkService.oneShotCommandSuspend(
                            activity,
                            tutkId = tutkId,
                            id = id,
                            subId = subId,
                            password = password,
                            command = command,
                        )

                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(TAG, "onShotCommand fail", e)
                        result.error("onShotCommand fail", null, e)
                    }
                }
            }

            TUTK_LOGIN_METHOD_NAME -> {
                val tutkId = call.argument<String>("tutkId")
                val id = call.argument<String>("id")
                val subId = call.argument<String>("subId")
                val password = call.argument<String>("password")

                // Login needs only tutkId; the other credentials may be null.
                if (tutkId == null) {
                    result.error("bad input", null, null)
                    return
                }


                launch {
                    try {
                        TutkService.loginSuspend(
                            activity,
                            tutkId = tutkId,
                            id = id,
                            subId = subId,
                            password = password,
                        )

                        result.success(null)
                    } catch (e: Exception) {
                        Log.e(TAG, "login fail", e)
                        result.error("login fail", null, e)
                    }
                }
            }

            TUTK_LOGOUT_METHOD_NAME -> {
                // Logout runs synchronously, so any exception thrown by logoutAction becomes an
                // error reply before onMethodCall returns.
                try {
                    TutkService.logoutAction(activity)
                    result.success(null)
                } catch (e: Exception) {
                    Log.e(TAG, "logout fail", e)
                    result.error("logout fail", null, e)
                }
            }
        }
    }
}
