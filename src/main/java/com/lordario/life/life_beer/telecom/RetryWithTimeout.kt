/*
 * Collects a flow repeatedly, each attempt under a timeout, until it emits a value or the retries
 * run out.
 */
package com.lordario.life.life_beer.telecom

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/**
 * Retry the subscription of the flow when a timeout occurs, and the calleesubid is not emitted.
 * Stops retrying once a calleesubid is emitted.
 */
internal suspend fun FlowCollector<String?>.retryWithTimeout(
    retries: Int,
    timeoutMillis: Long,
    flow: Flow<String>
) {
    // IntRef lets RetryingCollector zero this count from inside the collection, so retries=3
    // allows three timed-out attempts.
    val remainingRetries = Ref.IntRef().apply { element = retries }

    // If retries is zero or less, nothing is collected or emitted.
    while (remainingRetries.element > 0) {
        try {
            // Only TimeoutCancellationException is caught, so other errors reach the caller.
            withTimeout(timeoutMillis) {
                flow.collectWithRetry(this@retryWithTimeout, remainingRetries)
            }
        } catch (e: TimeoutCancellationException) {
            // each timeout uses up one retry
            remainingRetries.element--
        }
    }
}
