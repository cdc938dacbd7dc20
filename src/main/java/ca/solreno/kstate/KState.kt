package ca.solreno.kstate

import ca.solreno.kstate.core.ImmutableStateContainer
import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateMachine
import ca.solreno.kstate.events.EventDrivenStateContainer
import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.events.StateMachineBuilder
import ca.solreno.kstate.observers.ObservableStateContainer
import ca.solreno.kstate.utils.ThreadSafeStateContainer
import ca.solreno.kstate.validation.NoOpValidator
import ca.solreno.kstate.validation.StateValidator

/**
 * Creates an event-driven state machine with a DSL.
 */

fun <S : Any, E : StateEvent> stateMachine(
    builder: StateMachineBuilder<S, E>.() -> Unit
): StateMachine<S, E> {
    val stateMachineBuilder = StateMachineBuilder<S, E>()
    // The lambda only configures the builder; build() runs after it returns.
    stateMachineBuilder.builder()
    return stateMachineBuilder.build()
}

/**
 * Creates a state container with initial state and generic validation.
 */

fun <T> stateContainer(
    initialState: T,
    validator: StateValidator<T> = NoOpValidator()
): StateContainer<T> {
    // Throws IllegalArgumentException if initialState fails the validator.
    return ImmutableStateContainer.create(initialState, validator)
}

/**
 * Creates an observable state container with initial state.
 */

fun <T> observableStateContainer(
    initialState: T,
    validator: StateValidator<T> = NoOpValidator()
): ObservableStateContainer<T> {
    // Validation stays in the inner container, so the observable wrapper rejects the same states.
    val container = ImmutableStateContainer.create(initialState, validator)
    return ObservableStateContainer.wrap(container)
}

/**
 * Creates an event-driven state container with a DSL.
 */
fun <T> eventDrivenStateContainer(
    initialState: T,
    validator: StateValidator<T> = NoOpValidator(),
    builder: EventDrivenStateContainer.Builder<T>.() -> Unit
): EventDrivenStateContainer<T> {
    val containerBuilder = EventDrivenStateContainer.builder(initialState, validator)
    // The builder lambda runs before build(), so everything it configures is in place when the
    // container is created.
    containerBuilder.builder()
    return containerBuilder.build()
}

/**
 * Wraps any state container with thread-safety.
 */

fun <T : Any> threadSafeStateContainer(
    container: StateContainer<T>
): StateContainer<T> {
    return ThreadSafeStateContainer.wrap(container)
}
