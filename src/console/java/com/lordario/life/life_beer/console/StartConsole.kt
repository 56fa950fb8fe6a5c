/*
 * The app's start. Robolectric launches the app as Android does (the Application, then the
 * launcher activity that the manifest names), and each line read from standard input is then a
 * Dart-side call, "CHANNEL METHOD [JSON arguments]", delivered through the Flutter engine's binary
 * messenger; its reply is printed on one line. Lines that begin with a host command (see
 * hostCommands) stand for the other parties the app talks to, or for the user on a screen the app
 * opened (screen, type, press, back). App logs go to standard error.
 */
package com.lordario.life.life_beer.console

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lordario.life.life_beer.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartConsole {
    companion object {
        /** How long a call's line waits for its reply before the next line is read. */
        private const val CALL_WAIT_MILLIS = 3_000L

        /** How long the app is left to react to a host command before the next line is read. */
        private const val HOST_COMMAND_WAIT_MILLIS = 300L

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartConsole::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** Turns JSON into the plain values a Dart call carries: Map, List, String, numbers, Boolean, null. */
        fun toDart(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { toDart(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { toDart(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value)?.toString() ?: JSONObject.quote(value.toString())
        }
    }

    lateinit var activity: FlutterActivity

    private val pending = mutableListOf<PendingReply>()

    /**
     * Host commands: the first word of the line, and what it does with the rest.
     */
    private val hostCommands = mutableMapOf<String, (String) -> Unit>(
        "wait" to { seconds -> idleFor((seconds.toDoubleOrNull() ?: 1.0).times(1000).toLong()) },
        "permission" to { answer -> answerPermissionRequest(answer == "grant") },
        "screen" to { _ -> printScreen(shownScreen) },
        "type" to { rest -> typeInto(rest.substringBefore(' '), rest.substringAfter(' ', "")) },
        "back" to { _ -> onScreen().onBackPressed() },
        "pref" to { keyAndValue -> CallHost.dartPreferenceCommand(keyAndValue) },
        "push" to { json -> CallHost.pushCommand(json) },
        "api" to { unitAndSubId -> CallHost.communityApiCommand(unitAndSubId) },
        "doorphone" to { action -> CallHost.doorPhoneCommand(action) },
        "telecom" to { action -> CallHost.telecomCommand(action, activity) },
        "press" to { name -> press(name) },
        "device" to DoorPhone.install(),
        "sdk" to TunnelServices::sdk,
        "service" to TunnelServices::service,
        "intercom" to IntercomHost.install(),
    )

    @Test
    fun run() {
        ShadowLog.stream = System.err
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launchIntent.component!!.className) as Class<out Activity>
        AndroidHost.install(context)
        // A device has an id of its own; Robolectric's has none until one is set.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(16))
        activity = Robolectric.buildActivity(launcher, launchIntent).setup().get() as FlutterActivity
        println("started ${launcher.simpleName}; type CHANNEL METHOD [JSON arguments]")
        System.`in`.bufferedReader().lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                try {
                    val word = line.substringBefore(' ')
                    val rest = line.substringAfter(' ', "").trim()
                    hostCommands[word]?.let {
                        it(rest)
                        pumpUntil(HOST_COMMAND_WAIT_MILLIS) { false }
                    } ?: call(word, rest)
                } catch (e: Exception) {
                    println("failed: $e")
                }
                showScreenChange()
                printReplies()
            }
        pumpUntil(CALL_WAIT_MILLIS) { pending.all { it.reply != null } }
        printReplies()
        pending.forEach { println("${it.label} -> no reply") }
    }

    private fun call(channel: String, methodAndArguments: String) {
        val method = methodAndArguments.substringBefore(' ')
        val argumentsJson = methodAndArguments.substringAfter(' ', "").trim()
        val arguments = if (argumentsJson.isEmpty()) null else toDart(JSONTokener(argumentsJson).nextValue())
        val call = sendCall(activity, channel, method, arguments)
        pending += call
        pumpUntil(CALL_WAIT_MILLIS) { call.reply != null || AndroidHost.topScreen(activity) !== shownScreen }
        // What the handler asked of Android before it replied (a service started or stopped) is done before the next line.
        AndroidHost.pump(RuntimeEnvironment.getApplication())
    }

    /** The app's screen the user sees over the Flutter UI, if any. */
    private var shownScreen: Activity? = null

    private fun onScreen() = shownScreen ?: throw IllegalStateException("no screen is open")

    /** A dialog shown over the screen, if any. */
    private var shownDialog: Dialog? = null

    /** What the user can touch: the dialog if one is showing, else the screen. */
    private fun onTop(): View = shownDialog?.takeIf { it.isShowing }?.window?.decorView ?: onScreen().window.decorView

    private var shownToast: Any? = null

    private fun showScreenChange() {
        ShadowToast.getLatestToast()?.takeIf { it !== shownToast }?.let {
            shownToast = it
            println("toast \"${ShadowToast.getTextOfLatestToast()}\"")
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== shownDialog }?.let {
            shownDialog = it
            println("dialog")
            describe(it.window!!.decorView)
        }
        val top = AndroidHost.topScreen(activity)
        if (top === shownScreen) return
        shownScreen = top
        if (top == null) println("screen closed") else printScreen(top)
    }

    private fun printScreen(screen: Activity?) {
        if (screen == null) return println("no screen is open")
        println("screen ${screen.javaClass.simpleName}")
        describe(screen.window.decorView)
    }

    /** Prints what a screen or dialog shows: texts, fields (by hint, without spaces), buttons (by id) and web pages. */
    private fun describe(view: View) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        when (view) {
            is WebView -> println("  page ${shadowOf(view).lastLoadedUrl}")
            is EditText -> println("  field ${view.hint.toString().replace(" ", "")}: \"${view.text}\"")
            is Button -> println("  button $name \"${view.text}\"${if (view.isEnabled) "" else " (disabled)"}")
            is TextView -> if (view.text.isNotEmpty()) println("  text \"${view.text}\"")
            is ImageView -> if (view.hasOnClickListeners()) println("  button $name (${view.contentDescription})")
            is ViewGroup -> (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
        }
    }

    /** The user can press only a button that is enabled. */
    private fun press(name: String) {
        val button = onTop().findViewById<View>(R.id::class.java.getField(name).getInt(null))!!
        if (button.isEnabled) button.performClick() else println("$name is disabled")
    }

    private fun typeInto(field: String, text: String) {
        fun find(view: View): EditText? = when {
            view is EditText && view.hint.toString().replace(" ", "").equals(field, ignoreCase = true) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        (find(onScreen().window.decorView) ?: throw IllegalArgumentException("no field $field")).setText(text)
        printScreen(shownScreen)
    }

    /**
     * Prints the replies that have come in; a reply that waits on the user or the system (a
     * permission answer, a screen) is printed when it comes.
     */
    private fun printReplies() {
        pending.removeAll { call -> call.reply?.also { println("${call.label} -> $it") } != null }
    }

    private fun answerPermissionRequest(grant: Boolean) {
        val permissions = AndroidHost.answerPermissionRequest(activity, grant) ?: return println("no permission request")
        println("permission ${if (grant) "granted" else "denied"}: ${permissions.joinToString()}")
    }

    private fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        println("waited ${millis / 1000.0} s")
    }
}

/**
 * One Dart-side call in flight; its reply, once the handler answers, as one line: "success JSON",
 * "error CODE MESSAGE DETAILS" or "notImplemented".
 */
class PendingReply(val label: String) : MethodChannel.Result {
    @Volatile
    var reply: String? = null

    override fun success(result: Any?) {
        reply = "success ${StartConsole.toJson(result)}"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply = "error ${StartConsole.toJson(errorCode)} ${StartConsole.toJson(errorMessage)} ${StartConsole.toJson(errorDetails?.toString())}"
    }

    override fun notImplemented() {
        reply = "notImplemented"
    }
}

/**
 * Delivers one Dart-side call through the engine's binary messenger.
 */
fun sendCall(activity: FlutterActivity, channel: String, method: String, arguments: Any? = null): PendingReply =
    PendingReply("$channel $method").also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it)
    }

/**
 * Runs the main looper and the host's services until the condition holds or the time is up.
 */
fun pumpUntil(timeoutMillis: Long, whileWaiting: () -> Unit = {}, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition() && System.currentTimeMillis() < deadline) {
        AndroidHost.pump(RuntimeEnvironment.getApplication())
        whileWaiting()
        if (!condition()) Thread.sleep(10)
    }
}

/**
 * Sends a call and waits for its reply; whileWaiting plays the user or the system meanwhile.
 */
fun callChannel(activity: FlutterActivity, channel: String, method: String, arguments: Any? = null,
                timeoutMillis: Long = 15_000L, whileWaiting: () -> Unit = {}): String {
    val pending = sendCall(activity, channel, method, arguments)
    pumpUntil(timeoutMillis, whileWaiting) { pending.reply != null }
    return pending.reply ?: "no reply"
}
