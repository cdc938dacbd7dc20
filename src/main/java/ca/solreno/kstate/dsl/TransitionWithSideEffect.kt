package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent

/**
 * Optional side effect clause.
 */
class TransitionWithSideEffect<S : Any, E : StateEvent> @PublishedApi internal constructor(
    @PublishedApi
    internal val config: EventConfiguration<S, E>
) {
    /**
     * Add a side effect to the transition.
     */
    fun also(effect: (state: S, event: E) -> Unit) {
        // This replaces any earlier side effect. It only takes effect if called inside the during
        // block, before its configs are copied.
        config.sideEffect = effect
    }

    /**
     * Add a side effect with only state access.
     */
    fun alsoWith(effect: S.() -> Unit) {
        config.sideEffect = { state, _ -> effect(state) }
    }
}
