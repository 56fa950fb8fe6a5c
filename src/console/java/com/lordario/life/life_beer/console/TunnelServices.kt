/*
 * Host commands for the intercom SDK's tunnel services (com.tutk.proxy): "sdk set FIELD VALUE" plays
 * the SDK's caller setting a login or an address, and "service start|status|stop NAME" starts, queries
 * and stops RegisterService, SoleService or SysdoorService as the SDK's caller and Android would.
 */
package com.lordario.life.life_beer.console

import android.app.Service
import android.content.Intent
import com.lordario.life.life_beer.R
import org.robolectric.RuntimeEnvironment
import tw.gigatech.sdk.Parameter
import tw.gigatech.sdk.RenovaTUTK

object TunnelServices {
    /** How long "service start" waits for the service's client to start. */
    private const val START_WAIT_MILLIS = 10_000L

    private val app get() = RuntimeEnvironment.getApplication()

    init {
        // The SDK's caller gives the keep-alive notification its text and icons.
        RenovaTUTK.APPNAME_ID = app.getString(R.string.app_name)
        RenovaTUTK.g_KeepAliveMessage = "Intercom link"
        RenovaTUTK.SMALL_ICON_ID = R.mipmap.ic_launcher
        RenovaTUTK.BIG_ICON_ID = R.mipmap.ic_launcher
    }

    /** "sdk set FIELD VALUE": a String field of RenovaTUTK or Parameter. */
    fun sdk(arguments: String) {
        val words = arguments.split(' ', limit = 3)
        val field = listOf(RenovaTUTK::class.java, Parameter::class.java)
            .firstNotNullOfOrNull { type -> type.fields.find { it.name == words.getOrNull(1) && it.type == String::class.java } }
        if (words[0] != "set" || field == null) return println("usage: sdk set FIELD VALUE")
        field.set(null, words.getOrElse(2) { "" })
        println("${field.name} = ${field.get(null)}")
    }

    /** "service start|status|stop Register|Sole|Sysdoor". */
    fun service(arguments: String) {
        val (verb, name) = arguments.split(' ', limit = 2).plus("").take(2)
        @Suppress("UNCHECKED_CAST")
        val serviceClass = runCatching { Class.forName("com.tutk.proxy.${name}Service") as Class<out Service> }.getOrNull()
            ?: return println("usage: service start|status|stop Register|Sole|Sysdoor")
        when (verb) {
            "start" -> {
                app.startForegroundService(Intent(app, serviceClass))
                pumpUntil(START_WAIT_MILLIS) { AndroidHost.running(serviceClass)?.let { call(it, "getTutkStat") } == true }
                status(serviceClass)
            }
            "status" -> status(serviceClass)
            "stop" -> {
                app.stopService(Intent(app, serviceClass))
                AndroidHost.pump(app)
                println("${serviceClass.simpleName} stopped")
            }
            else -> println("usage: service start|status|stop Register|Sole|Sysdoor")
        }
    }

    private fun call(target: Any, method: String, vararg arguments: Int): Any? =
        target.javaClass.getMethod(method, *Array(arguments.size) { Int::class.javaPrimitiveType }).invoke(target, *arguments.toTypedArray())

    /** What a bound component reads: the client's status details only once it has started. */
    private fun status(serviceClass: Class<out Service>) {
        val service = AndroidHost.running(serviceClass) ?: return println("${serviceClass.simpleName} not running")
        val up = call(service, "getTutkStat") == true
        val binder = service.onBind(Intent(app, serviceClass))!!
        println("${serviceClass.simpleName}: tutk=$up binder=${call(binder, "getTutkStat")} alive=${call(service, "Get_Tutk_Statu")}" +
            if (up) " sip=${call(service, "Get_PdvSipStatus", 0)} pdv410x=${StartConsole.toJson(call(service, "Get_Pdv410xStatus"))}" else "")
    }
}
