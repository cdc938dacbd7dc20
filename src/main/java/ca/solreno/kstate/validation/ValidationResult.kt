package ca.solreno.kstate.validation

/**
 * Result of a state validation operation.
 *
 * This result type allows validation to return either a success case or
 * collect multiple error messages for comprehensive validation feedback.
 */
sealed interface ValidationResult {
    /**
     * The state is valid and can be applied.
     */
    data object Valid : ValidationResult

    /**
     * The state is invalid.
     * Contains a list of error messages describing what validation rules were violated.
     *
     * @property errors List of validation error messages
     */
    data class Invalid(
        val errors: List<String>
    ) : ValidationResult {
        /**
         * Convenience constructor for a single error message.
         */
        constructor(error: String) : this(listOf(error))
    }
}
