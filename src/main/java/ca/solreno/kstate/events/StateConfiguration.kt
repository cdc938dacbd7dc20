package ca.solreno.kstate.events

import kotlin.reflect.KClass

/**
 * Configuration of one state type: its entry and exit actions and its event handlers.
 *
 * Example:
 * ```kotlin
 * state<DoorState.Closed> {
 *     onEnter { println("closed") }
 *     on(DoorEvent.Open::class) {
 *         guard { _, _ -> !locked }
 *         transitionWith { _, _ -> DoorState.Open }
 *     }
 * }
 * ```
 */
class StateConfiguration<S, E : StateEvent> {
    internal val entryActions = mutableListOf<(S) -> Unit>()
    internal val exitActions = mutableListOf<(S) -> Unit>()

    /**
     * Handlers by exact event class, tried in the order they were added.
     */
    internal val eventHandlers = mutableMapOf<KClass<out E>, MutableList<StateEventHandler<S, E>>>()

    /**
     * Adds an action that runs when the machine enters this state.
     */
    fun onEnter(action: (S) -> Unit) {
        entryActions.add(action)
    }

    /**
     * Adds an action that runs when the machine leaves this state.
     */
    fun onExit(action: (S) -> Unit) {
        exitActions.add(action)
    }

    /**
     * Adds a handler for events of exactly [eventClass] in this state.
     */
    fun <T : E> on(eventClass: KClass<T>, configuration: TransitionBuilder<S, T>.() -> Unit) {
        val transition = TransitionBuilder<S, T>().apply(configuration)
        // The cast holds because dispatch looks up by exact event class, so this handler only
        // ever receives T.
        @Suppress("UNCHECKED_CAST")
        eventHandlers.getOrPut(eventClass) { mutableListOf() }
            .add(StateEventHandler<S, T> { state, event -> transition.handle(state, event) } as StateEventHandler<S, E>)
    }

    /**
     * Guard, transition and side effect of one event handler.
     */
    class TransitionBuilder<S, T> internal constructor() {
        private var guard: (S, T) -> Boolean = { _, _ -> true }
        private var transition: ((S, T) -> S)? = null
        private var sideEffect: ((S, T) -> Unit)? = null

        /**
         * The handler declines the event when [condition] is false.
         */
        fun guard(condition: (state: S, event: T) -> Boolean) {
            guard = condition
        }

        /**
         * Computes the new state.
         */
        fun transitionWith(transition: (state: S, event: T) -> S) {
            this.transition = transition
        }

        /**
         * Runs with the current state and the event when the transition is taken.
         */
        fun sideEffect(effect: (state: S, event: T) -> Unit) {
            sideEffect = effect
        }

        internal fun handle(state: S, event: T): S? {
            // Without a passing guard and a transition the handler declines.
            if (!guard(state, event)) return null
            val newState = transition?.invoke(state, event) ?: return null
            sideEffect?.invoke(state, event)
            return newState
        }
    }
}
