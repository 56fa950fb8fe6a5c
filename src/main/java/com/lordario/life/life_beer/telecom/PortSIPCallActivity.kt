/*
 * Runs the full-screen answer screen for an incoming community call and controls the call until it
 * ends. The launcher passes a call payload, and onCreate reads it from the intent. onCreate then
 * binds to PortSIPService, registers this activity for call events, attaches the video view and
 * answers the call. onInviteConnected starts a countdown that hangs up when it reaches zero.
 * onInviteClosed, the hang-up button and the service's OS hang-up callback all finish the screen,
 * and onDestroy undoes the registration and the binding.
 */
package com.lordario.life.life_beer.telecom

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.lordario.common.intent.extension.putExtras
import com.lordario.common.permission.extension.dispatchRequestPermissionsResult
import com.lordario.common.service.ServiceInstanceConnection
import com.lordario.common.view.extension.setOnClickListenerDebounced
import com.lordario.life.life_beer.BaseActivity
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.databinding.ActivityPortSipCallBinding
import com.lordario.life.life_beer.databinding.DialogAlertBinding
import com.lordario.life.life_beer.fcm.model.RenovaFcmAction
import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.lordario.life.life_beer.fcm.model.withoutLoginPassword
import com.lordario.life.life_beer.pref.BeerPrefManager
import com.lordario.life.life_beer.renova.TutkService
import com.lordario.life.life_beer.util.LogFileUtil
import com.portsip.OnPortSIPEvent
import java.util.Date
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Delegating OnPortSIPEvent to a shared default object means only the two events overridden below
 * change behaviour. MainScope makes every launch here run on the main thread; onDestroy cancels it.
 */
