package ca.solreno.kstate.saga

import java.util.concurrent.atomic.AtomicLong

/**
 * Context object for saga execution.
 * Contains the user-provided context and execution metadata.
 *
 * @param C The type of user context
 */
data class SagaContext<C>(
    /**
     * The user-provided context.
     */
    val userContext: C,

    /**
     * Unique identifier for this saga execution.
     * Useful for correlation in logs and monitoring.
     */
    val executionId: String = generateExecutionId(),

    /**
     * Timestamp when the saga started.
     */
    val startTime: Long = System.currentTimeMillis()
) {
    /**
     * The counter is shared by every context in the process and is never reset.
     */
    companion object {
        private val counter = AtomicLong(0)

        private fun generateExecutionId(): String {
            // The counter keeps ids distinct when two sagas start in the same millisecond.
            return "saga-${System.currentTimeMillis()}-${counter.getAndIncrement()}"
        }
    }
}
