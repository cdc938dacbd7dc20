/*
 * Extension members on StateMachineBuilder offering an alternative fluent syntax for the initial
 * state, per-state handlers, change observers and a validator. The during function first runs the
 * user block against a fresh StateConversationalScope. It then replays the collected entry
 * actions, exit actions and event configurations into the builder's own state DSL.
 */
package ca.solreno.kstate.dsl

import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.events.StateMachineBuilder
import ca.solreno.kstate.validation.StateValidator

/**
 * Alternative starting clauses for fluent configuration.
 */
val <S : Any, E : StateEvent> StateMachineBuilder<S, E>.starting: InitialStateStarter<S, E>
    get() = InitialStateStarter(this)

infix fun <S : Any, E : StateEvent> StateMachineBuilder<S, E>.initially(state: S) {
    this.initialState = state
}

/**
 * Configures the given state, registered under the class of that state instance.
 */
inline fun <S : Any, E : StateEvent> StateMachineBuilder<S, E>.during(state: S, configuration: StateConversationalScope<S, E>.() -> Unit) {
    val scope = StateConversationalScope<S, E>(state)
    scope.configuration()

    // Registration is keyed by the instance's class, so two data-class instances of one class both
    // target the same key.
    this.state(state::class) {
        scope.entryActions.forEach { onEnter(it) }
        scope.exitActions.forEach { onExit(it) }

        scope.eventConfigs.forEach { config ->
            on(config.eventClass) {
                // The guard is passed only when given or givenWith was used.
                config.guard?.let { guardCondition ->
                    guard(guardCondition)
                }
                transitionWith(config.transition)
                // Read after the whole block ran, so also or alsoWith calls made inside it are
                // included.
                config.sideEffect?.let { sideEffect(it) }
            }
        }
    }
}

val <S : Any, E : StateEvent> StateMachineBuilder<S, E>.watching: ChangeWatcher<S, E>
    get() = ChangeWatcher(this)

/**
 * Nothing is registered until the returned function is invoked with an observer.
 */
infix fun <S : Any, E : StateEvent> StateMachineBuilder<S, E>.tracking(with: String): ((update: (old: S, new: S) -> Unit) -> Unit) {
    return { update -> observe(update) }
}

infix fun <S : Any, E : StateEvent> StateMachineBuilder<S, E>.onEveryTransition(effect: (old: S, new: S) -> Unit) {
    sideEffect(effect)
}

/**
 * The validator is assigned only when the returned function is called.
 */
infix fun <S : Any, E : StateEvent> StateMachineBuilder<S, E>.validating(with: String): ((validator: StateValidator<S>) -> Unit) {
    return { validator -> this.validator = validator }
}

infix fun <S : Any, E : StateEvent> StateMachineBuilder<S, E>.validateWith(validator: StateValidator<S>) {
    this.validator = validator
}
