package ca.solreno.kstate.saga

import kotlin.time.Duration

/**
 * Represents a single step in a saga, containing the forward action and optional compensation.
 *
 * @param C The context type
 * @param R The result type from the step
 *
 * @property step The step identifier
 * @property forward The action to execute
 * @property compensation The compensation action to undo this step (null if none)
 * @property idempotent Whether this step is idempotent
 * @property timeout Maximum time allowed for this step
 * @property retryPolicy Retry policy for this step
 *
 * @see SagaBuilder
 */
data class SagaStep<C, R>(
    val step: TypedValue,
    val forward: suspend C.() -> R,
    val compensation: (suspend (R.() -> Unit))? = null,
    val idempotent: Boolean = false,
    val timeout: Duration? = null,
    val retryPolicy: RetryPolicy? = null
) {
    /**
     * Accessor for the step name as a String.
     */
    val name: String get() = step.stringValue

    /**
     * Accessor for the step as an Enum.
     */
    inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
}
