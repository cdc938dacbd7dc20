package ca.solreno.kstate.saga

/**
 * No-op monitor that ignores all events.
 */
class NoOpSagaMonitor : SagaMonitor {
    /**
     * Discards every event; use where a monitor is required but unwanted.
     */
    override suspend fun onSagaEvent(event: SagaEvent) {}
}
