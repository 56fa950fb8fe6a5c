/*
 * Runs a peer-to-peer tunnel session to a door-phone device as an Android service and lets callers
 * log in, send JSON commands, read status and log out. Companion helpers work in one of two ways:
 * they start the service with an action intent that onStartCommand dispatches, or they start and
 * bind it, suspend until the binder hands over the instance, call a member method directly and
 * unbind. Login initialises the tunnel agent created in onCreate on first use, then builds a
 * pdvp2pclient on top of it. Commands, status reads and logout all go through that client field.
 * After an action-driven login, a watchdog coroutine waits up to two minutes on a keep-alive flag,
 * and onDestroy logs out and deinitialises the tunnel.
 */
package com.lordario.life.life_beer.renova

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.lordario.common.intent.extension.putExtras
import com.lordario.common.service.ServiceInstanceBinder
import com.lordario.common.service.ServiceInstanceConnection
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.lordario.life.life_beer.util.ContextUtil
import com.lordario.life.life_beer.util.LogFileUtil
import com.lordario.life.life_beer.util.NetworkUtils
import com.tutk.IOTC.P2PTunnelAPIs
import com.tutk.IOTC.sP2PTunnelSessionInfo
import com.tutk.proxy.pdvp2pclient

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Computes 120 * 1000 = 120000 as Int, then widens to Long.
 */
const val timeoutClose: Long = 120 * 1000

/**
 * Instance state is shared across the start-intent path, bound callers and coroutines on the IO
 * dispatcher: tunnelInitialized, tutkTunnel, p2pClient and keepTUTKServiceLive.
 */
class TutkService : Service() {

    companion object {
        private const val TAG = "TutkService"
        private const val ACTION_LOGIN = "ACTION_LOGIN"
        private const val ACTION_SEND_COMMAND = "ACTION_SEND_COMMAND"
        private const val ACTION_LOGOUT = "ACTION_LOGOUT"
        private const val EXTRA_TUTK_ID = "EXTRA_TUTK_ID"
        private const val EXTRA_ID = "EXTRA_ID"
        private const val EXTRA_SUB_ID = "EXTRA_SUB_ID"
        private const val EXTRA_PASSWORD = "EXTRA_PASSWORD"
        private const val EXTRA_COMMAND = "EXTRA_COMMAND"

        /**
         * Interpolates id and subId verbatim into a fixed JSON template, and the time field is
         * always "5". For example, id "12" and subId "3" give
         * ..."indoorID":"12","indoorSubID":"3"...
         */
        private fun getOpenDoorCommand(id: String, subId: String): String {
            return """{"action":"openDoor","data":{"time":"5","indoorID":"$id","indoorSubID":"$subId"}}"""
        }

        /**
         * Sends ACTION_LOGIN with the credentials as extras and returns whatever the start call
         * returns. Login runs asynchronously inside the service, so this returns before the tunnel
         * is up and never reports login failure.
         */
        fun loginAction(
            requester: Context,
            tutkId: String,
            id: String? = null,
            subId: String? = null,
            password: String? = null,
        ): ComponentName? {
            val extras = mapOf(
                EXTRA_TUTK_ID to tutkId,
                EXTRA_ID to id,
                EXTRA_SUB_ID to subId,
                EXTRA_PASSWORD to password,
            )

            val serviceIntent = Intent(requester, TutkService::class.java).apply {
                action = ACTION_LOGIN
                putExtras(extras)
            }
            // From API 26, startForegroundService obliges the service to call startForeground
            // promptly. The ACTION_LOGIN branch of onStartCommand does this before launching the
            // login work.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requester.startForegroundService(serviceIntent)
            } else {
                requester.startService(serviceIntent)
            }
        }

        /**
         * Uses plain startService. The service forwards the command to its current client, so if
         * no login has created one the command is dropped without any error.
         */
        fun sendCommandAction(requester: Context, command: String): ComponentName? {
            val extras = mapOf(
                EXTRA_COMMAND to command,
            )

            val serviceIntent = Intent(requester, TutkService::class.java).apply {
                action = ACTION_SEND_COMMAND
                putExtras(extras)
            }
            return requester.startService(serviceIntent)
        }

        fun openDoorAction(requester: Context, id: String, subId: String): ComponentName? {
            return sendCommandAction(requester, getOpenDoorCommand(id = id, subId = subId))
        }

