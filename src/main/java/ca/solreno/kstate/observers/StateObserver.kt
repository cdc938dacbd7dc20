package ca.solreno.kstate.observers

/**
 * Observer for state changes in a state machine.
 *
 * This is a functional interface that receives notifications when the state
 * machine transitions from one state to another.
 *
 * **Example Usage:**
 * ```kotlin
 * // Using with a StateContainer
 * val container = ObservableStateContainer.wrap(baseContainer)
 * container.addObserver { old, new ->
 *     println("State changed: $old -> $new")
 * }
 *
 * // Using with Compose (StateFlow)
 * val observer = StateObserver<MyState> { old, new ->
 *     _stateFlow.value = new
 * }
 * ```
 *
 * @param T The type of the state being observed
 */
fun interface StateObserver<T> {
    /**
     * Called when the state changes.
     *
     * @param oldState The previous state
     * @param newState The current state
     */
    fun onStateChanged(oldState: T, newState: T)
}

/**
 * Extension function to create an observer that only reacts to new state.
 *
 * @return An observer that only cares about the new state
 */
fun <T> StateObserver<T>.onlyNew(): StateObserver<T> {
    // The new state is passed as both arguments, so the wrapped observer always sees old equal to
    // new. Wrapping the result with onlyChanges would therefore never fire.
    return StateObserver { _, new ->
        this.onStateChanged(new, new)
    }
}

/**
 * Extension function to create an observer that filters by state type.
 *
 * Only notifies the observer if the new state is of the specified subtype.
 *
 * @param R The subclass to filter for
 * @return An observer that only fires for the specified state type
 *
 * **Example:**
 * ```kotlin
 * sealed class TrafficState {
 *     data object Red : TrafficState()
 *     data object Green : TrafficState()
 * }
 *
 * val greenObserver = observer.filterType<TrafficState, TrafficState.Green>()
 * ```
 */
inline fun <T, reified R : T> StateObserver<T>.filterType(): StateObserver<T> {
    // Only the new state is type-checked. The wrapped observer still receives it typed as T.
    return StateObserver { old, new ->
        if (new is R) {
            this.onStateChanged(old, new)
        }
    }
}

/**
 * Extension function to create a filtered observer.
 *
 * Only notifies the observer if the predicate returns true.
 *
 * @param predicate Condition to check before notifying
 * @return A filtered observer
 */
fun <T> StateObserver<T>.filter(predicate: (T, T) -> Boolean): StateObserver<T> {
    // The predicate receives the same (old, new) pair that the wrapped observer would receive.
    return StateObserver { old, new ->
        if (predicate(old, new)) {
            this.onStateChanged(old, new)
        }
    }
}

/**
 * Extension function to create an observer that ignores transitions to the same state.
 *
 * @return An observer that only fires when the state actually changes
 */
fun <T> StateObserver<T>.onlyChanges(): StateObserver<T> {
    // Uses equals, so structurally equal states count as no change.
    return filter { old, new -> old != new }
}

/**
 * Utility function to create a composite observer from multiple observers.
 *
 * @param observers List of observers to combine
 * @return A single observer that notifies all registered observers
 */
fun <T> combineObservers(vararg observers: StateObserver<T>): StateObserver<T> {
    // Observers run in the order they were given. With no arguments, the result does nothing.
    return StateObserver { old, new ->
        observers.forEach { observer ->
            try {
                // Only the message is printed, not the observer or stack trace. An Error is not
                // caught and skips the remaining observers.
                observer.onStateChanged(old, new)
            } catch (e: Exception) {
                // Isolate observers; don't let one failure affect others
                System.err.println("Observer error: ${e.message}")
            }
        }
    }
}
