@file:JvmName("FlowBasedSagaExecutorKt")

package ca.solreno.kstate.saga

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Wrap this executor as a flow-based [FlowBasedSagaExecutor] that emits its events
 * to an internal `SharedFlow`. An executor that is already flow-based is returned as is.
 */
fun <C, R : Any> SagaExecutor<C, R>.asFlow(): FlowBasedSagaExecutor<C, R> =
    (this as? FlowBasedSagaExecutor<C, R>) ?: FlowBasedSagaExecutor(this)

/**
 * Run the saga and return a cold [Flow] that emits the events observed during this
 * execution, then completes.
 *
 * Each execution registers a temporary [SagaMonitor] that is removed after the saga
 * finishes, whether it returns or throws.
 *
 * @param timeout optional maximum execution time.
 */
fun <C, R : Any> SagaExecutor<C, R>.executeToFlow(
    context: C,
    coroutineContext: kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext,
    timeout: kotlin.time.Duration? = null,
): Flow<SagaEvent> = channelFlow {
    // send suspends when the channel buffer is full, so a slow collector slows the saga.
    val monitor = object : SagaMonitor {
        override suspend fun onSagaEvent(event: SagaEvent) {
            send(event)
        }
    }
    // Registered before execute so no event from this run is missed.
    addMonitor(monitor)
    try {
        execute(context, coroutineContext, timeout)
    } finally {
        // Runs on return, throw or cancellation, so the monitor never outlives the flow.
        removeMonitor(monitor)
    }
}
