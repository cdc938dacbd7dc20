package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.events.StateMachineBuilder

/**
 * Registers state change observers on a builder.
 */
class ChangeWatcher<S : Any, E : StateEvent>(
    private val builder: StateMachineBuilder<S, E>
) {
    /**
     * Register an observer for state changes.
     */
    fun changes(observer: (old: S, new: S) -> Unit) {
        // The observer gets the previous state first and the new state second, matching the
        // parameter order.
        builder.observe(observer)
    }
}
