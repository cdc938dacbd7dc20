/*
 * Runs two demos in one blocking coroutine: a door state machine whose Lock transition from Closed
 * depends on a mutable flag, driven through a fixed event sequence between start and stop, then a
 * three-step checkout saga run on two orders, with each result matched by kind and printed.
 */
package ca.solreno.kstate.example

import ca.solreno.kstate.dsl.during
import ca.solreno.kstate.dsl.starting
import ca.solreno.kstate.dsl.watching
import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.saga.SagaResult
import ca.solreno.kstate.saga.sagaExecutor
import ca.solreno.kstate.stateMachine
import kotlinx.coroutines.runBlocking

sealed interface Door {
    data object Open : Door
    data object Closed : Door
    data object Locked : Door
}

sealed interface DoorEvent : StateEvent {
    data object Close : DoorEvent
    data object Lock : DoorEvent
    data object Unlock : DoorEvent
    data object Open : DoorEvent
}

data class Order(val item: String, val inStock: Boolean)

fun main() = runBlocking {
    /**
     * The given block on Closed's Lock transition captures this variable, so changing it between
     * sends changes whether Lock is taken.
     */
    var handleTurns = true
    val door = stateMachine<Door, DoorEvent> {
        starting at Door.Open
        during(Door.Open) { on(DoorEvent.Close).becomes(Door.Closed) }
        during(Door.Closed) {
            on(DoorEvent.Open).becomes(Door.Open)
            on(DoorEvent.Lock).given { handleTurns }.becomes(Door.Locked)
        }
        during(Door.Locked) { on(DoorEvent.Unlock).becomes(Door.Closed) }
        watching.changes { old, new -> println("door: $old -> $new") }
    }
    door.start()
    door.send(DoorEvent.Close)
    /**
     * With the flag false the Lock condition fails, so this Lock leaves the door Closed, as the
     * next line prints; the flag is set true again before the second Lock.
     */
    handleTurns = false
    door.send(DoorEvent.Lock)
    println("door: Lock refused by its guard, still ${door.currentState}")
    handleTurns = true
    door.send(DoorEvent.Lock)
    door.send(DoorEvent.Unlock)
    door.stop()

    val checkout = sagaExecutor<Order, String> {
        step("reserve") { order -> "reserved ${order.item}" }
            .compensate { println("saga: undo $it") }
        // check throws IllegalStateException with the lazily built message when inStock is false,
        // so the chair order fails at this step while the lamp passes it.
        step("charge") { order ->
            check(order.inStock) { "${order.item} is out of stock" }
            "charged for ${order.item}"
        }.compensate { println("saga: undo $it") }
        step("ship") { order -> "shipped ${order.item}" }
    }
    for (order in listOf(Order("lamp", inStock = true), Order("chair", inStock = false))) {
        when (val result = checkout.execute(order)) {
            is SagaResult.Completed -> println("saga: completed, ${result.value}")
            is SagaResult.Aborted -> println("saga: aborted, ${result.error.getMessage()}")
            is SagaResult.CompensationFailure -> println("saga: compensation failed, ${result.compensationErrors}")
        }
    }
}
