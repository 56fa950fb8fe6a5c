/*
 * The door phone at the far end of the Tutk tunnel: the host's part that the com.tutk.IOTC
 * stand-in leaves to its caller. Once installed it does what a door phone does on each session the
 * app opens: it announces itself on the command channel ("[0)": its SID 0, protocol V2) when the
 * app connects and again every half second while the session is open, and it keeps what the app
 * sends it there, so that a session's commands can still be read after it has closed. The console's
 * "device send TEXT" sends TEXT to the app on the newest open session (text other than an
 * announcement is the door phone's status); "device read" prints the next command the app sent on
 * the newest session.
 */
package com.lordario.life.life_beer.console

import com.tutk.IOTC.IOTCAPIs
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

object DoorPhone {
    /** The channel that carries the announcement, the status and the app's commands. */
    private const val COMMAND_CHANNEL = 1
    private const val ANNOUNCEMENT = "[0)"
    private const val ANNOUNCE_EVERY_MILLIS = 500L
    private const val LISTEN_EVERY_MILLIS = 20L
    private const val MAX_SESSIONS = 64

    /** A session the app opened: the UID and credentials it connected with, and what it sent. */
    class Session(val sid: Int, val uid: String, val auth: ByteArray) {
        val received = LinkedBlockingQueue<String>()
        @Volatile
        var open = true
        var announcedAt = 0L

        /** The next command the app sent on this session, waiting up to timeoutMillis; null if none came. */
        fun read(timeoutMillis: Long = 2_000L): String? {
            pumpUntil(timeoutMillis) { received.isNotEmpty() }
            return received.poll()
        }
    }

    /** The sessions in the order the app opened them, closed ones included. */
    val sessions = CopyOnWriteArrayList<Session>()

    private val listener by lazy {
        thread(isDaemon = true, name = "door phone") {
            while (true) {
                (0 until MAX_SESSIONS).forEach(::listen)
                Thread.sleep(LISTEN_EVERY_MILLIS)
            }
        }
    }

    /** Puts the door phone at the far end of every session; returns the console's `device` command. */
    fun install(): (String) -> Unit {
        listener
        return ::command
    }

    fun session(uid: String): Session? = sessions.lastOrNull { it.uid == uid }

    private fun listen(sid: Int) {
        val uid = IOTCAPIs.deviceUid(sid)
        val known = sessions.lastOrNull { it.sid == sid && it.open }
        if (known != null && known.uid != uid) known.open = false // closed, or its slot taken by another connect
        val session = known?.takeIf { it.open }
            ?: Session(sid, uid ?: return, IOTCAPIs.deviceAuth(sid) ?: return).also(sessions::add)
        while (true) session.received += String(IOTCAPIs.deviceRead(sid, COMMAND_CHANNEL, 0L) ?: break)
        val now = System.currentTimeMillis()
        if (now - session.announcedAt >= ANNOUNCE_EVERY_MILLIS) {
            session.announcedAt = now
            IOTCAPIs.deviceWrite(sid, COMMAND_CHANNEL, ANNOUNCEMENT.toByteArray())
        }
    }

    fun command(line: String) {
        val text = line.substringAfter(' ', "")
        when (line.substringBefore(' ')) {
            "send" -> {
                val session = sessions.lastOrNull { it.open } ?: return println("device: no session")
                println("device sent $text: ${IOTCAPIs.deviceWrite(session.sid, COMMAND_CHANNEL, text.toByteArray())}")
            }
            "read" -> {
                val session = sessions.lastOrNull() ?: return println("device: no session")
                println("device read ${session.read() ?: "nothing"}")
            }
            else -> println("device send TEXT | device read")
        }
    }
}
