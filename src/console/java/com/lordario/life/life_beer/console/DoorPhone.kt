/*
 * The door phone at the far end of the Tutk tunnel: the host's part that the com.tutk.IOTC
 * stand-in leaves to its caller. It talks on the command channel of the newest session the app
 * opened: "device send TEXT" sends TEXT to the app ("[0)" announces the door phone, so the app's
 * commands reach it; other text is its status), "device read" prints the next command the app sent.
 */
package com.lordario.life.life_beer.console

import com.tutk.IOTC.IOTCAPIs

object DoorPhone {
    /** The channel that carries the announcement, the status and the app's commands. */
    private const val COMMAND_CHANNEL = 1

    private fun session(): Int? = (0 until 64).lastOrNull { IOTCAPIs.deviceUid(it) != null }

    fun command(line: String) {
        val sid = session() ?: return println("device: no session")
        val text = line.substringAfter(' ', "")
        when (line.substringBefore(' ')) {
            "send" -> println("device sent $text: ${IOTCAPIs.deviceWrite(sid, COMMAND_CHANNEL, text.toByteArray())}")
            "read" -> {
                var packet: ByteArray? = null
                pumpUntil(2_000L) { (packet ?: IOTCAPIs.deviceRead(sid, COMMAND_CHANNEL, 0L).also { packet = it }) != null }
                println("device read ${packet?.let { String(it) } ?: "nothing"}")
            }
            else -> println("device send TEXT | device read")
        }
    }
}
