package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent
import kotlin.reflect.KClass

/**
 * Scope for configuring event handlers within a state.
 */
class StateConversationalScope<S : Any, E : StateEvent>(
    private val currentState: S
) {
    /**
     * These are PublishedApi because the public inline during function reads them from outside the
     * class.
     */
    @PublishedApi
    internal val entryActions = mutableListOf<(S) -> Unit>()

    @PublishedApi
    internal val exitActions = mutableListOf<(S) -> Unit>()

    @PublishedApi
    internal val eventConfigs = mutableListOf<EventConfiguration<S, E>>()

    /**
     * Execute code when entering this state.
     */
    fun entering(action: (state: S) -> Unit) {
        entryActions.add(action)
    }

    /**
     * Execute code when leaving this state.
     */
    fun leaving(action: (state: S) -> Unit) {
        exitActions.add(action)
    }

    /**
     * Handle a specific event type.
     */
    inline fun <reified T : E> on(@Suppress("UNUSED_PARAMETER") event: T): EventTransitionBuilder<S, E, T> {
        // The argument is used only for its static type. T::class is the inferred compile-time
        // type, not the argument's runtime class.
        return EventTransitionBuilder(this, T::class)
    }

    /**
     * Handle a specific event type by class.
     */
    fun <T : E> on(eventClass: KClass<T>): EventTransitionBuilder<S, E, T> {
        return EventTransitionBuilder(this, eventClass)
    }
}
