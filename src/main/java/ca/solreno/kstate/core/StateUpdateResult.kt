package ca.solreno.kstate.core

import ca.solreno.kstate.validation.ValidationResult

/**
 * Result of a state update attempt.
 */
sealed interface StateUpdateResult<T> {
    /**
     * State updated successfully.
     */
    data class Success<T>(val newState: T) : StateUpdateResult<T>

    /**
     * State update was rejected due to validation failure.
     */
    data class ValidationFailure<T>(
        val currentState: T,
        val validationResult: ValidationResult
    ) : StateUpdateResult<T>

    /**
     * State update threw an exception.
     */
    data class UpdateFailure<T>(
        val currentState: T,
        val exception: Throwable
    ) : StateUpdateResult<T>
}
