/*
 * Robolectric tests of the common Android extensions: suspend wrappers for activity results,
 * permission requests and service binding, intent extras built from a map, component starting and
 * running-service lookup, a debounced click listener and Date arithmetic. The suspend wrappers are
 * driven through startUnconfined, so each request is already issued before the test goes on. The
 * test then plays the system's answer through dispatchActivityResult or
 * dispatchRequestPermissionsResult and reads the outcome from the Deferred without waiting.
 * Request codes are read back from the activity's shadow, and that is how each answer is matched
 * to its request.
 */
package com.lordario.common

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.view.View
import com.lordario.common.activity.extension.ActivityCancelResultException
import com.lordario.common.activity.extension.dispatchActivityResult
import com.lordario.common.activity.extension.startActivityForResultSuspend
import com.lordario.common.context.extension.isServiceRunning
import com.lordario.common.context.extension.startActivity
import com.lordario.common.context.extension.startForegroundService
import com.lordario.common.context.extension.startService
import com.lordario.common.date.extension.add
import com.lordario.common.intent.extension.putExtras
import com.lordario.common.permission.exception.PermissionsNotGrantedException
import com.lordario.common.permission.extension.dispatchRequestPermissionsResult
import com.lordario.common.permission.extension.requestPermissionsSuspend
import com.lordario.common.service.ServiceInstanceBinder
import com.lordario.common.service.extension.bindServiceSuspend
import com.lordario.common.view.extension.setOnClickListenerDebounced
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * An empty activity that serves only as a target class for started intents.
 */
class TargetActivity : Activity()

/**
 * Its binder hands out the service object itself, which the result of bindServiceSuspend exposes
 * as serviceInstance.
 */
class TargetService : Service() {
    inner class Binder : ServiceInstanceBinder() {
        override val serviceInstance: Service get() = this@TargetService
    }

