package ca.solreno.kstate.saga

/**
 * Builder for the action of a step.
 */
class StepActionBuilder<C, R> @PublishedApi internal constructor(
	private val builder: SagaBuilder<C, R>,
	private val step: TypedValue
) {

	/**
	 * Defines what the step does (forward action).
	 */
	infix fun does(forward: suspend (C) -> R): SagaStepConfiguration<C, R> {
		// Unlike the stateful variant, the forward action returns R directly rather than a
		// StepOutcome.
		builder.step(step, forward = forward)
		return SagaStepConfiguration(builder)
	}

	/**
	 * Alias for does - defines what the step executes.
	 */
	infix fun executes(forward: suspend (C) -> R): SagaStepConfiguration<C, R> {
		// Registers the step exactly as does.
		builder.step(step, forward = forward)
		return SagaStepConfiguration(builder)
	}

	/**
	 * Alias for does - defines what the step performs.
	 */
	infix fun performs(forward: suspend (C) -> R): SagaStepConfiguration<C, R> {
		// Registers the step exactly as does.
		builder.step(step, forward = forward)
		return SagaStepConfiguration(builder)
	}
}
