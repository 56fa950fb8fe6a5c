/*
 * Forwards each value downstream, then zeroes the shared retry counter so that retryWithTimeout's
 * loop stops.
 */
package com.lordario.life.life_beer.telecom

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * @see [FlowCollector], used to stop retrying once a calleesubid is emitted.
 */
internal class RetryingCollector(
    private val downstream: FlowCollector<String?>,
    private val remainingRetries: Ref.IntRef,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        downstream.emit(value)
        // A value that arrives counts as success even if the timeout fires afterwards, because the
        // counter then drops to -1 and the loop still ends.
        remainingRetries.element = 0
    }
}
