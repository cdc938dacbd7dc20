package ca.solreno.kstate.saga

/**
 * Result of a saga execution.
 *
 * @param R The type of the final result
 */
sealed interface SagaResult<out R> {

    /**
     * The saga completed successfully.
     *
     * @property value The final result value
     */
    data class Completed<R>(val value: R) : SagaResult<R>

    /**
     * The saga was aborted due to a step failure.
     *
     * @property error The error that caused the abort
     */
    data class Aborted(val error: SagaExecutionError) : SagaResult<Nothing>

    /**
     * The saga was aborted and compensation also failed.
     * This indicates the system may be in an inconsistent state.
     *
     * @property originalError The original error that caused the saga to abort
     * @property compensationErrors List of errors that occurred during compensation
     */
    data class CompensationFailure(
        val originalError: SagaExecutionError,
        val compensationErrors: List<SagaExecutionError>
    ) : SagaResult<Nothing>
}
