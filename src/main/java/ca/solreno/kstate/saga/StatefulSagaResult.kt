/*
 * Models a saga run's three possible outcomes, each carrying the final state; the failure cases
 * use Nothing as the result type, so covariance lets them fit any R.
 */
package ca.solreno.kstate.saga

/**
 * Stateful Saga Result with typed final state.
 */
sealed interface StatefulSagaResult<out R, out S> {
    data class Completed<R, S>(val value: R, val finalState: S) : StatefulSagaResult<R, S>
    data class Aborted<S>(val error: SagaExecutionError, val finalState: S) : StatefulSagaResult<Nothing, S>
    /**
     * Keeps the error that triggered compensation apart from the errors that compensation itself
     * raised.
     */
    data class CompensationFailure<S>(
        val originalError: SagaExecutionError,
        val compensationErrors: List<SagaExecutionError>,
        val finalState: S
    ) : StatefulSagaResult<Nothing, S>
}
