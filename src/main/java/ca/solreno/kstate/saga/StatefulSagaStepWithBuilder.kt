package ca.solreno.kstate.saga

/**
 * Builder for configuring the forward action of a step in a stateful saga.
 */
class StatefulSagaStepWithBuilder<C : Any, R, S> @PublishedApi internal constructor(
	private val builder: StatefulSagaBuilder<C, R, S>,
	private val step: TypedValue
) {

	/**
	 * Defines the forward action for this step.
	 */
	infix fun with(forward: suspend (StatefulStepScope<R, S>, C) -> StepOutcome<R>): StatefulSagaStepConfiguration<C, R, S> {
		// Registers the step on the shared builder first; the returned configuration keeps working
		// on that same builder.
		builder.step(step, forward = forward)
		return StatefulSagaStepConfiguration(builder)
	}
}
