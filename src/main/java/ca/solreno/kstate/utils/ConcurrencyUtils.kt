package ca.solreno.kstate.utils

import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateUpdateResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Concurrency utility functions for safe concurrent state operations.
 */
object ConcurrencyUtils {

    /**
     * Updates state, turning any exception thrown during the update into a failure result.
     *
     * @param container The state container
     * @param updater Function to transform the current state
     * @param maxRetries Accepted for API compatibility; the update is attempted once
     * @return Result of the update operation
     */
    fun <T> atomicUpdate(
        container: StateContainer<T>,
        updater: (T) -> T,
        maxRetries: Int = 10
    ): StateUpdateResult<T> {
        // Only Exception is caught, so Errors thrown by the container or the updater still reach
        // the caller.
        return try {
            // The updater is applied in a single call; maxRetries does not change that.
            container.updateState(updater)
        } catch (e: Exception) {
            // The failure carries the state read after the throw, whatever the container holds at
            // that moment.
            StateUpdateResult.UpdateFailure(container.currentState, e)
        }
    }

    /**
     * Creates an atomic state flag.
     *
     * @param initialValue Initial value
     * @return AtomicBoolean instance
     */
    fun createAtomicFlag(initialValue: Boolean = false): AtomicBoolean {
        return AtomicBoolean(initialValue)
    }

    /**
     * Creates an atomic reference holder.
     *
     * @param initialValue Initial value
     * @return AtomicReference instance
     */
    fun <T> createAtomicReference(initialValue: T? = null): AtomicReference<T?> {
        return AtomicReference(initialValue)
    }
}

/**
 * Extension function for atomic updates.
 */
fun <T> StateContainer<T>.updateAtomic(
    maxRetries: Int = 10,
    updater: (T) -> T
): StateUpdateResult<T> {
    // maxRetries is passed through unchanged; exceptions come back as UpdateFailure.
    return ConcurrencyUtils.atomicUpdate(this, updater, maxRetries)
}
