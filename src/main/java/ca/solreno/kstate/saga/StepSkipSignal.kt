package ca.solreno.kstate.saga

/**
 * Internal exception used to signal that a step is skipped.
 */
@PublishedApi
internal class StepSkipSignal(val skipReason: TypedValue) : Throwable("Step skip signal: ${skipReason.stringValue}")
