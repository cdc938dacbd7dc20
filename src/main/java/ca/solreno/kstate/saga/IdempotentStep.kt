package ca.solreno.kstate.saga

/**
 * Pairs a saga step with whether it is safe to re-execute.
 *
 * A step is idempotent if executing it multiple times produces the same result
 * as executing it once.
 *
 * @param C Saga context type
 * @param R Saga result type
 * @property step The saga step definition
 * @property idempotent Whether this step is safe to re-execute
 */
data class IdempotentStep<C, R : Any>(
    val step: SagaStep<C, R>,
    val idempotent: Boolean = true
)
