package ca.solreno.kstate.core

import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.observers.StateObserver

/**
 * Core state machine interface.
 *
 * @param S The state type
 * @param E The event type
 */
interface StateMachine<S, E : StateEvent> {

    /**
     * Returns the current state.
     */
    val currentState: S

    /**
     * Returns true if the state machine is running.
     */
    val isRunning: Boolean

    /**
     * Returns true if the state machine has been started.
     */
    val isStarted: Boolean

    /**
     * Starts the state machine.
     */
    fun start()

    /**
     * Stops the state machine.
     */
    fun stop()

    /**
     * Sends an event to the state machine.
     *
     * @return true if the event was accepted
     */
    fun send(event: E): Boolean

    /**
     * Adds an observer to be notified of state changes.
     */
    fun addObserver(observer: StateObserver<S>): Boolean

    /**
     * Removes an observer.
     */
    fun removeObserver(observer:  StateObserver<S>): Boolean

    /**
     * Removes all observers; the machine's own entry/exit actions and side effects keep running.
     */
    fun clearObservers()

    /**
     * Returns the number of registered observers.
     */
    val observerCount: Int
}
