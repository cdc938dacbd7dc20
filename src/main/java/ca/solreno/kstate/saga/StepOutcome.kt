package ca.solreno.kstate.saga

/**
 * Result of a saga step.
 */
sealed interface StepOutcome<out R> {
    /** Step completed successfully with the given result. */
    data class Completed<R>(val value: R) : StepOutcome<R>

    /**
     * Step failed with a type-safe reason.
     *
     * Use [reasonAs] to extract the enum value, or [reason] for the string representation.
     */
    data class Failed(val failureReason: TypedValue) : StepOutcome<Nothing> {
        /** String representation of the failure reason. */
        val reason: String get() = failureReason.stringValue

        /**
         * Extract the failure reason as a specific enum type.
         * Returns null if the reason was not set via a typed enum or is of another enum type.
         */
        inline fun <reified E : Enum<E>> reasonAs(): E? = failureReason.getAs<E>()
    }

    /**
     * Step was skipped with a type-safe reason.
     *
     * Use [reasonAs] to extract the enum value, or [reason] for the string representation.
     */
    data class Skipped(val skipReason: TypedValue) : StepOutcome<Nothing> {
        /** String representation of the skip reason. */
        val reason: String get() = skipReason.stringValue

        /**
         * Extract the skip reason as a specific enum type.
         * Returns null if the reason was not set via a typed enum or is of another enum type.
         */
        inline fun <reified E : Enum<E>> reasonAs(): E? = skipReason.getAs<E>()
    }
}