class PortSIPCallActivity :
    BaseActivity(R.layout.activity_port_sip_call),
    OnPortSIPEvent by OnPortSIPEventBuilder.default,
    CoroutineScope by MainScope() {

    companion object {

        private const val TAG = "PortSIPCallActivity"
        private const val EXTRA_COMMUNITY_CALL_PAYLOAD = "EXTRA_COMMUNITY_CALL_PAYLOAD"

        /**
         * When no payload is passed, the built-in mock payload below is used. The screen can
         * therefore be opened without real call data.
         */
        fun open(
            context: Context,
            communityCallPayload: RenovaFcmCommunityCallPayload? = mockPayload
        ) {
            context.startActivity(
                Intent(context, PortSIPCallActivity::class.java).apply {
                    // The NEW_TASK flag is needed because the context may not be an activity, and
                    // Android requires it when starting an activity from such a context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtras(
                        mapOf(EXTRA_COMMUNITY_CALL_PAYLOAD to communityCallPayload)
                    )
                }
            )
        }

        // Mock Data
        private val mockPayload = RenovaFcmCommunityCallPayload(
            communityId = "15863",
            action = RenovaFcmAction.COMMUNITY_CALL,
            calleeId = "00000000",
            callerName = "13904000",
            callerModelId = "220",
            callerModelSubId = "5",
            callerId = "886212345678",
            callerSubId = "1",
            callerIP = "192.168.0.117",
            loginPassword = "",
            loginUid = "89221027AE2F11393289F8",
            jpg = "",
            calleeSubId = "1",
            time = Date(),
            serial = "1666813172",
            GMT = "2022-10-27 03:39:32",
            GMTiOS = "2022-10-27 03:39:32"
        )
    }

    /**
     * The remote side or the service closed the session, so the screen has nothing left to show.
     */
    override fun onInviteClosed(sessionId: Long, sipMessage: String?) {
        finish()
    }

    /**
     * The countdown begins only once the call is connected, not when the screen opens.
     */
    override fun onInviteConnected(sessionId: Long) {
        launch {
            startCountDown()
        }
    }

    private var communityCallPayload: RenovaFcmCommunityCallPayload? = null

    private lateinit var binding: ActivityPortSipCallBinding

    var portSIPServiceConn: ServiceInstanceConnection<PortSIPService>? = null

    private var isMute = false

    private val beerPrefManager by lazy { BeerPrefManager(this) }

    /**
     * This is the call time limit in seconds. The countdown decrements it in place, so it is never
     * reset while this activity exists.
     */
    private var countDown = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPortSipCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // From API 33 the typed overload is used. Older platforms fall back to the untyped call
        // followed by a cast.
        communityCallPayload =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    EXTRA_COMMUNITY_CALL_PAYLOAD, RenovaFcmCommunityCallPayload::class.java
                )
            } else {
                intent.getSerializableExtra(EXTRA_COMMUNITY_CALL_PAYLOAD) as RenovaFcmCommunityCallPayload?
            }

        Log.d(TAG, "onCreate: communityCallPayload=${communityCallPayload?.withoutLoginPassword()}")

        binding.communityNameTextView.text = communityCallPayload?.callerName

        binding.hangUpButton.setOnClickListenerDebounced {
            Log.d(TAG, "onHangUpButtonClicked")
            launch {
                portSIPServiceConn?.serviceInstance?.hangUp()
                finish()
                Toast.makeText(this@PortSIPCallActivity, "通話結束", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        binding.openDoorButton.setOnClickListenerDebounced {
            Log.d(TAG, "onOpenDoorButtonClicked")

            // Doors are opened only for residents whose stored preferences grant entrance control.
            // Everyone else gets an alert explaining the missing permission.
            if (beerPrefManager.residentHasControlEntranceAuthority) {
                val roomId = communityCallPayload?.calleeId.orEmpty()
                // Only the first comma-separated entry is used, so "1,2" gives "1". A missing
                // payload or sub id gives an empty string.
                val buttonId =
                    communityCallPayload?.calleeSubId?.split(",")?.firstOrNull().orEmpty()
                TutkService.openDoorAction(this, roomId, buttonId)

                Toast.makeText(this, "開門成功", Toast.LENGTH_SHORT).apply {
                    setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
                }.show()
            } else {
                launch {
                    presentAlert(
                        title = "您目前沒有權限",
                        content = "您目前沒有智慧開門之權限，如欲開啟權限，請聯繫代表人。"
                    )
                }
            }
        }

        binding.muteButton.setOnClickListenerDebounced {
            Log.d(TAG, "onMuteButtonClicked")

            // Nothing happens when the service has no current call. This keeps isMute, the icon
            // and the background from changing without a matching muteSession call.
            portSIPServiceConn?.serviceInstance?.comingCall?.let { call ->
                isMute = !isMute
                portSIPServiceConn?.serviceInstance?.sdk?.muteSession(
                    call.sessionId,
                    isMute, isMute, false, false
                )
                binding.muteButton.setImageResource(
                    if (isMute) R.mipmap.ic_videocall_mute_g else R.mipmap.ic_videocall_mute
                )
                binding.muteButton.setBackgroundResource(
                    if (isMute) R.drawable.bg_call_dock_btn_white else R.drawable.bg_call_dock_btn
                )
            }
        }

        // bind to PortSIPService
        launch {
            Log.d(TAG, "bind to portSIPService")
            // The coroutine suspends until onServiceConnected resumes it with the connection
            // itself. The lines after it therefore run only once serviceInstance can be read. If
            // the service never connects, they never run. The connection is kept from the bind on,
            // so onDestroy unbinds it even then.
            portSIPServiceConn = suspendCancellableCoroutine { continuation ->
                bindService(
                    Intent(this@PortSIPCallActivity, PortSIPService::class.java),
                    object : ServiceInstanceConnection<PortSIPService>() {
                        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                            super.onServiceConnected(name, binder)
                            continuation.resume(this)
                        }
                    }.also { portSIPServiceConn = it },
                    Context.BIND_AUTO_CREATE
                )
            }

            // The listener, the video view and the hang-up callback are all set before answerCall.
            // This lets the connect and close events, and the remote video, reach this screen.
            portSIPServiceConn?.serviceInstance?.addOnPortSIPEvent(this@PortSIPCallActivity)
            portSIPServiceConn?.serviceInstance?.setRemoteVideoView(binding.portSIPVideoRenderer)
            portSIPServiceConn?.serviceInstance?.onHangUpFromOS = onHangUpFromOS
            portSIPServiceConn?.serviceInstance?.answerCall()
        }
    }

    /**
     * The service calls this when the call is ended from outside the app's buttons. It closes the
     * screen the same way the hang-up button does.
     */
    private val onHangUpFromOS: () -> Unit = {
        finish()
        Toast.makeText(this@PortSIPCallActivity, "通話結束", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        // The screen is kept awake only while the activity is in the foreground. onPause clears
        // the flag again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        cancel()
        // The listener is removed before unbinding so the service stops calling back into a
        // destroyed activity.
        binding.portSIPVideoRenderer.release()

        portSIPServiceConn?.serviceInstance?.removeOnPortSIPEvent(this)

        portSIPServiceConn?.let {
            Log.d(TAG, "unbind portSIPService")
            unbindService(it)
        }
    }

    /**
     * The value is decremented before the body runs. With 30, the first display is 00:29 and the
     * last is 00:00, each followed by a one-second delay, so the loop ends after about 30 seconds.
     */
    private suspend fun startCountDown() = withContext(Dispatchers.Main) {
        while (countDown-- > 0) {
            val minute = countDown / 60
            val second = countDown % 60
            binding.countDownTextView.text = String.format("%02d:%02d", minute, second)
            delay(1000L)
        }

        // onDestroy cancels the delay loop with the scope. This check also keeps a hang-up, log
        // entry and toast from happening after the screen is already gone.
        if (!isDestroyed) {
            LogFileUtil.appendTextToSessionLogFile(
                applicationContext,
                "通話時間到期"
            )
            Log.d(TAG, "Times up to hang up.")
            portSIPServiceConn?.serviceInstance?.hangUp()
            finish()
            Toast.makeText(this@PortSIPCallActivity, "通話結束", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Suspends the caller until the dialog is closed, either through the positive button or by any
     * other dismissal.
     */
    private suspend fun presentAlert(
        title: String? = null,
        content: String? = null,
        positiveText: String = "確認"
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        val binding = DialogAlertBinding.inflate(layoutInflater)
        // A null title or content hides its view instead of showing an empty line.
        binding.titleTextView.isVisible = title != null
        binding.titleTextView.text = title
        binding.contentTextView.isVisible = content != null
        binding.contentTextView.text = content
        binding.positiveButton.text = positiveText

        val dialog = AlertDialog.Builder(this, R.style.LoadingDialogTheme)
            .setView(binding.root)
            .setOnDismissListener {
                // dialog.dismiss() in the button handler also triggers this listener. Both paths
                // check isActive so the continuation is resumed only once.
                if (continuation.isActive) continuation.resume(Unit)
            }
            .show()
        binding.positiveButton.setOnClickListenerDebounced {
            if (continuation.isActive) {
                dialog.dismiss()
                continuation.resume(Unit)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the shared permission helper, so requests made through it receive
        // their answers.
        dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
