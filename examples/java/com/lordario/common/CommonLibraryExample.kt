/*
 * The README's example of the common library (com.lordario.common), run under Robolectric like the
 * start: it moves a date with Date.add, starts a screen of its own with Context.startActivity<T>
 * (flags and extras) and binds a service of its own with Context.bindServiceSuspend<T>, printing
 * what came back each time.
 */
package com.lordario.common

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import com.lordario.common.context.extension.startActivity
import com.lordario.common.date.extension.add
import com.lordario.common.service.ServiceInstanceBinder
import com.lordario.common.service.ServiceInstanceConnection
import com.lordario.common.service.extension.bindServiceSuspend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class CommonLibraryExample {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(CommonLibraryExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /** The example's own screen, only started. */
    class GreetingActivity : Activity()

    /** The example's own service, which hands its instance to whoever binds. */
    class CounterService : Service() {
        override fun onBind(intent: Intent?): IBinder = object : ServiceInstanceBinder() {
            override val serviceInstance: Service get() = this@CounterService
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val date = format.parse("2026-01-31 10:00:00")!!
        println("Date.add: ${format.format(date)} plus 1 month is ${format.format(date.add(month = 1))}, " +
            "plus 1 month and 1 day is ${format.format(date.add(month = 1, date = 1))}, " +
            "minus 2 hours is ${format.format(date.add(hour = -2))}")

        app.startActivity<GreetingActivity>(Intent.FLAG_ACTIVITY_NEW_TASK, mapOf("greeting" to "hello", "count" to 3))
        val started = shadowOf(app).nextStartedActivity
        val extras = started.extras!!.let { bundle -> bundle.keySet().sorted().associateWith { bundle.get(it) } }
        println("startActivity: ${started.component!!.className}, flags 0x${Integer.toHexString(started.flags)}, extras $extras")

        // Android creates the service and hands its binder to the one who binds.
        val service = Robolectric.setupService(CounterService::class.java)
        val intent = Intent(app, CounterService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        var connection: ServiceInstanceConnection<CounterService>? = null
        CoroutineScope(Dispatchers.Main).launch { connection = app.bindServiceSuspend<CounterService>() }
        shadowOf(Looper.getMainLooper()).idle()
        val instance = connection?.serviceInstance
        println("bindServiceSuspend: ${instance?.javaClass?.name}, the instance Android created: ${instance === service}")
    }
}
