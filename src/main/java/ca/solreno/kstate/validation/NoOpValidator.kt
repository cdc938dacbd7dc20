package ca.solreno.kstate.validation

/**
 * A validator that always returns Valid.
 */
class NoOpValidator<T> : StateValidator<T> {
    /**
     * Always validates the state as successful.
     */
    override fun validate(state: T): ValidationResult {
        // Accepts every state, so validation never rejects an update.
        return ValidationResult.Valid
    }
}
