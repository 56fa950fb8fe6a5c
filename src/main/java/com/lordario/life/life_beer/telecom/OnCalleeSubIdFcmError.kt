/*
 * Reacts to an error by emitting null to the collector, and the throwable is ignored.
 */
package com.lordario.life.life_beer.telecom

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<String?>.onCalleeSubIdFcmError(e: Throwable) {
    emit(null)
}