    /**
     * Each bind gets a new Binder tied to this service instance.
     */
    override fun onBind(intent: Intent?): IBinder = Binder()
}

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CommonLibraryTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Unconfined with UNDISPATCHED runs the block on the test thread up to its first suspension.
     * The request is therefore already started when async returns, and a later dispatch resumes it
     * on the spot, so isCompleted and getCompleted can read the outcome with no waiting.
     * GlobalScope and getCompleted are why the opt-ins above are needed.
     */
    private fun <T> startUnconfined(block: suspend () -> T) =
        GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { block() }

    @Test
    fun startActivityForResultSuspendResumesWithDataOrCancels() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val ok = startUnconfined { activity.startActivityForResultSuspend<TargetActivity>(mapOf("k" to "v")) }
        // The shadow pops the intent and request code of the latest startActivityForResult.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TargetActivity::class.java.name, started.intent.component!!.className)
        assertEquals("v", started.intent.getStringExtra("k"))
        // A result for another request code is left alone.
        activity.dispatchActivityResult(started.requestCode + 1, Activity.RESULT_OK, Intent())
        // Still pending, because only the matching request code resumes it.
        assertFalse(ok.isCompleted)
        val data = Intent().putExtra("answer", 42)
        activity.dispatchActivityResult(started.requestCode, Activity.RESULT_OK, data)
        // The result Intent itself comes back, not a copy.
        assertSame(data, ok.getCompleted())

        val cancelled = startUnconfined { activity.startActivityForResultSuspend<TargetActivity>() }
        val code = shadowOf(activity).nextStartedActivityForResult.requestCode
        activity.dispatchActivityResult(code, Activity.RESULT_CANCELED, null)
        // Cancelling fails the call with ActivityCancelResultException rather than returning null.
        assertTrue(cancelled.getCompletionExceptionOrNull() is ActivityCancelResultException)

        // Two requests pending at once each get their own result.
        val first = startUnconfined { activity.startActivityForResultSuspend<TargetActivity>() }
        val firstCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        val second = startUnconfined { activity.startActivityForResultSuspend<TargetActivity>() }
        // The second request is answered first, with no data, and completes with null.
        activity.dispatchActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, null)
        activity.dispatchActivityResult(firstCode, Activity.RESULT_OK, data)
        // The first request still got its own data, so results are matched by request code, not by
        // the order they arrive in.
        assertSame(data, first.getCompleted())
        assertNull(second.getCompleted())
    }

    @Test
    fun requestPermissionsSuspendGrantsOrNamesTheRefusedOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        app.grantPermissions(Manifest.permission.CAMERA)
        val held = startUnconfined { activity.requestPermissionsSuspend(arrayOf(Manifest.permission.CAMERA)) }
        // A permission that is already held returns true without asking, and no request reaches
        // the activity.
        assertTrue(held.getCompleted())
        assertNull(shadowOf(activity).lastRequestedPermission)

        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val refused = startUnconfined { activity.requestPermissionsSuspend(asked) }
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(asked, request.requestedPermissions)
        // CAMERA is granted and RECORD_AUDIO is denied, so the call fails.
        activity.dispatchRequestPermissionsResult(request.requestCode, asked,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        val notGranted = refused.getCompletionExceptionOrNull() as PermissionsNotGrantedException
        // The exception names only the refused permission.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), notGranted.permissions.map { it.permission })

        // An interrupted dialog delivers empty arrays: that grants nothing.
        val interrupted = startUnconfined { activity.requestPermissionsSuspend(asked) }
        // Delivers empty permission and result arrays for the pending request code.
        activity.dispatchRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), intArrayOf())
        assertTrue(interrupted.getCompletionExceptionOrNull() is PermissionsNotGrantedException)
    }

    @Test
    fun putExtrasRoutesEachTypeAndSkipsUnsupported() {
        val bundle = Bundle().apply { putString("inner", "x") }
        // One map of mixed values; each is put with the Intent overload for its type.
        val intent = Intent().putExtras(mapOf(
            "int" to 1, "long" to 2L, "bool" to true, "double" to 1.5, "string" to "s", "bundle" to bundle,
            "ints" to intArrayOf(1, 2), "chars" to StringBuilder("cs"), "date" to Date(7), "unsupported" to Any(),
        ))
        assertEquals(1, intent.getIntExtra("int", 0))
        assertEquals(2L, intent.getLongExtra("long", 0))
        assertTrue(intent.getBooleanExtra("bool", false))
        assertEquals(1.5, intent.getDoubleExtra("double", 0.0), 0.0)
        assertEquals("s", intent.getStringExtra("string"))
        assertEquals("x", intent.getBundleExtra("bundle")!!.getString("inner"))
        assertArrayEquals(intArrayOf(1, 2), intent.getIntArrayExtra("ints"))
        // A StringBuilder is stored as a CharSequence extra.
        assertEquals("cs", intent.getCharSequenceExtra("chars").toString())
        // A Date travels as a Serializable extra.
        assertEquals(Date(7), intent.getSerializableExtra("date"))
        // A value of an unsupported type is left out silently, with no exception.
        assertFalse(intent.hasExtra("unsupported"))
    }

    @Test
    fun contextStartsComponentsAndFindsRunningServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        context.startActivity<TargetActivity>(flags = Intent.FLAG_ACTIVITY_NEW_TASK, extras = mapOf("a" to 1))
        app.nextStartedActivity.let {
            assertEquals(TargetActivity::class.java.name, it.component!!.className)
            // Because the flags are compared for equality, the given flag must be the only one
            // set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags)
            assertEquals(1, it.getIntExtra("a", 0))
        }
        context.startService<TargetService>(action = "act")
        // startService takes an action as well as extras.
        assertEquals("act", app.nextStartedService.action)
        context.startForegroundService<TargetService>(extras = mapOf("b" to "c"))
        // The foreground variant passes its extras in the same way.
        assertEquals("c", app.nextStartedService.getStringExtra("b"))

        // With no running services reported, the lookup returns false.
        assertFalse(context.isServiceRunning(TargetService::class.java))
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Reports one running service whose component is TargetService; isServiceRunning then
        // finds it by class.
        shadowOf(manager).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(context, TargetService::class.java)
        }))
        assertTrue(context.isServiceRunning(TargetService::class.java))
    }

    @Test
    fun bindServiceSuspendReturnsTheConnectionHoldingTheInstance() {
        // Creates the service through its lifecycle, so onBind can be called on it directly.
        val service = Robolectric.setupService(TargetService::class.java)
        // Robolectric answers binds to this component with that binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, TargetService::class.java), service.onBind(null))
        val bound = startUnconfined { context.bindServiceSuspend<TargetService>() }
        // The connection callback is posted to the main looper, and idling the looper lets the
        // suspended bind resume.
        shadowOf(Looper.getMainLooper()).idle()
        // The instance comes back through the binder, so it is the very service created above.
        assertSame(service, bound.getCompleted().serviceInstance)
    }

    @Test
    fun debouncedClickDropsASecondClickInsideTheWindow() {
        val view = View(context)
        var clicks = 0
        // Each accepted click opens a 300 ms window.
        view.setOnClickListenerDebounced(300L) { clicks++ }
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // idle() runs queued work without moving the clock, so this click is still inside the
        // window and is dropped.
        view.performClick()
        assertEquals(1, clicks)
        // Moves the clock forward 350 ms, past the 300 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun dateAddNormalisesOverflow() {
        // Parses and formats with the same default time zone, so the checks do not depend on which
        // zone that is.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val start = format.parse("2024-01-31 10:00:00")!!
        // January 31 plus one month has no February 31, so the day is cut to the 29th, the last
        // day of February in 2024.
        assertEquals("2024-02-29 10:00:00", format.format(start.add(month = 1)))
        // Adding one year and one month gives 2025-02-28, the extra day rolls that to March 1, and
        // each time field gains one.
        assertEquals("2025-03-01 11:01:01", format.format(start.add(year = 1, month = 1, date = 1, hour = 1, minute = 1, second = 1)))
        // add returns a new Date and leaves start unchanged.
        assertEquals("2024-01-31 10:00:00", format.format(start))
    }
}
