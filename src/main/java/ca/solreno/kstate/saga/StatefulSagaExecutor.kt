package ca.solreno.kstate.saga

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

/**
 * Stateful Saga Executor with support for custom state types.
 *
 * @param C Context type
 * @param R Result type
 * @param S State type
 */

interface StatefulSagaExecutor<C : Any, R, S> {
    suspend fun execute(context: C): StatefulSagaResult<R, S>

    /**
     * Overload that also takes a coroutine context, empty by default, and an optional timeout,
     * null by default.
     */
    suspend fun execute(
        context: C,
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        timeout: Duration? = null
    ): StatefulSagaResult<R, S>

    /**
     * Monitors can be attached or detached on an already built executor.
     */
    fun addMonitor(monitor: SagaMonitor)
    fun removeMonitor(monitor: SagaMonitor)
}
