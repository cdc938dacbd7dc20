package ca.solreno.kstate.saga

import kotlin.time.Duration

/**
 * DSL builder for creating saga executors.
 *
 * Example:
 * ```kotlin
 * val saga = sagaExecutor<Context, String> {
 *     step("step1") { ctx ->
 *         // Forward execution
 *         "data"
 *     }.compensate { result ->
 *         // Compensation for step1
 *     }.idempotent()
 *     .retry(RetryPolicy.CONSERVATIVE)
 *
 *     step("step2", timeout = 5.seconds) { ctx ->
 *         // Forward execution
 *     }.retry(RetryPolicy(maxAttempts = 5))
 *
 *     monitor { event -> log(event) }
 * }
 * ```
 *
 * @param C The context type
 * @param R The result type
 */
class SagaBuilder<C, R> {
    private val steps = mutableListOf<SagaStep<C, R>>()
    private val monitors = mutableListOf<SagaMonitor>()
    /**
     * These fields hold the step being defined. It joins steps only when the next step() or
     * build() runs.
     */
    private var currentStep: TypedValue? = null
    private var currentStepForward: (suspend (C) -> R)? = null
    private var currentStepCompensation: (suspend (R) -> Unit)? = null
    private var currentStepIdempotent = false
    private var currentStepTimeout: Duration? = null
    private var currentStepRetryPolicy: RetryPolicy? = null

    /**
     * Start defining a new step.
     *
     * @param step The step identifier
     * @param timeout Optional timeout for forward execution
     * @param forward The forward transaction logic
     */
    fun step(
        step: TypedValue,
        timeout: Duration? = null,
        forward: suspend (C) -> R
    ): SagaBuilder<C, R> {
        // Finalize previous step if exists
        finalizePreviousStep()

        currentStep = step
        currentStepForward = forward
        currentStepTimeout = timeout
        // Options reset for every new step, so compensation, idempotency and retry never carry
        // over from the previous one.
        currentStepCompensation = null
        currentStepIdempotent = false
        currentStepRetryPolicy = null

        return this
    }

    /**
     * Start defining a new step.
     *
     * @param name String identifier (converted to TypedValue)
     * @param timeout Optional timeout for forward execution
     * @param forward The forward transaction logic
     */
    fun step(
        name: String,
        timeout: Duration? = null,
        forward: suspend (C) -> R
    ): SagaBuilder<C, R> {
        return step(TypedValue.fromString(name), timeout, forward)
    }

    /**
     * Specify the compensation action for the current step.
     *
     * The compensation receives the result of the forward execution.
     *
     * @param compensation The compensation logic
     */
    fun compensate(compensation: suspend (R) -> Unit): SagaBuilder<C, R> {
        // The modifiers apply only to the most recent step(). Before any step() they throw
        // IllegalArgumentException.
        require(currentStep != null) { "compensate() must be called after step()" }
        currentStepCompensation = compensation
        return this
    }

    /**
     * Mark the current step as idempotent (safe to retry).
     */
    fun idempotent(value: Boolean = true): SagaBuilder<C, R> {
        require(currentStep != null) { "idempotent() must be called after step()" }
        currentStepIdempotent = value
        return this
    }

    /**
     * Set the timeout for the current step's forward execution.
     */
    fun timeout(duration: Duration): SagaBuilder<C, R> {
        require(currentStep != null) { "timeout() must be called after step()" }
        currentStepTimeout = duration
        return this
    }

    /**
     * Set the retry policy for the current step.
     */
    fun retry(policy: RetryPolicy): SagaBuilder<C, R> {
        require(currentStep != null) { "retry() must be called after step()" }
        currentStepRetryPolicy = policy
        return this
    }

    /**
     * Add a monitor to observe execution events.
     */
    fun monitor(monitor: SagaMonitor): SagaBuilder<C, R> {
        // Monitors may be added at any point and are independent of the current step.
        monitors.add(monitor)
        return this
    }

    /**
     * Add a lambda monitor.
     */
    fun monitor(handler: suspend (SagaEvent) -> Unit): SagaBuilder<C, R> {
        monitors.add(SagaMonitor(handler))
        return this
    }

    /**
     * Does nothing when no step is pending. Steps are appended in declaration order.
     */
    private fun finalizePreviousStep() {
        val step = currentStep ?: return
        val forward = currentStepForward ?: return

        steps.add(
            SagaStep(
                step = step,
                forward = forward,
                compensation = currentStepCompensation,
                idempotent = currentStepIdempotent,
                timeout = currentStepTimeout,
                retryPolicy = currentStepRetryPolicy
            )
        )
        // Once added, the step is no longer pending, so a later step() or build() cannot add it again.
        currentStep = null
        currentStepForward = null
    }

    /**
     * Build the saga executor.
     */
    fun build(): SagaExecutor<C, R> {
        // The last step is still pending here and must be flushed before the empty check.
        finalizePreviousStep()

        require(steps.isNotEmpty()) { "Saga must have at least one step" }

        // toList copies both lists, so later calls on this builder do not alter the built
        // executor.
        return SagaExecutorImpl(
            steps = steps.toList(),
            monitors = monitors.toList()
        )
    }
}

/**
 * Create a saga executor using the DSL builder.
 *
 * Example:
 * ```kotlin
 * val saga = sagaExecutor<Context, String> {
 *     step("step1") { ctx -> "result" }
 *         .compensate { result -> /* rollback */ }
 *         .idempotent()
 *
 *     step("step2", timeout = 5.seconds) { ctx ->
 *         // ...
 *     }
 * }
 *
 * val result = saga.execute(context)
 * ```
 */
fun <C : Any, R : Any> sagaExecutor(configure: SagaBuilder<C, R>.() -> Unit): SagaExecutor<C, R> {
    // The DSL block runs against a fresh builder. build() throws IllegalArgumentException if the
    // block defined no step.
    return SagaBuilder<C, R>().apply(configure).build()
}
