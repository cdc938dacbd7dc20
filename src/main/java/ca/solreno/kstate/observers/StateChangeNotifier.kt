package ca.solreno.kstate.observers

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Manages state change notifications to registered observers.
 *
 * Thread-safe implementation using CopyOnWriteArrayList to allow
 * concurrent iteration and modification.
 *
 * **Example Usage:**
 * ```kotlin
 * val notifier = StateChangeNotifier<MyState>()
 *
 * // Add observers
 * notifier.addObserver { old, new ->
 *     logger.info { "State changed: $old -> $new" }
 * }
 *
 * // Notify on state change
 * notifier.notifyStateChanged(oldState, newState)
 * ```
 */
open class StateChangeNotifier<T> {
    /**
     * Thread-safe list of registered observers.
     * Uses CopyOnWriteArrayList to allow safe iteration during concurrent modification.
     */
    private val observers = CopyOnWriteArrayList<StateObserver<T>>()

    /**
     * Adds an observer to receive state change notifications.
     *
     * @param observer The observer to add
     * @return True if the observer was added, false if it was already registered
     */
    fun addObserver(observer: StateObserver<T>): Boolean {
        // Duplicates are detected by equals, atomically. A lambda converted to StateObserver
        // compares by identity, so only the same instance is rejected.
        return observers.addIfAbsent(observer)
    }

    /**
     * Removes an observer from receiving notifications.
     *
     * @param observer The observer to remove
     * @return True if the observer was removed, false if it was not registered
     */
    fun removeObserver(observer: StateObserver<T>): Boolean {
        // Removes the first entry equal to the observer.
        return observers.remove(observer)
    }

    /**
     * Removes all observers.
     */
    fun clearObservers() {
        observers.clear()
    }

    /**
     * Gets the number of registered observers.
     */
    fun getObserverCount(): Int = observers.size

    /**
     * Checks if any observers are registered.
     */
    val hasObservers: Boolean
        get() = observers.isNotEmpty()

    /**
     * Notifies all registered observers of a state change.
     *
     * Observers are notified in the order they were registered.
     * If an observer throws an exception, it is passed to
     * [handleObserverException] and does not prevent other observers
     * from being notified.
     *
     * @param oldState The previous state
     * @param newState The current state
     */
    fun notifyStateChanged(oldState: T, newState: T) {
        // Skips the snapshot copy when nobody is listening.
        if (observers.isEmpty()) {
            return
        }

        // Take a snapshot of current observers to avoid concurrent modification issues
        val currentObservers = observers.toList()

        // Observers added or removed during this loop, including by an observer itself, only take
        // effect on the next notification.
        for (observer in currentObservers) {
            // Only Exception is caught. An Error stops the remaining observers and propagates to
            // the caller of notifyStateChanged.
            try {
                observer.onStateChanged(oldState, newState)
            } catch (e: Exception) {
                // Observer errors should not stop the remaining observers
                handleObserverException(observer, e, oldState, newState)
            }
        }
    }

    /**
     * Called when an observer throws an exception during notification.
     *
     * Default implementation prints to stderr. Subclasses can override
     * to integrate with logging frameworks.
     *
     * @param observer The observer that threw the exception
     * @param exception The exception that was thrown
     * @param oldState The old state being transitioned from
     * @param newState The new state being transitioned to
     */
    protected open fun handleObserverException(
        observer: StateObserver<T>,
        exception: Exception,
        oldState: T,
        newState: T
    ) {
        // The safe calls print "null" for a null state instead of throwing inside the handler.
        System.err.println(
            "Observer ${observer.javaClass.simpleName} threw exception during state change " +
                "notification (${oldState?.javaClass?.simpleName} -> ${newState?.javaClass?.simpleName}): " +
                exception.message
        )
        exception.printStackTrace(System.err)
    }

    /**
     * Exposes this notifier as a StateObserver that forwards changes to all registered observers.
     *
     * @return A StateObserver that calls [notifyStateChanged]
     */
    fun asObserver(): StateObserver<T> {
        // Each call returns a new wrapper. Registering it in this same notifier makes notification
        // call itself without end.
        return StateObserver { oldState, newState ->
            notifyStateChanged(oldState, newState)
        }
    }
}
