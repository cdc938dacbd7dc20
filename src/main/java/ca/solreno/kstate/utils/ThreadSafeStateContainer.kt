package ca.solreno.kstate.utils

import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateUpdateResult
import ca.solreno.kstate.validation.ValidationResult

/**
 * A thread-safe wrapper for StateContainer that provides synchronized access.
 *
 * This wrapper ensures that all state operations are atomic and consistent
 * across multiple threads by using an internal lock.
 *
 * Example:
 * ```kotlin
 * val threadSafeContainer = ThreadSafeStateContainer.wrap(container)
 *
 * // Safe to use from multiple threads
 * threadSafeContainer.updateState { it.copy(counter = it.counter + 1) }
 * ```
 */
class ThreadSafeStateContainer<T : Any> private constructor(
    private val delegate: StateContainer<T>
) : StateContainer<T> {
    /**
     * The lock is private, so outside code synchronizing on this wrapper cannot block its
     * operations.
     */
    private val lock = Any()

    override val currentState: T
        get() = synchronized(lock) {
            delegate.currentState
        }

    override fun updateState(updater: (T) -> T): StateUpdateResult<T> {
        return synchronized(lock) {
            // The updater runs with the lock held; synchronized is reentrant, so reading
            // currentState from inside it on the same thread does not deadlock.
            delegate.updateState(updater)
        }
    }

    override fun validateState(state: T): ValidationResult {
        // Validation uses the same lock, so it never interleaves with an update made through this
        // wrapper.
        return synchronized(lock) {
            delegate.validateState(state)
        }
    }

    companion object {
        /**
         * Wraps an existing StateContainer to make it thread-safe.
         */
        fun <T : Any> wrap(container: StateContainer<T>): ThreadSafeStateContainer<T> {
            return ThreadSafeStateContainer(container)
        }
    }
}
