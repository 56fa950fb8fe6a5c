package com.lordario.life.life_beer.telecom

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collect the flow into the downstream collector.
 * @see RetryingCollector, used to stop retrying once a calleesubid is emitted.
 */
internal suspend fun Flow<String>.collectWithRetry(
    downstream: FlowCollector<String?>,
    remainingRetries: Ref.IntRef,
) = this@collectWithRetry.collect(RetryingCollector(downstream, remainingRetries))
