package ca.solreno.kstate.saga

import kotlin.time.Duration

/**
 * Represents a stateful saga step with enum support.
 */
@PublishedApi
internal data class StatefulSagaStep<C : Any, R, S>(
    val step: TypedValue,
    val forward: suspend (StatefulStepScope<R, S>, C) -> StepOutcome<R>,
    val compensation: (suspend (CompensationScope<R, S>) -> Unit)? = null,
    val idempotent: Boolean = false,
    val timeout: Duration? = null,
    val retryPolicy: RetryPolicy? = null
) {
    /** The step name as a string. */
    val name: String get() = step.stringValue

    /** Gets the step name as the specified enum type. */
    inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
}
