package ca.solreno.kstate.events

import ca.solreno.kstate.observers.StateObserver
import ca.solreno.kstate.validation.NoOpValidator
import ca.solreno.kstate.validation.StateValidator
import kotlin.reflect.KClass

/**
 * Builder for configuring an event-driven state machine.
 *
 * This builder provides a DSL for defining states, actions, and observers.
 *
 * Example:
 * ```kotlin
 * StateMachineBuilder<DoorState, DoorEvent>().apply {
 *     initialState = DoorState.Closed
 *
 *     state<DoorState.Open> {
 *         // configure the state
 *     }
 *
 *     observe { oldState, newState ->
 *         println("$oldState -> $newState")
 *     }
 * }
 * ```
 *
 * @param S The type of state
 * @param E The type of event (must extend StateEvent)
 */
class StateMachineBuilder<S : Any, E : StateEvent> {

    /**
     * The initial state of the machine.
     */
    var initialState: S? = null

    /**
     * The state validator.
     */
    var validator: StateValidator<S> = NoOpValidator()
    /**
     * Keys are exact classes, matched against the runtime class of the state at dispatch.
     */
    private val stateConfigurations = mutableMapOf<KClass<out Any>, StateConfiguration<S, E>>()
    private val globalEventHandlers = mutableMapOf<KClass<out E>, StateEventHandler<S, E>>()
    private val observers = mutableListOf<StateObserver<S>>()
    private val sideEffects = mutableListOf<(S, S) -> Unit>()

    /**
     * Configures a specific state type, reusing any existing configuration for it.
     */
    fun <T : Any> state(stateClass: KClass<T>, configuration: StateConfiguration<S, E>.() -> Unit) {
        // getOrPut merges repeated state<T> calls into one configuration instead of replacing it.
        val config = stateConfigurations.getOrPut(stateClass) { StateConfiguration() }
        config.configuration()
    }

    /**
     * Configures a specific state type (reified version).
     */
    inline fun <reified T : Any> state(noinline configuration: StateConfiguration<S, E>.() -> Unit) {
        state(T::class, configuration)
    }

    /**
     * Adds a global event handler.
     */
    fun <T : E> onAny(eventClass: KClass<T>, handler: StateEventHandler<S, T>) {
        // The cast holds because dispatch looks up by exact event class, so this handler only ever
        // receives T. A second onAny for the same class replaces the first.
        @Suppress("UNCHECKED_CAST")
        globalEventHandlers[eventClass as KClass<out E>] = handler as StateEventHandler<S, E>
    }

    /**
     * Adds a global event handler (reified version).
     */
    inline fun <reified T : E> onAny(handler: StateEventHandler<S, T>) {
        onAny(T::class, handler)
    }

    /**
     * Registers an observer for state changes.
     */
    fun observe(observer: StateObserver<S>) {
        observers.add(observer)
    }

    /**
     * Registers an observer function for state changes.
     */
    fun observe(observer: (oldState: S, newState: S) -> Unit) {
        observers.add(StateObserver(observer))
    }

    /**
     * Adds a side effect that executes on every state transition.
     *
     * Side effects are useful for logging, analytics, and cross-cutting concerns.
     *
     * Example:
     * ```kotlin
     * sideEffect { oldState, newState ->
     *     println("Transition: $oldState -> $newState")
     * }
     * ```
     */
    fun sideEffect(effect: (oldState: S, newState: S) -> Unit) {
        sideEffects.add(effect)
    }

    /**
     * Builds the configured state machine.
     */
    internal fun build(): StateMachine<S, E> {
        // build() fails fast when no initial state was set, before any machine is constructed.
        val state = initialState ?: throw IllegalStateException("Initial state must be set")

        // Maps and lists are copied, so later builder calls do not change this machine. The
        // StateConfiguration instances inside are the same objects.
        return StateMachine(
            initialState = state,
            validator = validator,
            stateConfigurations = stateConfigurations.toMap(),
            globalEventHandlers = globalEventHandlers.toMap(),
            observers = observers.toList(),
            sideEffects = sideEffects.toList()
        )
    }
}
