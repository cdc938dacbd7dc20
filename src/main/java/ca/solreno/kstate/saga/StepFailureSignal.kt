package ca.solreno.kstate.saga

/**
 * Signal thrown internally to trigger step failure.
 */
@PublishedApi
internal class StepFailureSignal(
    val failureReason: TypedValue
) : Throwable("Step failure signal: ${failureReason.stringValue}")
