package ca.solreno.kstate.saga

/**
 * DSL builder for observing saga lifecycle events for this saga type.
 */
class EventWatcher<C, R>(private val builder: SagaBuilder<C, R>) {
    /**
     * Passes the handler straight to the builder; this class keeps no state.
     */
    fun events(handler: (SagaEvent) -> Unit) {
        builder.monitor(handler)
    }
}
