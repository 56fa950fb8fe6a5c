/*
 * Gives telecom connections a readable state label for logging. Each known state constant maps to
 * its own name, and any other value maps to UNKNOWN.
 */
package com.lordario.life.life_beer.telecom

import android.telecom.Connection

val Connection.stateName: String
    get() = when (state) {
        Connection.STATE_ACTIVE -> "ACTIVE"
        Connection.STATE_DIALING -> "DIALING"
        Connection.STATE_DISCONNECTED -> "DISCONNECTED"
        Connection.STATE_HOLDING -> "HOLDING"
        Connection.STATE_INITIALIZING -> "INITIALIZING"
        Connection.STATE_NEW -> "NEW"
        Connection.STATE_PULLING_CALL -> "PULLING_CALL"
        Connection.STATE_RINGING -> "RINGING"
        else -> "UNKNOWN"
    }
