package ca.solreno.kstate.saga

/**
 * Represents an error that occurred during saga execution.
 */
data class SagaExecutionError(
    /**
     * The name of the step that failed.
     */
    val step: TypedValue,

    /**
     * The phase during which the error occurred.
     */
    val phase: Phase,

    /**
     * The exception that caused the failure.
     */
    val cause: Throwable,

    /**
     * Timestamp of when the error occurred.
     */
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Phase of saga execution.
     */
    enum class Phase {
        /**
         * Separates a failure in a step's own action from one raised while compensating.
         */
        FORWARD,
        COMPENSATION
    }

    /**
     * Gets the step name as a string, regardless of whether it was defined with string or enum.
     */
    val stepName: String get() = step.stringValue

    /**
     * Gets the step name as the specified enum type, or null if string-based.
     */
    inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()

    /**
     * Human-readable error message.
     */
    fun getMessage(): String {
        // Throwable.message may be null, and then the text ends in the word null.
        return "Saga step '$stepName' failed during $phase: ${cause.message}"
    }
}
