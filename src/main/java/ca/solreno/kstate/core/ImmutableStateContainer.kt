/*
 * Holds one state value and replaces it only when an updater's result passes the validator. create
 * validates the initial state and throws IllegalArgumentException if it is invalid, so every
 * container starts from a valid state. updateState runs the updater and the validator under one
 * lock, then returns Success, ValidationFailure or UpdateFailure.
 */
package ca.solreno.kstate.core

import ca.solreno.kstate.validation.NoOpValidator
import ca.solreno.kstate.validation.StateValidator
import ca.solreno.kstate.validation.ValidationResult

/**
 * Thread-safe immutable state container with automatic validation.
 * All state updates happen atomically under a lock.
 */
class ImmutableStateContainer<T> private constructor(
    initialState: T,
    private val validator: StateValidator<T>
) : StateContainer<T> {

    /**
     * Volatile so that currentState, which reads without the lock, sees the last state stored
     * by updateState on another thread.
     */
    @Volatile
    private var _currentState: T = initialState
    private val lock = Any()

    override val currentState: T get() = _currentState

    override fun updateState(updater: (T) -> T): StateUpdateResult<T> {
        return synchronized(lock) {
            try {
                // The updater and validator both run while the lock is held, so a slow one delays
                // other updateState calls, but reads of currentState are not blocked.
                val newState = updater(_currentState)
                val validationResult = validator.validate(newState)

                when (validationResult) {
                    is ValidationResult.Valid -> {
                        _currentState = newState
                        StateUpdateResult.Success(newState)
                    }
                    is ValidationResult.Invalid -> {
                        // The rejected state is dropped, and the result carries the state held
                        // before the call.
                        StateUpdateResult.ValidationFailure(_currentState, validationResult)
                    }
                }
            } catch (e: Exception) {
                // Only Exception is caught, so an Error thrown by the updater or validator
                // propagates to the caller.
                StateUpdateResult.UpdateFailure(_currentState, e)
            }
        }
    }

    /**
     * Uses the same validator as updateState but never changes the stored state.
     */
    override fun validateState(state: T): ValidationResult {
        return validator.validate(state)
    }

    companion object {
        /**
         * Creates an immutable state container.
         */
        fun <T> create(
            initialState: T,
            validator: StateValidator<T> = NoOpValidator()
        ): ImmutableStateContainer<T> {
            val validationResult = validator.validate(initialState)
            if (validationResult is ValidationResult.Invalid) {
                throw IllegalArgumentException(
                    "Initial state failed validation: ${validationResult.errors.joinToString(", ")}"
                )
            }
            return ImmutableStateContainer(initialState, validator)
        }
    }
}
