package ca.solreno.kstate.saga

/**
 * Entry point for the conversational saga DSL.
 *
 * Enables `first.do_("step")` syntax.
 */
inline val <C : Any, R, S> StatefulSagaBuilder<C, R, S>.first: StatefulSagaDoStarter<C, R, S>
    get() = StatefulSagaDoStarter(this, isFirst = true)

/**
 * Entry point for the conversational saga DSL.
 *
 * Enables `then.do_("step")` syntax.
 */
inline val <C : Any, R, S> StatefulSagaBuilder<C, R, S>.then: StatefulSagaDoStarter<C, R, S>
    get() = StatefulSagaDoStarter(this, isFirst = false)

/**
 * Entry point for the conversational saga DSL.
 *
 * Starts an event watcher bound to this builder.
 */
inline val <C : Any, R, S> StatefulSagaBuilder<C, R, S>.watching: StatefulEventWatcher<C, R, S>
    get() = StatefulEventWatcher(this)

/**
 * DSL for monitoring saga execution events.
 * Syntax: `monitoring { event -> ... }`
 */
fun <C : Any, R, S> StatefulSagaBuilder<C, R, S>.monitoring(handler: (SagaEvent) -> Unit) {
    // Forwards the handler to the builder's monitor call, so this and monitorWith register through
    // the same builder.
    monitor(handler)
}

/**
 * DSL for adding a saga monitor.
 */
fun <C : Any, R, S> StatefulSagaBuilder<C, R, S>.monitorWith(monitor: SagaMonitor) {
    monitor(monitor)
}

/**
 * Creates a step builder for the saga.
 */
fun <C : Any, R, S> StatefulSagaBuilder<C, R, S>.step(name: String): StatefulStepActionBuilder<C, R, S> =
    StatefulStepActionBuilder(this, TypedValue.fromString(name))

/**
 * DSL for adding compensation to a step.
 */
fun <C : Any, R, S> StatefulSagaBuilder<C, R, S>.compensateWith(compensation: suspend CompensationScope<R, S>.() -> Unit): StatefulSagaBuilder<C, R, S> {
    // The compensation receives a CompensationScope over the result and state types, not over the
    // context.
    compensate(compensation)
    // Returns the same builder instance so DSL calls can chain.
    return this
}

/**
 * DSL for making a step idempotent.
 */
fun <C : Any, R, S> StatefulSagaBuilder<C, R, S>.asIdempotent(): StatefulSagaBuilder<C, R, S> {
    // This and asNonIdempotent differ only in the flag passed; both return the same builder.
    idempotent(true)
    return this
}

/**
 * DSL for making a step non-idempotent.
 */
fun <C : Any, R, S> StatefulSagaBuilder<C, R, S>.asNonIdempotent(): StatefulSagaBuilder<C, R, S> {
    idempotent(false)
    return this
}

/**
 * Allows chaining: and "nextStep"
 */
infix fun <C : Any, R, S> StatefulSagaStepConfiguration<C, R, S>.and(next: String): StatefulSagaStepConfiguration<C, R, S> = this
