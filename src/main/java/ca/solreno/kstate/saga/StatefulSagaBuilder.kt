package ca.solreno.kstate.saga

import kotlin.time.Duration

/**
 * Builder for configuring a stateful saga.
 *
 * Allows compensation actions to access the current saga state.
 *
 * @param S The saga state type
 * @param C The context type
 * @param R The result type
 */
class StatefulSagaBuilder<C : Any, R, S> @PublishedApi internal constructor(
    internal val initialState: S
) {
    /**
     * Finished steps in step() order; the step being configured joins only at the next step() or
     * build().
     */
    private val steps = mutableListOf<StatefulSagaStep<C, R, S>>()
    private val monitors = mutableListOf<SagaMonitor>()

    // Current step being configured (using TypedValue for enum support)
    private var currentStep: TypedValue? = null
    /**
     * Set together with currentStep in step(), so both are null or both are set.
     */
    private var currentStepForward: (suspend StatefulStepScope<R, S>.(C) -> StepOutcome<R>)? = null
    private var currentStepCompensation: (suspend CompensationScope<R, S>.() -> Unit)? = null
    private var currentStepIdempotent: Boolean = false
    private var currentStepTimeout: Duration? = null
    private var currentStepRetryPolicy: RetryPolicy? = null

    /**
     * Add a step identified by a TypedValue.
     */
    fun step(
        step: TypedValue,
        timeout: Duration? = null,
        forward: suspend StatefulStepScope<R, S>.(C) -> StepOutcome<R>
    ): StatefulSagaBuilder<C, R, S> {
        // The prior step is frozen here, so modifiers called later apply only to the new step.
        finalizePreviousStep()

        currentStep = step
        currentStepForward = forward
        // The step() argument is only a default, and a later timeout() call replaces it.
        currentStepTimeout = timeout
        // Reset so that options of the previous step never carry over.
        currentStepCompensation = null
        currentStepIdempotent = false
        currentStepRetryPolicy = null

        return this
    }

    /**
     * Add a step using a string name.
     */
    fun step(
        name: String,
        timeout: Duration? = null,
        forward: suspend StatefulStepScope<R, S>.(C) -> StepOutcome<R>
    ): StatefulSagaBuilder<C, R, S> {
        return step(TypedValue.fromString(name), timeout, forward)
    }

    /**
     * Set the compensation action for the current step.
     * The compensation receives CompensationScope which includes access to current state.
     */
    fun compensate(compensation: suspend CompensationScope<R, S>.() -> Unit): StatefulSagaBuilder<C, R, S> {
        // Before the first step() there is nothing to attach to, so require throws
        // IllegalArgumentException.
        require(currentStep != null) { "compensate() must be called after step()" }
        currentStepCompensation = compensation
        return this
    }

    /**
     * Mark the current step as idempotent.
     */
    fun idempotent(value: Boolean = true): StatefulSagaBuilder<C, R, S> {
        require(currentStep != null) { "idempotent() must be called after step()" }
        currentStepIdempotent = value
        return this
    }

    /**
     * Set a timeout for the current step.
     */
    fun timeout(duration: Duration): StatefulSagaBuilder<C, R, S> {
        require(currentStep != null) { "timeout() must be called after step()" }
        currentStepTimeout = duration
        return this
    }

    /**
     * Set a retry policy for the current step.
     */
    fun retry(policy: RetryPolicy): StatefulSagaBuilder<C, R, S> {
        require(currentStep != null) { "retry() must be called after step()" }
        currentStepRetryPolicy = policy
        return this
    }

    /**
     * Add a saga monitor.
     */
    fun monitor(monitor: SagaMonitor): StatefulSagaBuilder<C, R, S> {
        monitors.add(monitor)
        return this
    }

    /**
     * Add a monitor as a lambda.
     */
    fun monitor(handler: suspend (SagaEvent) -> Unit): StatefulSagaBuilder<C, R, S> {
        monitors.add(SagaMonitor(handler))
        return this
    }

    /**
     * Finalize the current step being configured.
     */
    private fun finalizePreviousStep() {
        // With no step started yet, nothing is added.
        val step = currentStep ?: return
        val forward = currentStepForward ?: return

        steps.add(StatefulSagaStep(
            step = step,
            forward = forward,
            compensation = currentStepCompensation,
            idempotent = currentStepIdempotent,
            timeout = currentStepTimeout,
            retryPolicy = currentStepRetryPolicy
        ))
        // Once added, the step is no longer pending, so a later step() or build() cannot add it again.
        currentStep = null
        currentStepForward = null
    }

    /**
     * Build the executor instance.
     */
    fun build(): StatefulSagaExecutor<C, R, S> {
        finalizePreviousStep()

        // Throws IllegalArgumentException when step() was never called.
        require(steps.isNotEmpty()) { "Saga must have at least one step" }

        return StatefulSagaExecutorImpl(
            initialState = initialState,
            steps = steps.toList(),
            monitors = monitors.toList()
        )
    }
}

/**
 * Creates a [StatefulSagaExecutor] with the given initial state.
 *
 * @param initialState The initial state of the saga
 * @param configure Configuration applied to the builder before it is built
 * @return A configured executor ready to run
 */
inline fun <C : Any, R, S> sagaExecutor(initialState: S, configure: StatefulSagaBuilder<C, R, S>.() -> Unit): StatefulSagaExecutor<C, R, S> =
    StatefulSagaBuilder<C, R, S>(initialState).apply(configure).build()
