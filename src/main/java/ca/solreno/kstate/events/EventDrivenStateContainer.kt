package ca.solreno.kstate.events

import ca.solreno.kstate.core.ImmutableStateContainer
import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateUpdateResult
import ca.solreno.kstate.validation.NoOpValidator
import ca.solreno.kstate.validation.StateValidator
import kotlin.reflect.KClass

/**
 * A state container whose state changes when events are sent to it.
 *
 * Example:
 * ```kotlin
 * val counter = eventDrivenStateContainer(0) {
 *     on(Increment::class) { count, event -> count + event.by }
 * }
 * counter.send(Increment(2))
 * ```
 */
class EventDrivenStateContainer<T> private constructor(
    private val container: StateContainer<T>,
    private val handlers: Map<KClass<out StateEvent>, StateEventHandler<T, StateEvent>>
) : StateContainer<T> by container {

    /**
     * Applies the handler registered for the event's exact class.
     *
     * @return true if the state was updated; false when no handler matched, the handler declined
     * or the validator rejected the new state
     */
    fun send(event: StateEvent): Boolean {
        val handler = handlers[event::class] ?: return false
        val newState = handler.handle(currentState, event) ?: return false
        return updateState { newState } is StateUpdateResult.Success
    }

    /**
     * Registers one handler per event class, then builds the container.
     */
    class Builder<T> internal constructor(
        private val initialState: T,
        private val validator: StateValidator<T>
    ) {
        private val handlers = mutableMapOf<KClass<out StateEvent>, StateEventHandler<T, StateEvent>>()

        /**
         * Registers the handler for events of exactly [eventClass], replacing any earlier one.
         */
        fun <E : StateEvent> on(eventClass: KClass<E>, handler: StateEventHandler<T, E>) {
            @Suppress("UNCHECKED_CAST")
            handlers[eventClass] = handler as StateEventHandler<T, StateEvent>
        }

        /**
         * Throws IllegalArgumentException if the initial state fails the validator.
         */
        fun build(): EventDrivenStateContainer<T> =
            EventDrivenStateContainer(ImmutableStateContainer.create(initialState, validator), handlers.toMap())
    }

    companion object {
        /**
         * Creates a builder for an event-driven state container.
         */
        fun <T> builder(
            initialState: T,
            validator: StateValidator<T> = NoOpValidator()
        ): Builder<T> = Builder(initialState, validator)
    }
}
