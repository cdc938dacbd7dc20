package ca.solreno.kstate.events

/**
 * Handles one event in a given state.
 *
 * @param S The state type
 * @param E The event type
 */
fun interface StateEventHandler<S, E : StateEvent> {
    /**
     * Returns the new state, or null when this handler declines the event.
     */
    fun handle(state: S, event: E): S?
}
