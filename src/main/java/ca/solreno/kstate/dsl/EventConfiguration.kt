package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent
import kotlin.reflect.KClass

/**
 * Configuration for an event within a state.
 */
@PublishedApi
internal data class EventConfiguration<S : Any, E : StateEvent>(
    val eventClass: KClass<E>,
    val guard: ((S, E) -> Boolean)? = null,
    val transition: (S, E) -> S,
    var sideEffect: ((S, E) -> Unit)? = null
)
