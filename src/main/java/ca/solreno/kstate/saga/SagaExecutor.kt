package ca.solreno.kstate.saga

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

/**
 * Executor for saga definitions.
 *
 * @param C The type of user-provided context
 * @param R The type of the saga result
 */
interface SagaExecutor<C, R> {

    /**
     * Executes the saga with the given context.
     *
     * @param context The user-provided context
     * @return The result of the saga execution
     */
    suspend fun execute(context: C): SagaResult<R>

    /**
     * Executes the saga with coroutine context and timeout.
     *
     * @param context The user-provided context
     * @param coroutineContext Optional coroutine context (defaults to [kotlin.coroutines.EmptyCoroutineContext])
     * @param timeout Optional timeout duration
     * @return The result of the saga execution
     */
    suspend fun execute(
        context: C,
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        timeout: Duration? = null
    ): SagaResult<R>

    /**
     * Adds a monitor for saga events.
     */
    fun addMonitor(monitor: SagaMonitor)

    /**
     * Removes a monitor.
     */
    fun removeMonitor(monitor: SagaMonitor)
}
