package ca.solreno.kstate.saga

import java.util.concurrent.atomic.AtomicReference

/**
 * Scope provided to step forward actions in a stateful saga with immutable state access.
 */
class StatefulStepScope<R, S> @PublishedApi internal constructor(
    private val stateHolder: AtomicReference<S>,
    val result: R?
) {
    /** Returns the current state. */
    val state: S get() = stateHolder.get()

    /**
     * Updates state immutably.
     * Thread-safe: uses atomic compare-and-set.
     *
     * @param transform Pure function that transforms current state to new state
     * @return The new state (for chaining)
     */
    fun updateState(transform: (S) -> S): S = stateHolder.updateAndGet(transform)

    // ==================
    // Completion Signals
    // ==================

    /**
     * Access the completion builder - signals step should complete.
     */
    val completes: CompletesBuilder<R> get() {
        // A fresh CompletesBuilder is made on every read; nothing is cached on the scope.
        return CompletesBuilder()
    }

    /**
     * Access the failure builder - signals step should fail.
     */
    val fails: FailsBuilder get() {
        // Also new per read, so no builder state carries over between accesses.
        return FailsBuilder()
    }

    /**
     * Access the skip builder.
     */
    val skip: SkipBuilder get() {
        // New SkipBuilder per read, like completes and fails.
        return SkipBuilder()
    }
}
