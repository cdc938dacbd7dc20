package ca.solreno.kstate.saga

/**
 * Builder for the action of a step in a stateful saga.
 */
class StatefulStepActionBuilder<C : Any, R, S> @PublishedApi internal constructor(
	private val builder: StatefulSagaBuilder<C, R, S>,
	private val step: TypedValue
) {

	/**
	 * Defines what the step does (using StepOutcome for advanced scenarios).
	 */
	infix fun does(forward: suspend (StatefulStepScope<R, S>, C) -> StepOutcome<R>): StatefulSagaStepConfiguration<C, R, S> {
		// does, executes and performs are interchangeable: each registers the step on the shared
		// builder.
		builder.step(step, forward = forward)
		return StatefulSagaStepConfiguration(builder)
	}

	/**
	 * Alias for does.
	 */
	infix fun executes(forward: suspend (StatefulStepScope<R, S>, C) -> StepOutcome<R>): StatefulSagaStepConfiguration<C, R, S> {
		builder.step(step, forward = forward)
		return StatefulSagaStepConfiguration(builder)
	}

	infix fun performs(forward: suspend (StatefulStepScope<R, S>, C) -> StepOutcome<R>): StatefulSagaStepConfiguration<C, R, S> {
		// Each call returns a new configuration wrapping the same builder.
		builder.step(step, forward = forward)
		return StatefulSagaStepConfiguration(builder)
	}
}
