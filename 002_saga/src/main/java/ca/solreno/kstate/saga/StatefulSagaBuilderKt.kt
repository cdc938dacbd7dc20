@file:JvmName("StatefulSagaBuilderKt")

package ca.solreno.kstate.saga

/**
 * Creates a [StatefulSagaExecutor] with the given initial state.
 *
 * @param initialState The initial state of the saga
 * @param configure Configuration applied to the builder before it is built
 * @return A configured executor ready to run
 */
inline fun <C : Any, R, S> sagaExecutor(initialState: S, configure: StatefulSagaBuilder<C, R, S>.() -> Unit): StatefulSagaExecutor<C, R, S> =
    StatefulSagaBuilder<C, R, S>(initialState).apply(configure).build()
