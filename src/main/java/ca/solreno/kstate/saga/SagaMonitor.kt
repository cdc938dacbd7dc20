package ca.solreno.kstate.saga

/**
 * Monitor for saga events.
 * Implement to receive real-time notifications about saga execution.
 */
fun interface SagaMonitor {
    /**
     * Called for each saga event during execution.
     * Implementations should be non-blocking to avoid slowing down execution.
     */
    suspend fun onSagaEvent(event: SagaEvent)
}
