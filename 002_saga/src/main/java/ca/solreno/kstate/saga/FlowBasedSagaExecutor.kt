package ca.solreno.kstate.saga

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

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
