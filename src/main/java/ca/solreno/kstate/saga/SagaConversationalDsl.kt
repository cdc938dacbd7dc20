package ca.solreno.kstate.saga

// ========== Conversational Entry Points ==========

/**
 * Marks the first step in the saga. Reads naturally as "first do action".
 *
 * ```kotlin
 * first.do_("processPayment").with { processPayment(this) }.otherwise { refundPayment(this) }
 * ```
 */
val <C, R> SagaBuilder<C, R>.first: SagaDoStarter<C, R>
    get() = SagaDoStarter(this, isFirst = true)

/**
 * Continues to the next step. Reads naturally as "then do action".
 *
 * ```kotlin
 * then.do_("reserveInventory").with { reserveInventory(this) }.otherwise { releaseInventory(this) }
 * ```
 */
val <C, R> SagaBuilder<C, R>.then: SagaDoStarter<C, R>
    get() = SagaDoStarter(this, isFirst = false)

/**
 * Starts defining event watchers. Reads naturally as "watching events".
 *
 * ```kotlin
 * watching.events { event -> println(event) }
 * ```
 */
val <C, R> SagaBuilder<C, R>.watching: EventWatcher<C, R>
    get() = EventWatcher(this)

/**
 * Registers a monitor for saga events.
 *
 * ```kotlin
 * sagaExecutor<Order, String> {
 *     monitoring {
 *         when (it) {
 *             is SagaEvent.StepCompleted -> logger.info("Step ${it.stepName} completed")
 *             is SagaEvent.StepFailed -> logger.error("Step ${it.stepName} failed")
 *             is SagaEvent.CompensationCompleted -> alertOps("Saga compensated")
 *             else -> {}
 *         }
 *     }
 * }
 * ```
 */
fun <C, R> SagaBuilder<C, R>.monitoring(handler: (SagaEvent) -> Unit) {
    // Passes every SagaEvent to the plain handler unfiltered, through the builder's monitor
    // lambda.
    monitor { event -> handler(event) }
}

/**
 * Registers a monitor implementation.
 */
fun <C, R> SagaBuilder<C, R>.monitorWith(monitor: SagaMonitor) {
    // Hands this instance to the builder as is, without the wrapping that monitoring adds.
    monitor(monitor)
}

// ========== Step Definition ==========

/**
 * Starts defining a named step.
 *
 * ```kotlin
 * step("processPayment")
 * ```
 */
fun <C, R> SagaBuilder<C, R>.step(name: String): StepActionBuilder<C, R> {
    // Step names become string-typed values, the same form that do_ and call(String) produce.
    return StepActionBuilder(this, TypedValue.fromString(name))
}

// ========== Compensation Configuration ==========

/**
 * Alias for compensate - reads more naturally in some contexts.
 */
fun <C, R> SagaBuilder<C, R>.compensateWith(compensation: suspend (R) -> Unit): SagaBuilder<C, R> {
    // Returning the receiver lets compensation and idempotency settings chain in one expression.
    compensate(compensation)
    return this
}

/**
 * Marks the saga as idempotent-safe for execution.
 */
fun <C, R> SagaBuilder<C, R>.asIdempotent(): SagaBuilder<C, R> {
    // Same as idempotent(true), but returns the builder so calls can chain.
    idempotent(true)
    return this
}

/**
 * Marks the saga as not safe for idempotent re-execution.
 */
fun <C, R> SagaBuilder<C, R>.asNonIdempotent(): SagaBuilder<C, R> {
    idempotent(false)
    return this
}

// ========== Chaining Helpers ==========

/**
 * Readability helper for chaining with 'and'.
 * Returns the receiver unchanged; [next] is not used.
 */
infix fun <C, R> SagaStepConfiguration<C, R>.and(next: String): SagaStepConfiguration<C, R> {
    return this
}