        /**
         * The first intent carries no action, so onStartCommand matches no branch and the call
         * only creates or keeps the started service. The bound instance then runs login inside
         * this coroutine, so exceptions such as a tunnel init failure propagate to the caller.
         */
        suspend fun loginSuspend(
            requester: Context,
            tutkId: String,
            id: String? = null,
            subId: String? = null,
            password: String? = null,
        ) {
            return withContext(Dispatchers.IO) {
                val serviceIntent = Intent(requester, TutkService::class.java).apply {
                    putExtras(emptyMap())
                }
                requester.startService(serviceIntent)

                // Suspends until onServiceConnected fires and resumes with the connection object
                // itself, so the same object can be passed to unbindService afterwards.
                val connection = suspendCancellableCoroutine<ServiceInstanceConnection<TutkService>> { continuation ->
                    requester.bindService(
                        Intent(requester, TutkService::class.java),
                        object : ServiceInstanceConnection<TutkService>() {
                            override fun onServiceConnected(
                                name: ComponentName?,
                                binder: IBinder?,
                            ) {
                                super.onServiceConnected(name, binder)
                                continuation.resume(this)
                            }
                        },
                        Context.BIND_AUTO_CREATE,
                    )
                }

                // serviceInstance is nullable, and on null the safe call skips login without
                // raising anything.
                connection.serviceInstance?.login(
                    tutkId,
                    id,
                    subId,
                    password,
                )
                requester.unbindService(connection)
            }
        }

        /**
         * Uses the same start-then-bind sequence as loginSuspend, but the service performs the
         * whole cycle in one call: login, send, a short pause, then logout.
         */
        suspend fun oneShotCommandSuspend(
            requester: Context,
            tutkId: String,
            id: String? = null,
            subId: String? = null,
            password: String? = null,
            command: String,
        ) {
            return withContext(Dispatchers.IO) {
                val serviceIntent = Intent(requester, TutkService::class.java).apply {
                    putExtras(emptyMap())
                }
                requester.startService(serviceIntent)

                val connection = suspendCancellableCoroutine<ServiceInstanceConnection<TutkService>> { continuation ->
                    requester.bindService(
                        Intent(requester, TutkService::class.java),
                        object : ServiceInstanceConnection<TutkService>() {
                            override fun onServiceConnected(
                                name: ComponentName?,
                                binder: IBinder?,
                            ) {
                                super.onServiceConnected(name, binder)
                                continuation.resume(this)
                            }
                        },
                        Context.BIND_AUTO_CREATE,
                    )
                }

                connection.serviceInstance?.oneShotCommand(
                    tutkId,
                    id,
                    subId,
                    password,
                    command,
                )
                requester.unbindService(connection)
            }
        }

        /**
         * Returns the client's status string, or null when there is no bound instance, no client
         * yet, or the status call threw inside the service.
         */
        suspend fun getStatus(
            requester: Context,
        ): String? {
            return withContext(Dispatchers.IO) {
                val serviceIntent = Intent(requester, TutkService::class.java).apply {
                    putExtras(emptyMap())
                }
                requester.startService(serviceIntent)

                val connection = suspendCancellableCoroutine<ServiceInstanceConnection<TutkService>> { continuation ->
                    requester.bindService(
                        Intent(requester, TutkService::class.java),
                        object : ServiceInstanceConnection<TutkService>() {
                            override fun onServiceConnected(
                                name: ComponentName?,
                                binder: IBinder?,
                            ) {
                                super.onServiceConnected(name, binder)
                                continuation.resume(this)
                            }
                        },
                        Context.BIND_AUTO_CREATE,
                    )
                }

                val status = connection.serviceInstance?.getPdv410xStatus()
                requester.unbindService(connection)

                return@withContext status
            }
        }

