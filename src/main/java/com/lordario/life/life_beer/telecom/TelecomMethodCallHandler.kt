/*
 * Answers Flutter method-channel calls about the phone account and incoming calls. onMethodCall
 * dispatches on the method name. Enabling registers the account and opens its settings. The status
 * query checks a permission, then the account's enabled flag. The incoming-call query binds to
 * PortSIPService only if it is already running, reads comingCall, then unbinds. The activity
 * serves every branch for permission checks, binding and navigation.
 */
package com.lordario.life.life_beer.telecom

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import com.lordario.common.context.extension.isServiceRunning
import com.lordario.common.service.ServiceInstanceConnection
import com.lordario.life.life_beer.util.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class TelecomMethodCallHandler(
    private val activity: Activity,
    private val myTelecomManager: MyTelecomManager
) :
    MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        LogUtil.logMethodCall(call, TAG)
        when (call.method) {
            ENABLE_PHONE_ACCOUNT_METHOD_NAME -> {
                // The account is registered before the activity is handed on, and the reply is
                // sent at once with null rather than after the user acts.
                myTelecomManager.registerPhoneAccount()
                myTelecomManager.goEnableAccountPreference(activity)
                result.success(null)
            }

            GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME -> {
                // Below Android O the permission check is skipped entirely; from O on, a missing
                // READ_PHONE_NUMBERS grant answers false without querying the account.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && activity.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(false)
                    return
                }

                val phoneAccount = myTelecomManager.getPhoneAccount()
                // A null account and a disabled account both yield false.
                result.success(phoneAccount?.isEnabled ?: false)
            }

            HAS_COMING_CALL_METHOD_NAME -> {
                // Binding with BIND_AUTO_CREATE would start the service, so a stopped service is
                // answered false without binding.
                if (!activity.isServiceRunning(PortSIPService::class.java)) {
                    result.success(false)
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Bind to the running service and suspend until the connection is established
                        val serviceInstanceConnection =
                            suspendCancellableCoroutine<ServiceInstanceConnection<PortSIPService>> {
                                activity.bindService(
                                    Intent(activity, PortSIPService::class.java),
                                    object : ServiceInstanceConnection<PortSIPService>() {
                                        override fun onServiceConnected(
                                            name: ComponentName?,
                                            binder: IBinder?
                                        ) {
                                            // The base class runs before resuming, so whatever it
                                            // records from the binder is in place when
                                            // serviceInstance is read.
                                            super.onServiceConnected(name, binder)
                                            // The coroutine resumes with the connection itself,
                                            // which serves both for reading serviceInstance and
                                            // for unbinding.
                                            it.resume(this)
                                        }
                                    }, Context.BIND_AUTO_CREATE
                                )
                            }
                        result.success(
                            serviceInstanceConnection.serviceInstance?.comingCall != null
                        )
                        // Unbinding with the same connection object that was bound releases the
                        // binding once the reply is sent.
                        activity.unbindService(serviceInstanceConnection)
                    }
                }
            }
        }
    }

    /**
     * Each method name equals its own constant name, and the Dart side must send exactly these
     * strings.
     */
    companion object {
        private const val ENABLE_PHONE_ACCOUNT_METHOD_NAME = "ENABLE_PHONE_ACCOUNT_METHOD_NAME"
        private const val GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME =
            "GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME"
        private const val HAS_COMING_CALL_METHOD_NAME =
            "HAS_COMING_CALL_METHOD_NAME"

        private const val TAG = "TelecomMethodCallHandler"
    }
}
