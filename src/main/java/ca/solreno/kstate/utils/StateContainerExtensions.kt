package ca.solreno.kstate.utils

import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateUpdateResult

/**
 * Updates state and returns the new state, or null if the update failed.
 *
 * Example:
 * ```kotlin
 * val newState = container.updateAndGet { it.copy(counter = it.counter + 1) }
 * ```
 */
fun <T> StateContainer<T>.updateAndGet(updater: (T) -> T): T? {
    val result = updateState(updater)
    // Every non-Success result maps to null, so a null new state looks the same as a failure.
    return when (result) {
        is StateUpdateResult.Success -> result.newState
        else -> null
    }
}

/**
 * Gets current state and updates it, returning the old state.
 *
 * Example:
 * ```kotlin
 * val oldState = container.getAndUpdate { it.copy(counter = it.counter + 1) }
 * ```
 */
fun <T> StateContainer<T>.getAndUpdate(updater: (T) -> T): T? {
    // Kept from the updater's own input, so the returned value is the state this call's updater
    // started from, even when another thread updated the container in between.
    var stateBeforeUpdate = currentState
    val result = updateState { state -> stateBeforeUpdate = state; updater(state) }
    return when (result) {
        is StateUpdateResult.Success -> stateBeforeUpdate
        else -> null
    }
}

/**
 * Tries to set the given state. Returns true if the update succeeded.
 *
 * Example:
 * ```kotlin
 * container.trySet(currentState.copy(status = Status.ACTIVE))
 * ```
 */
fun <T> StateContainer<T>.trySet(newState: T): Boolean {
    // The updater ignores its input, so this overwrites whatever state is current.
    val result = updateState { newState }
    return result is StateUpdateResult.Success
}

/**
 * Compares current state and sets new state if unchanged.
 * Returns true if update succeeded.
 *
 * Example:
 * ```kotlin
 * val expected = container.currentState
 * // ... do some computation ...
 * container.compareAndSet(expected, expected.copy(counter = expected.counter + 1))
 * ```
 */
fun <T> StateContainer<T>.compareAndSet(
    expectedState: T,
    newState: T
): Boolean {
    // A mismatch (by equals) aborts by throwing from the updater; true is returned only when
    // updateState reports Success.
    return updateState { currentState ->
        if (currentState == expectedState) {
            newState
        } else {
            throw IllegalStateException("State mismatch")
        }
    } is StateUpdateResult.Success
}

/**
 * Updates state with suspending function support.
 *
 * Example:
 * ```kotlin
 * container.updateSuspending { state ->
 *     val data = fetchData()
 *     state.copy(data = data)
 * }
 * ```
 */
suspend fun <T> StateContainer<T>.updateSuspending(
    updater: suspend (T) -> T
): StateUpdateResult<T> {
    val currentValue = currentState
    // updateState takes a non-suspending function, so the suspending updater runs first and its
    // result is then applied as a fixed value. An update that came in meanwhile is kept, and this
    // one ends in UpdateFailure, as a mismatch does in compareAndSet.
    val newValue = updater(currentValue)
    return updateState { if (it == currentValue) newValue else throw IllegalStateException("State changed during update") }
}

/**
 * Maps current state to a different value without modifying state.
 *
 * Example:
 * ```kotlin
 * val counter = container.map { it.counter }
 * ```
 */
fun <T, R> StateContainer<T>.map(mapper: (T) -> R): R {
    return mapper(currentState)
}

/**
 * Performs an action with current state.
 *
 * Example:
 * ```kotlin
 * container.withState { state ->
 *     println("Current counter: ${state.counter}")
 * }
 * ```
 */
fun <T> StateContainer<T>.withState(action: (T) -> Unit) {
    action(currentState)
}

/**
 * Checks if current state matches a predicate.
 *
 * Example:
 * ```kotlin
 * if (container.isState { it.counter > 10 }) {
 *     // Do something
 * }
 * ```
 */
fun <T> StateContainer<T>.isState(predicate: (T) -> Boolean): Boolean {
    return predicate(currentState)
}

/**
 * Checks if current state is of type R.
 *
 * Example:
 * ```kotlin
 * sealed class MyState
 * data class LoadingState(val progress: Int) : MyState()
 *
 * val isLoading = container.isStateType<MyState, LoadingState>()
 * ```
 */
inline fun <T, reified R : T> StateContainer<T>.isStateType(): Boolean {
    // R is reified, so the check uses the runtime class of the current state.
    return currentState is R
}

/**
 * Casts current state to specific type.
 */
inline fun <T, reified R : T> StateContainer<T>.getStateAs(): R {
    // Throws ClassCastException when the current state is not an R.
    return currentState as R
}
