package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.events.StateMachineBuilder

/**
 * Sets the initial state of a state machine builder.
 */
class InitialStateStarter<S : Any, E : StateEvent>(
    private val builder: StateMachineBuilder<S, E>
) {
    /**
     * Set the initial state.
     */
    infix fun at(state: S) {
        // This does the same as the initially infix, so callers can write starting at state.
        builder.initialState = state
    }
}
