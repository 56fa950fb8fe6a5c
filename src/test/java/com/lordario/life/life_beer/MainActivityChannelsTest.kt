/*
 * Checks, under Robolectric, that starting MainActivity installs the RxJava error handler, the
 * analytics logger and the Flutter method channels, and that each channel answers as these tests
 * expect. Each test begins in launch, which installs AndroidHost on the application and then
 * builds and sets up the activity that the channels are bound to. Replies come back as text:
 * "success" with the encoded value, "error" with code, message and details, "notImplemented", or
 * "no reply" when nothing answers within the timeout.
 */
package com.lordario.life.life_beer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.console.callChannel
import com.lordario.life.life_beer.ga.FirebaseEventAnalytics
import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    /**
     * A getter, not a stored value, so each access reads the application Robolectric made for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // The host is installed before the activity is built, so the activity's setup already runs
        // against it.
        AndroidHost.install(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Prefixes the channel with the app's namespace; whileWaiting runs while the call is pending,
     * letting a test act on whatever the call opens before the reply comes.
     */
    private fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 5_000L,
                     whileWaiting: () -> Unit = {}) =
        callChannel(activity, "com.lordario.life.beer/$channel", method, arguments, timeoutMillis, whileWaiting)

    @Test
    fun startInstallsErrorHandlerAnalyticsAndAllChannels() {
        // The !! fails the test at once if starting the activity left no handler set.
        val handler = RxJavaPlugins.getErrorHandler()!!
        // An undeliverable BLE error is swallowed: accept returns without throwing.
        handler.accept(UndeliverableException(BleException("gone")))
        // Any other error is thrown back out of the handler.
        assertThrows(IllegalStateException::class.java) { handler.accept(IllegalStateException("boom")) }

        FirebaseEventAnalytics.logEvent("start_test_event")
        // The logged event is expected to reach logcat, which ShadowLog captures.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("start_test_event") })

        // Only the prefix is checked, since the id depends on the environment;
        // deviceIdRepliesAndroidId pins the value.
        assertTrue(call("DeviceId", "GET_DEVICE_ID_METHOD").startsWith("success"))
        assertEquals("success null", call("notification", "clearAllNotification"))
        // Called without a "permission" argument, the channel answers the bad input error.
        assertEquals("error \"bad input\" null null", call("Permission", "CHECK_PERMISSION_STATUS_METHOD_NAME"))
        // No phone account has been registered yet, so the channel reports false.
        assertEquals("success false", call("Telecom", "GET_PHONE_ACCOUNT_ENABLED_METHOD_NAME"))
        assertEquals("error \"bad input\" null null", call("Tutk", "TUTK_SEND_COMMAND_METHOD_NAME"))
        assertEquals("error \"bad input\" null null", call("webView", "OPEN_WEB_VIEW_METHOD_NAME"))
        // A bound channel stays silent on a method it doesn't know; an unbound one answers notImplemented.
        assertEquals("no reply", call("tapPay", "unknown", timeoutMillis = 200L))
        assertEquals("notImplemented", call("unbound", "unknown"))
    }

    @Test
    fun deviceIdRepliesAndroidId() {
        // Robolectric lets the test write ANDROID_ID, and the reply carries it as a quoted string.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("success \"a1b2c3\"", call("DeviceId", "GET_DEVICE_ID_METHOD"))
    }

    @Test
    fun clearAllNotificationRemovesPostedNotifications() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts one notification with id 7 so that clearing has something to remove.
        manager.notify(7, Notification.Builder(app, "channel").setSmallIcon(R.mipmap.ic_launcher).build())
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals("success null", call("notification", "clearAllNotification"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun permissionChannelOpensSettingsChecksAndRequests() {
        // Besides replying, the call starts the app's details settings page for this package.
        assertEquals("success null", call("Permission", "GO_APP_DETAIL_SETTING"))
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The reply is the PackageManager result: 0 for a granted permission, -1 for a denied one.
        assertEquals("success 0", call("Permission", "CHECK_PERMISSION_STATUS_METHOD_NAME", mapOf("permission" to Manifest.permission.CAMERA)))
        assertEquals("success -1", call("Permission", "CHECK_PERMISSION_STATUS_METHOD_NAME", mapOf("permission" to Manifest.permission.RECORD_AUDIO)))

        // The runtime request waits on the permission dialog; whileWaiting answers it through
        // AndroidHost, and the reply uses the same 0 and -1 codes.
        fun request(grant: Boolean) = call("Permission", "REQUEST_PERMISSION_RUNTIME_METHOD_NAME",
            mapOf("permission" to Manifest.permission.RECORD_AUDIO)) { AndroidHost.answerPermissionRequest(activity, grant) }
        assertEquals("success -1", request(grant = false))
        assertEquals("success 0", request(grant = true))
        assertEquals("error \"bad input\" null null", call("Permission", "REQUEST_PERMISSION_RUNTIME_METHOD_NAME"))
    }
}
