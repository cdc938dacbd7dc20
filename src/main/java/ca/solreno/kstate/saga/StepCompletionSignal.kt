package ca.solreno.kstate.saga

/**
 * Signal that carries the result of a completed step.
 */
class StepCompletionSignal @PublishedApi internal constructor(
    val result: Any?
) : Throwable("Step completion signal")
