package ca.solreno.kstate.saga

/**
 * DSL builder for recording a step's result value.
 *
 * `with(result)` ends the block by signalling completion with the given value.
 */
class CompletesBuilder<R> {
    /**
     * Returns Nothing because it always throws, so code after it in the block never runs.
     */
    @Throws(StepCompletionSignal::class)
    fun with(result: R): Nothing = throw StepCompletionSignal(result)
}
