package ca.solreno.kstate.observers

import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateUpdateResult
import ca.solreno.kstate.validation.ValidationResult

/**
 * A StateContainer wrapper that adds observer notification support.
 *
 * This is a decorator that allows any StateContainer to expose
 * state change events to observers while maintaining the existing
 * functionality.
 *
 * **Example Usage:**
 * ```kotlin
 * // Wrap any container to add observer support
 * val baseContainer = stateContainer(initial)
 * val container = ObservableStateContainer.wrap(baseContainer)
 *
 * // Add observers
 * container.addObserver { old, new ->
 *     logger.info { "State changed: $old -> $new" }
 * }
 *
 * // State updates trigger notifications automatically
 * container.updateState { it.copy(count = it.count + 1) }
 * ```
 *
 * @param T The state type of the wrapped container
 * @property delegate The wrapped state container
 * @property notifier The change notifier
 */
class ObservableStateContainer<T> private constructor(
    private val delegate: StateContainer<T>,
    private val notifier: StateChangeNotifier<T> = StateChangeNotifier()
) : StateContainer<T> {

    /**
     * Gets the current state from the delegate.
     */
    override val currentState: T get() = delegate.currentState

    /**
     * Updates the state and notifies observers of the change.
     */
    override fun updateState(updater: (T) -> T): StateUpdateResult<T> {
        // Read before the update, because afterwards the delegate holds only the new value and the
        // transition could not be reported.
        val oldState = delegate.currentState
        val result = delegate.updateState(updater)

        // Only a Success notifies, so rejected or failed updates are invisible to observers.
        // Observers run synchronously on the caller's thread before the result is returned.
        if (result is StateUpdateResult.Success) {
            notifier.notifyStateChanged(oldState, result.newState)
        }

        // Exceptions thrown by observers are caught inside the notifier, so they never replace or
        // alter this result. Errors are not caught and would propagate.
        return result
    }

    /**
     * Validates state using the delegate's validation logic.
     */
    override fun validateState(state: T): ValidationResult {
        return delegate.validateState(state)
    }

    /**
     * Adds an observer to receive state change notifications.
     *
     * @param observer Function or StateObserver to invoke on state changes
     * @return True if observer was added
     */
    fun addObserver(observer: StateObserver<T>): Boolean {
        return notifier.addObserver(observer)
    }

    /**
     * Removes an observer.
     *
     * @param observer The observer to remove
     * @return True if observer was removed
     */
    fun removeObserver(observer: StateObserver<T>): Boolean {
        return notifier.removeObserver(observer)
    }

    /**
     * Removes all observers.
     */
    fun clearObservers() {
        notifier.clearObservers()
    }

    /**
     * Gets the number of registered observers.
     */
    fun getObserverCount(): Int = notifier.getObserverCount()

    /**
     * Checks if there are any observers.
     */
    val hasObservers: Boolean
        get() = notifier.hasObservers

    /**
     * Convenience method to add an observer as a lambda.
     *
     * @param observer Lambda receiving (oldState, newState)
     * @return True if observer was added
     */
    fun observe(observer: (oldState: T, newState: T) -> Unit): Boolean {
        // A new wrapper is created on every call and is never returned. The same lambda passed
        // twice registers twice, and it can only be removed later through clearObservers.
        return addObserver(StateObserver(observer))
    }

    /**
     * Convenience method to add an observer that only receives new state.
     *
     * @param observer Lambda receiving new state
     * @return True if observer was added
     */
    fun observeNewState(observer: (T) -> Unit): Boolean {
        // The old state is dropped here. Like observe, the wrapper cannot be passed to
        // removeObserver.
        return addObserver(StateObserver { _, newState ->
            observer(newState)
        })
    }

    /**
     * Convenience method to add an observer filtered by state type.
     *
     * Only notifies if the new state is of type [R].
     *
     * @param observer Lambda to receive notifications
     * @return True if observer was added
     */
    inline fun <reified R : T> observeStateType(
        crossinline observer: (oldState: T, newState: R) -> Unit
    ): Boolean {
        // The check uses the reified R at runtime and applies only to the new state. The old state
        // is passed through unfiltered.
        return addObserver(StateObserver { oldState, newState ->
            if (newState is R) {
                observer(oldState, newState)
            }
        })
    }

    /**
     * Conditional observer based on state change predicate.
     *
     * @param predicate Condition to check before notifying
     * @param observer Lambda to receive notifications
     * @return True if observer was added
     */
    fun observeWhen(
        predicate: (oldState: T, newState: T) -> Boolean,
        observer: (oldState: T, newState: T) -> Unit
    ): Boolean {
        return addObserver(StateObserver { oldState, newState ->
            if (predicate(oldState, newState)) {
                observer(oldState, newState)
            }
        })
    }

    /**
     * Observer that only fires when state actually changed (not equal).
     *
     * @param observer Lambda to receive notifications
     * @return True if observer was added
     */
    fun observeChanges(observer: (oldState: T, newState: T) -> Unit): Boolean {
        // Uses equals, so a Success that produces a structurally equal state, such as a data class
        // copy with the same fields, is suppressed.
        return observeWhen(
            predicate = { oldState, newState -> oldState != newState },
            observer = observer
        )
    }

    /**
     * The constructor is private, so every instance is built here. The one-argument form gives
     * each wrapper its own notifier.
     */
    companion object {
        /**
         * Wraps a StateContainer to add observer support.
         *
         * @param container The container to wrap
         * @return ObservableStateContainer wrapping the provided container
         */
        fun <T> wrap(container: StateContainer<T>): ObservableStateContainer<T> {
            return ObservableStateContainer(container)
        }

        /**
         * Wraps a StateContainer with a custom notifier.
         *
         * @param container The container to wrap
         * @param notifier Custom state change notifier
         * @return ObservableStateContainer wrapping the provided container
         */
        fun <T> wrap(
            container: StateContainer<T>,
            notifier: StateChangeNotifier<T>
        ): ObservableStateContainer<T> {
            // A notifier shared between containers delivers changes from all of them to the same
            // observers.
            return ObservableStateContainer(container, notifier)
        }
    }
}
