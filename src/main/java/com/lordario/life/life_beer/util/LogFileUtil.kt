/*
 * Keeps one log file per call session under the app's files directory. startNewLogSession names
 * the session; each append writes a time-stamped line to that session's file, the first one
 * preceded by the session title; terminateLogSession ends it, after which appends are dropped
 * until the next session starts.
 */
package com.lordario.life.life_beer.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogFileUtil {
    private const val TAG = "LogFileUtil"
    private const val LOG_DIRECTORY = "session_logs"

    private var sessionTitle: String? = null
    private var sessionFileName: String? = null

    @Synchronized
    fun startNewLogSession(title: String, key: String) {
        sessionTitle = title
        sessionFileName = "${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}_$key.log"
    }

    @Synchronized
    fun appendTextToSessionLogFile(context: Context, text: String) {
        val fileName = sessionFileName ?: return
        try {
            val file = File(File(context.filesDir, LOG_DIRECTORY).apply { mkdirs() }, fileName)
            if (!file.exists()) {
                file.appendText("$sessionTitle\n")
            }
            file.appendText("${SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(Date())} $text\n")
        } catch (e: Exception) {
            Log.e(TAG, "appendTextToSessionLogFile fail", e)
        }
    }

    @Synchronized
    fun terminateLogSession() {
        sessionTitle = null
        sessionFileName = null
    }
}
