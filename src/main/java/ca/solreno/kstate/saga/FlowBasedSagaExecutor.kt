package ca.solreno.kstate.saga

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow

/**
 * A flow-based SagaExecutor implementation that collects saga events into a
 * [SharedFlow] for reactive consumption.
 *
 * @param C Saga context type
 * @param R Saga result type
 */
class FlowBasedSagaExecutor<C, R : Any>(
    private val delegate: SagaExecutor<C, R>
) : SagaExecutor<C, R> {

    /**
     * With no replay, subscribers joining late miss earlier events. Up to 64 events buffer for
     * slow subscribers before emit suspends.
     */
    private val _events = MutableSharedFlow<SagaEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )

    /**
     * Reactive stream of saga lifecycle events.
     */
    val events: SharedFlow<SagaEvent> = _events.asSharedFlow()

    /**
     * Registered once per wrapper and never removed, so events from every execution reach the
     * shared flow.
     */
    init {
        delegate.addMonitor(object : SagaMonitor {
            override suspend fun onSagaEvent(event: SagaEvent) {
                // Suspends when the buffer is full, holding the saga back until slow subscribers
                // catch up.
                _events.emit(event)
            }
        })
    }

    override suspend fun execute(context: C): SagaResult<R> = delegate.execute(context)

    override suspend fun execute(
        context: C,
        coroutineContext: kotlin.coroutines.CoroutineContext,
        timeout: kotlin.time.Duration?,
    ): SagaResult<R> = delegate.execute(context, coroutineContext, timeout)

    override fun addMonitor(monitor: SagaMonitor) {
        delegate.addMonitor(monitor)
    }

    override fun removeMonitor(monitor: SagaMonitor) {
        delegate.removeMonitor(monitor)
    }
}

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
