/*
 * Collects an optional guard for one event class, and each terminal call (becomes, becomesFrom,
 * becomesUsing or stays) packs that guard and a transition function into an EventConfiguration.
 * The terminal call appends that configuration to the owning scope's eventConfigs and returns a
 * TransitionWithSideEffect wrapping the same object, so a later also or alsoWith sets the side
 * effect on the stored entry. The guard is read when the terminal call runs, so given or givenWith
 * must come before it.
 */
package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent
import kotlin.reflect.KClass

/**
 * Builder for configuring a specific event transition.
 */
class EventTransitionBuilder<S : Any, E : StateEvent, T : E>(
    private val scope: StateConversationalScope<S, E>,
    private val eventClass: KClass<T>
) {
    /**
     * A second given or givenWith call replaces the earlier guard rather than combining with it.
     */
    private var guardCondition: ((S, E) -> Boolean)? = null
    private var sideEffectAction: ((S, E) -> Unit)? = null

    /**
     * Add a guard condition for this transition.
     */
    fun given(condition: S.() -> Boolean): EventTransitionBuilder<S, E, T> {
        // Adapts the receiver-style condition to the (state, event) shape, ignoring the event.
        guardCondition = { state, _ -> condition(state) }
        return this
    }

    /**
     * Add a guard condition with access to the event.
     */
    fun givenWith(condition: (state: S, event: E) -> Boolean): EventTransitionBuilder<S, E, T> {
        guardCondition = condition
        return this
    }

    /**
     * Transition to a specific state.
     */
    fun becomes(newState: S): TransitionWithSideEffect<S, E> {
        // T is a subtype of E, so the class object is unchanged; the cast is needed only because
        // KClass is invariant in its type parameter.
        @Suppress("UNCHECKED_CAST")
        val config = EventConfiguration(
            eventClass = eventClass as KClass<E>,
            guard = guardCondition,
            transition = { _, _ -> newState },
            sideEffect = sideEffectAction
        )
        // Appends rather than replaces, so one state can hold several configurations for the same
        // event class, kept in call order.
        scope.eventConfigs.add(config)
        return TransitionWithSideEffect(config)
    }

    /**
     * Transition based on current state.
     */
    fun becomesFrom(transition: S.() -> S): TransitionWithSideEffect<S, E> {
        @Suppress("UNCHECKED_CAST")
        val config = EventConfiguration(
            eventClass = eventClass as KClass<E>,
            guard = guardCondition,
            transition = { state, _ -> state.transition() },
            sideEffect = sideEffectAction
        )
        scope.eventConfigs.add(config)
        return TransitionWithSideEffect(config)
    }

    /**
     * Transition using event data.
     */
    fun becomesUsing(transition: (state: S, event: E) -> S): TransitionWithSideEffect<S, E> {
        @Suppress("UNCHECKED_CAST")
        val config = EventConfiguration(
            eventClass = eventClass as KClass<E>,
            guard = guardCondition,
            transition = transition,
            sideEffect = sideEffectAction
        )
        scope.eventConfigs.add(config)
        return TransitionWithSideEffect(config)
    }

    /**
     * Stay in the current state (ignore event or perform side effect only).
     */
    val stays: TransitionWithSideEffect<S, E>
        get() {
            // This is a getter, so every read of stays builds and appends another configuration.
            @Suppress("UNCHECKED_CAST")
            val config = EventConfiguration(
                eventClass = eventClass as KClass<E>,
                guard = guardCondition,
                transition = { state, _ -> state },
                sideEffect = sideEffectAction
            )
            scope.eventConfigs.add(config)
            return TransitionWithSideEffect(config)
        }
}