        /**
         * The service handles ACTION_LOGOUT by clearing the keep-alive flag and calling stopSelf.
         * The actual client logout and tunnel deinitialisation happen in onDestroy.
         */
        fun logoutAction(requester: Context): ComponentName? {
            val extras = mapOf<String, String>()

            val serviceIntent = Intent(requester, TutkService::class.java).apply {
                action = ACTION_LOGOUT
                putExtras(extras)
            }
            return requester.startService(serviceIntent)
        }
    }

    /**
     * These are used only by the ACTION_LOGIN branch. The platform rejects an id of 0 for
     * startForeground, so the notification id must stay non-zero.
     */
    private val TUTK_NOTIFICATION_CHANNEL_ID = "TUTK_NOTIFICATION_CHANNEL_ID"
    private val TUTK_NOTIFICATION_ID: Int = 1

    /**
     * Returns the enclosing service, so the suspend helpers in the companion can call its methods
     * directly once bound.
     */
    inner class TutkServiceBinder : ServiceInstanceBinder() {
        override val serviceInstance: TutkService
            get() = this@TutkService
    }

    private val binder: TutkServiceBinder = TutkServiceBinder()

    /**
     * Becomes true only after P2PTunnelAgentInitialize returns a non-negative code.
     * initializeTunnel checks it so the agent is not initialised twice.
     */
    private var tunnelInitialized: Boolean = false
    private var tutkTunnel: P2PTunnelAPIs? = null
    /**
     * Stays null until the first login, and each login overwrites it. Command, status and logout
     * calls use safe calls on it, so they do nothing before a login.
     */
    private var p2pClient: pdvp2pclient? = null

    /**
     * Creates the tunnel API object once per service instance. Its callback stops the service on
     * every tunnel status change, whatever the errorCode.
     */
    override fun onCreate() {
        Log.d(TAG, "onCreate")
        super.onCreate()
        tutkTunnel = P2PTunnelAPIs(
            object : P2PTunnelAPIs.IP2PTunnelCallback {
                override fun onTunnelStatusChanged(errorCode: Int, sid: Int) {
                    Log.d(TAG, "onTunnelStatusChanged: errorCode=$errorCode, sid=$sid")
                    stopSelf()
                }

                override fun onTunnelSessionInfoChanged(si: sP2PTunnelSessionInfo?): Int {
                    Log.d(TAG, "onTunnelSessionInfoChanged: $si")
                    return 0
                }
            }
        )
    }

    /**
     * Every bound client receives the same binder instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        Log.d(TAG, "onBind")
        return binder
    }

    /**
     * A null intent or an unknown action, including the action-less intents sent by the suspend
     * helpers, falls through every branch. START_NOT_STICKY tells the system not to recreate the
     * service after it is killed.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        Log.d(TAG, "onStartCommand: action=${intent?.action}")
        when (intent?.action) {
            ACTION_LOGIN -> {
                FirebaseEventAnalytics.logEvent("doorphone_tutk_start")
                // Channels exist only from API 26. Creating a channel again with the same id on
                // later logins is allowed by the platform.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        TUTK_NOTIFICATION_CHANNEL_ID,
                        "通話連線服務",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.createNotificationChannel(channel)
                }
                val notification = NotificationCompat.Builder(this, TUTK_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(ContextUtil.getApplicationName(this))
                    .setContentText("對講呼叫服務程序")
                    .setSmallIcon(R.mipmap.ic_launcher)

                // Enters the foreground before any tunnel work starts, which meets the deadline
                // set by startForegroundService.
                startForeground(TUTK_NOTIFICATION_ID, notification.build())

                // A missing tunnel id becomes an empty string rather than null. The other three
                // values may stay null, and login then falls back to the registration credentials.
                val tutkId: String = intent.getStringExtra(EXTRA_TUTK_ID) ?: ""
                val id = intent.getStringExtra(EXTRA_ID)
                val subId = intent.getStringExtra(EXTRA_SUB_ID)
                val password = intent.getStringExtra(EXTRA_PASSWORD)

                // Perform login in a coroutine scope
                CoroutineScope(Dispatchers.IO).launch {
                    // Exceptions from tunnel init or client start are caught here and reported
                    // only as an analytics failure event and log entries. onStartCommand has
                    // already returned by the time they occur.
                    try {
                        LogFileUtil.appendTextToSessionLogFile(
                            applicationContext,
                            "開始建立tunnel連線"
                        )

                        login(
                            tutkId = tutkId,
                            id = id,
                            subId = subId,
                            password = password,
                        )

                        LogFileUtil.appendTextToSessionLogFile(
                            applicationContext,
                            "成功建立tunnel連線"
                        )
                        // Tear the service down if the session is not closed within two minutes
                        timeOutJob.launch {
                            // isTimeOutClose returns only after the flag is cleared, and then
                            // returns false. If 120000 ms pass first, the result is null. Neither
                            // value equals true, so the teardown below runs whenever the wait ends
                            // without the job being cancelled.
                            val result = withTimeoutOrNull(timeoutClose) {
                                isTimeOutClose()
                            }
                            if (result != true) {
                                this@TutkService.onDestroy()
                            }
                        }

                    } catch (e: Exception) {
                        FirebaseEventAnalytics.logEvent(
                            "doorphone_tutk_fail",
                            mutableMapOf(
                                "epic_message" to "ex:${e.message}"
                            ),
                        )

                        LogFileUtil.appendTextToSessionLogFile(
                            applicationContext,
                            "建立tunnel連線失敗\n$e"
                        )
                        Log.e(TAG, "p2p client login with exception", e)
                    }
                }

                // This event is logged right after the coroutine is launched, before login has
                // finished or failed.
                FirebaseEventAnalytics.logEvent("doorphone_tutk_success")

            }

            ACTION_SEND_COMMAND -> {
                sendPdv410xCommand(intent.getStringExtra(EXTRA_COMMAND))
            }

            // Clearing the flag ends the watchdog loop within about one second. stopSelf then
            // leads the system to call onDestroy, which performs the logout.
            ACTION_LOGOUT -> {
                Log.d(TAG, "logout command")
                keepTUTKServiceLive = false
                this.stopSelf()
            }
        }

        return START_NOT_STICKY
    }
    /**
     * Set to true when the watchdog starts, and cleared by ACTION_LOGOUT and onDestroy. The
     * watchdog loop reads it once per second.
     */
    private var keepTUTKServiceLive:Boolean = false
    /**
     * Has its own Job, so onDestroy can cancel the watchdog coroutine without affecting other
     * scopes.
     */
    private val timeOutJob = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Sets the flag and then polls it every 1000 ms while counting seconds. The if is always
     * entered because the flag was just set. The loop breaks only once the flag reads false, so
     * the normal return value is false. For example, a logout 30 seconds in ends the loop on about
     * the 31st check.
     */
    suspend fun isTimeOutClose(): Boolean {
        Log.d(TAG,"isTimeOutClose start")
        keepTUTKServiceLive = true
        var secound = 0
        if(keepTUTKServiceLive){
            while (true) {
                delay(1000)
                secound++
                Log.d(TAG,"secound: $secound")
                if(!keepTUTKServiceLive){
                    break
                }
            }
        }
        Log.d(TAG,"isTimeOutClose $keepTUTKServiceLive")
        return keepTUTKServiceLive
    }

    /**
     * Clears the flag and cancels the watchdog before teardown. The client, which is built on the
     * tunnel, is logged out before the tunnel is deinitialised. Nulling tutkTunnel means any later
     * initializeTunnel call gets a null result and throws.
     */
    override fun onDestroy() {
        reportLogToFile("TutkService: onDestroy")
        keepTUTKServiceLive = false
        timeOutJob.cancel()
        logout()
        deInitializeTunnel()
        tutkTunnel = null
        super.onDestroy()
    }

    /**
     * Runs on the IO dispatcher and initialises the tunnel on first use. The second check ensures
     * a client is never built on a tunnel whose init did not succeed.
     */
    suspend fun login(
        tutkId: String?,
        id: String? = null,
        subId: String? = null,
        password: String? = null,
    ) = withContext(Dispatchers.IO) {
        // initialize if not initialized
        if (!tunnelInitialized) {
            initializeTunnel()
        }

        // throw exception if not initialized
        if (!tunnelInitialized) {
            throw Exception("tunnel not initialized")
        }

        Log.d(TAG, "p2p client login start")
        LogFileUtil.appendTextToSessionLogFile(
            this@TutkService,
            "p2p client login start"
        )

        // The local IPv4 address is passed to the client together with fixed ports and the
        // loopback address.
        val localIp = NetworkUtils.getLocalIpv4(this@TutkService)
        LogFileUtil.appendTextToSessionLogFile(
            this@TutkService,
            "localIp=$localIp"
        )

        // Each call builds a new client and overwrites the field. Later commands, status reads and
        // logout all act on the newest one.
        p2pClient = pdvp2pclient(
            this@TutkService,
            tutkTunnel,
            localIp,
            5062,
            "127.0.0.1",
            8060
        )

        // When all three credentials are present, the user string is id, an underscore, then
        // subId: id "12" with subId "3" becomes "12_3". Otherwise fixed registration credentials
        // are used. The flag value is passed through unchanged.
        val codeWithExtras = if (id != null && subId != null && password != null) {
            p2pClient?.start(tutkId, "$id" + "_" + "$subId", password, 524288 /* 0x00080000 */)
        } else {
            p2pClient?.start(tutkId, "RegisterUser", "REGISTER_USER_PASSWORD", 524288 /* 0x00080000 */)
        }
        // The start result is only logged, never checked, so login returns normally whatever code
        // the client reports.
        Log.d(TAG, "p2p client login with result: $codeWithExtras")
        LogFileUtil.appendTextToSessionLogFile(
            this@TutkService,
            "p2p client login with result: $codeWithExtras"
        )
    }

    /**
     * Performs a full session in one call: login, send the command, pause 500 ms, then log out.
     * Because login can throw, a tunnel init failure skips both the send and the logout.
     */
    suspend fun oneShotCommand(
        tutkId: String?,
        id: String? = null,
        subId: String? = null,
        password: String?,
        command: String?
    ) = withContext(Dispatchers.IO) {
        login(
            tutkId = tutkId,
            id = id,
            subId = subId,
            password = password,
        )
        sendPdv410xCommand(command)
        delay(500)
        logout()
    }

    /**
     * Deletes the tunnel mapping before stopping the client. Failures are logged, not rethrown.
     * terminateLogSession runs on every path, even when no client exists. The p2pClient field is
     * left set afterwards.
     */
    private fun logout() {
        Log.d(TAG, "p2p client logout")
        LogFileUtil.appendTextToSessionLogFile(
            applicationContext,
            "開始登出tunnel連線"
        )
        try {
            p2pClient?.del_sipav_tunnel()
            p2pClient?.stop()

            LogFileUtil.appendTextToSessionLogFile(
                applicationContext,
                "成功登出tunnel連線"
            )

            Log.d(TAG, "p2p client was logout")
        } catch (e: Exception) {
            LogFileUtil.appendTextToSessionLogFile(applicationContext, "登出tunnel連線失敗\n$e")
            Log.e(TAG, "p2p client logout with exception", e)
        }
        LogFileUtil.terminateLogSession()
    }

    /**
     * Errors are logged and swallowed so onDestroy can continue. tunnelInitialized is not changed
     * here.
     */
    private fun deInitializeTunnel() {
        Log.d(TAG, "tunnel deInitialize")
        try {
            tutkTunnel?.P2PTunnelAgentDeInitialize()
            Log.d(TAG, "tunnel deInitialize success")
        } catch (e: Exception) {
            Log.e(TAG, "tunnel deInitialize with exception", e)
        }
    }

    /**
     * Passes 4 to the agent init call. A null result (no tunnel object) or a negative code throws,
     * leaving tunnelInitialized false. For example, a result of -1 produces the message "code:-1".
     */
    private fun initializeTunnel() {
        if (tunnelInitialized) {
            return
        }

        Log.d(TAG, "tunnel init start")
        LogFileUtil.appendTextToSessionLogFile(
            this@TutkService,
            "tunnel init start"
        )

        val result = tutkTunnel?.P2PTunnelAgentInitialize(4)
        Log.d(TAG, "tunnel init with result: $result")
        LogFileUtil.appendTextToSessionLogFile(
            this@TutkService,
            "tunnel init with result: $result"
        )

        if (result == null || result < 0) {
            throw Exception("Tutk tunnel init fail. code:$result")
        }

        tunnelInitialized = true
    }

    /**
     * A null or empty command returns immediately. When there is no client, the safe call does
     * nothing. Exceptions are logged but not rethrown, so callers cannot tell whether the command
     * was sent.
     */
    fun sendPdv410xCommand(command: String?) {
        Log.d(TAG, "sendPdv410xCommand: $command")
        if (command.isNullOrEmpty()) {
            return
        }
        try {
            p2pClient?.send_pdv410x_cmd(command)
            Log.d(TAG, "sendPdv410xCommand: completed")
        } catch (e: Exception) {
            Log.e(TAG, "sendPdv410xCommand with exception", e)
        }
    }

    /**
     * Catches any exception from the client and returns null, the same value returned when no
     * client exists.
     */
    fun getPdv410xStatus(): String? {
        Log.d(TAG, "getPdv410xStatus")
        try {
            val status = p2pClient?.getpdv410xstatus()
            Log.d(TAG, "getPdv410xStatus: status=$status")
            return status
        } catch (e: Exception) {
            Log.e(TAG, "getPdv410xStatus with exception", e)
        }
        return null
    }

    /**
     * Writes the message to both logcat and the session log file.
     */
    private fun reportLogToFile(message: String) {
        Log.d(TAG, message)
        LogFileUtil.appendTextToSessionLogFile(
            applicationContext,
            message
        )
    }
}
