package ca.solreno.kstate.saga

/**
 * Intermediate class for building the next saga step with a step identifier.
 */
class SagaStepWithBuilder<C, R>(
    private val builder: SagaBuilder<C, R>,
    private val step: TypedValue
) {
    /**
     * Define the forward action.
     */
    fun with(forward: suspend C.() -> R): SagaStepConfiguration<C, R> {
        // The step is registered only here, once the forward action is supplied.
        builder.step(step, forward = forward)
        return SagaStepConfiguration(builder)
    }
}
