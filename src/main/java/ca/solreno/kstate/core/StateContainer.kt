package ca.solreno.kstate.core

import ca.solreno.kstate.validation.ValidationResult

/**
 * Generic state container with validation support.
 *
 * @param T The type of state this container holds
 */
interface StateContainer<T> {
    /**
     * Gets the current state.
     */
    val currentState: T

    /**
     * Updates the state using a pure function.
     * The state update will be rejected if it fails validation.
     *
     * @param updater Pure function that transforms current state to new state
     * @return StateUpdateResult indicating if the update succeeded
     */
    fun updateState(updater: (T) -> T): StateUpdateResult<T>

    /**
     * Validates a state without updating the container.
     *
     * @param state State to validate
     * @return ValidationResult
     */
    fun validateState(state: T): ValidationResult
}
