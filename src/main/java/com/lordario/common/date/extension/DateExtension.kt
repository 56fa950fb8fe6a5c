/*
 * Shifts a Date by calendar fields and returns a new Date, leaving the receiver unchanged.
 */
package com.lordario.common.date.extension

import java.util.Calendar
import java.util.Date

fun Date.add(year: Int = 0, month: Int = 0, date: Int = 0, hour: Int = 0, minute: Int = 0, second: Int = 0): Date {
    return Calendar.getInstance().run {
        time = this@add
        // Fields are added from year down to second, and Calendar normalizes overflow. For
        // example, Jan 31 plus one month gives Feb 28 or 29, and one more day then gives Mar 1.
        add(Calendar.YEAR, year)
        add(Calendar.MONTH, month)
        add(Calendar.DATE, date)
        add(Calendar.HOUR, hour)
        add(Calendar.MINUTE, minute)
        add(Calendar.SECOND, second)
        time
    }
}
