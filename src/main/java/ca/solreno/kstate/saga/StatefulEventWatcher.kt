package ca.solreno.kstate.saga

/**
 * Helper class for registering saga event handlers.
 */
class StatefulEventWatcher<C : Any, R, S>(
    private val builder: StatefulSagaBuilder<C, R, S>
) {
    /**
     * Register an event handler.
     */
    fun events(handler: (SagaEvent) -> Unit) {
        // Each call adds one more monitor, and earlier handlers stay registered.
        builder.monitor(handler)
    }
}
