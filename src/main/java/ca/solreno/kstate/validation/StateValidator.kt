package ca.solreno.kstate.validation

/**
 * State validator that can validate state values.
 *
 * Implement this interface to create custom validation logic for your state updates.
 *
 * Example:
 * ```kotlin
 * class UserValidator : StateValidator<UserState> {
 *     override fun validate(state: UserState): ValidationResult {
 *         if (state.name.isBlank()) {
 *             return ValidationResult.Invalid("Name cannot be empty")
 *         }
 *         if (state.age < 0) {
 *             return ValidationResult.Invalid("Age cannot be negative")
 *         }
 *         return ValidationResult.Valid
 *     }
 * }
 * ```
 */
interface StateValidator<T> {
    /**
     * Validates the given state.
     *
     * @param state The state to validate
     * @return ValidationResult indicating success or failure with error messages
     */
    fun validate(state: T): ValidationResult
}
