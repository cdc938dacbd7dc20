package ca.solreno.kstate.events

import ca.solreno.kstate.core.ImmutableStateContainer
import ca.solreno.kstate.observers.ObservableStateContainer
import ca.solreno.kstate.observers.StateObserver
import ca.solreno.kstate.validation.StateValidator
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass

/**
 * Event-driven state machine implementation.
 *
 * This class combines:
 * - Immutable state container (functional core)
 * - Event handling system
 * - Validation system
 * - Observer system
 * - State actions (entry/exit)
 *
 * Instances are created through [StateMachineBuilder].
 */
class StateMachine<S, E : StateEvent> internal constructor(
    initialState: S,
    validator: StateValidator<S>,
    private val stateConfigurations: Map<KClass<out Any>, StateConfiguration<S, E>>,
    private val globalEventHandlers: Map<KClass<out E>, StateEventHandler<S, E>>,
    observers: List<StateObserver<S>>,
    private val sideEffects: List<(oldState: S, newState: S) -> Unit>
) : ca.solreno.kstate.core.StateMachine<S, E> {

    /**
     * Internal immutable state container (functional core).
     */
    private val container = ImmutableStateContainer.create(initialState, validator)

    /**
     * Observable wrapper for the state container.
     */
    private val observableContainer = ObservableStateContainer.wrap(container)

    /**
     * Whether the machine is currently running, and whether it has ever been started.
     */
    private val _isRunning = AtomicBoolean(false)
    /**
     * _isStarted is never reset by stop(), so after a stop/start cycle entry actions do not run
     * again for the current state.
     */
    private val _isStarted = AtomicBoolean(false)

    /**
     * The machine's own side-effect and entry/exit action observers, which clearObservers() keeps.
     */
    private val internalObservers = mutableListOf<StateObserver<S>>()

    init {
        // Initialize observers
        observers.forEach { observableContainer.addObserver(it) }

        // Register side effects as a special observer
        if (sideEffects.isNotEmpty()) {
            // All side effects share one observer, added after the user observers and before the
            // entry/exit action observer.
            internalObservers.add(
                StateObserver { oldState, newState ->
                    sideEffects.forEach { effect ->
                        try {
                            // Each effect gets its own try, so one failing effect does not stop
                            // the ones after it.
                            effect(oldState, newState)
                        } catch (e: Exception) {
                            handleSideEffectException(e, oldState, newState)
                        }
                    }
                }
            )
        }

        // Observer to execute entry/exit actions on state transitions
        internalObservers.add(
            StateObserver { oldState, newState ->
                try {
                    // Only execute actions if state actually changed
                    if (oldState != newState) {
                        // Exit runs before entry. States that compare equal skip both, so an
                        // update to an equal value runs no actions.
                        executeExitActions(oldState)
                        executeEntryActions(newState)
                    }
                } catch (e: Exception) {
                    // Log the error but don't re-throw
                    handleActionException(e, oldState, newState)
                }
            }
        )
        internalObservers.forEach { observableContainer.addObserver(it) }
    }

    override val currentState: S
        get() = observableContainer.currentState

    override val isRunning: Boolean
        get() = _isRunning.get()

    override val isStarted: Boolean
        get() = _isStarted.get()

    override val observerCount: Int
        get() = observableContainer.getObserverCount()

    override fun start() {
        // compareAndSet lets only one of several concurrent start() calls go on. Calling it while
        // already running does nothing.
        if (_isRunning.compareAndSet(false, true)) {
            // getAndSet makes the first start the only one that runs entry actions for the initial
            // state.
            val wasStarted = _isStarted.getAndSet(true)
            if (!wasStarted) {
                executeEntryActions(currentState)
            }
        }
    }

    override fun stop() {
        // Calling stop() on a stopped machine does nothing. Exit actions run on every real stop.
        if (_isRunning.compareAndSet(true, false)) {
            executeExitActions(currentState)
        }
    }

    override fun send(event: E): Boolean {
        // Events sent while stopped are dropped. The result is true even when no handler matched.
        if (!isRunning) {
            return false
        }

        return try {
            processEvent(event)
            true
        } catch (e: Exception) {
            // Handler and update exceptions are logged and reported as false, never rethrown.
            handleEventProcessingException(e, event)
            false
        }
    }

    override fun addObserver(observer: StateObserver<S>): Boolean {
        return observableContainer.addObserver(observer)
    }

    override fun removeObserver(observer: StateObserver<S>): Boolean {
        return observableContainer.removeObserver(observer)
    }

    override fun clearObservers() {
        // Only the caller's observers go; the machine's own ones are registered again.
        observableContainer.clearObservers()
        internalObservers.forEach { observableContainer.addObserver(it) }
    }

    /**
     * Processes an event by finding the appropriate handler and transitioning state.
     */
    private fun processEvent(event: E) {
        // Every handler sees this one snapshot, even if the state changes during handling.
        val currentState = currentState

        // Find state-specific configuration
        val stateConfig = stateConfigurations[currentState!!::class]

        // Look for state-specific handler
        val stateHandlers = stateConfig?.eventHandlers ?: emptyMap()
        // Event lookup also uses the exact class, so subclasses of a registered event type find no
        // handlers.
        val handlers = stateHandlers[event::class] ?: emptyList()

        // A null result means the handler declined and the next one is tried. The first non-null
        // result wins.
        for (handler in handlers) {
            val newState = handler.handle(currentState, event)
            if (newState != null) {
                // Transition to new state (handler always returns the new state explicitly)
                observableContainer.updateState { newState }
                // Returning here keeps the global handler from running once a state handler has
                // transitioned.
                return
            }
        }

        // Try global handler
        val globalHandler = globalEventHandlers[event::class]
        // The global handler is consulted only when no state handler returned a new state.
        if (globalHandler != null) {
            val newState = globalHandler.handle(currentState, event)
            if (newState != null) {
                // Transition to new state (handler always returns the new state explicitly)
                observableContainer.updateState { newState }
            }
        }
    }

    /**
     * Executes entry actions for a state.
     *
     * Note: This finds the state configuration by the CONCRETE class of the state.
     */
    private fun executeEntryActions(state: S) {
        // An exact class match is needed, the same as in processEvent.
        val stateClass = state!!::class
        val stateConfig = stateConfigurations[stateClass]

        val actions = stateConfig?.entryActions ?: emptyList()
        actions.forEach { action ->
            try {
                action(state)
            } catch (e: Exception) {
                // The same state is passed as old and new, so the log shows X -> X for a
                // single-state action.
                handleActionException(e, state, state)
            }
        }
    }

    /**
     * Executes exit actions for a state.
     *
     * Note: This finds the state configuration by the CONCRETE class of the state.
     */
    private fun executeExitActions(state: S) {
        val stateClass = state!!::class
        val stateConfig = stateConfigurations[stateClass]

        val actions = stateConfig?.exitActions ?: emptyList()
        actions.forEach { action ->
            try {
                action(state)
            } catch (e: Exception) {
                handleActionException(e, state, state)
            }
        }
    }

    /**
     * Handles exceptions from side effects.
     */
    private fun handleSideEffectException(exception: Exception, oldState: S, newState: S) {
        System.err.println("Side effect error during state transition (${oldState?.javaClass?.simpleName} -> ${newState?.javaClass?.simpleName}): ${exception.message}")
        exception.printStackTrace(System.err)
    }

    /**
     * Handles exceptions from entry/exit actions.
     */
    private fun handleActionException(exception: Exception, oldState: S, newState: S) {
        System.err.println("State action error (${oldState?.javaClass?.simpleName} -> ${newState?.javaClass?.simpleName}): ${exception.message}")
        exception.printStackTrace(System.err)
    }

    /**
     * Handles exceptions from event processing.
     */
    private fun handleEventProcessingException(exception: Exception, event: E) {
        System.err.println("Event processing error for ${event::class.simpleName}: ${exception.message}")
        exception.printStackTrace(System.err)
    }
}
