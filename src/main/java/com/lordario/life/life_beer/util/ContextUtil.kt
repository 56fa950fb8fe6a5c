/*
 * Reads facts about the app from a Context.
 */
package com.lordario.life.life_beer.util

import android.content.Context

object ContextUtil {
    /**
     * The application's label as the launcher shows it.
     */
    fun getApplicationName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()
}
