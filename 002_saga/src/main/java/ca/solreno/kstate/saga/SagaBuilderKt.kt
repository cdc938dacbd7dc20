@file:JvmName("SagaBuilderKt")

package ca.solreno.kstate.saga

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
 * val result = saga.execute(context, "saga-id")
 * ```
 */
fun <C : Any, R : Any> sagaExecutor(configure: SagaBuilder<C, R>.() -> Unit): SagaExecutor<C, R> {
    // The DSL block runs against a fresh builder. build() throws IllegalArgumentException if the
    // block defined no step.
    return SagaBuilder<C, R>().apply(configure).build()
}
