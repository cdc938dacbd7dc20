/*
 * Tests pin down how a Door state machine, built with either the builder DSL or the conversational
 * DSL, reacts to events, and how an event-driven container applies handlers through a validator.
 * Most tests append to a log from every hook, so the expected list fixes the order within one
 * transition: first the handler's own side effect, then machine observers and side effects in
 * registration order, then the old state's exit action, then the new state's entry action. start
 * runs the initial state's entry action and stop runs the current state's exit action.
 */
package ca.solreno.kstate

import ca.solreno.kstate.dsl.during
import ca.solreno.kstate.dsl.initially
import ca.solreno.kstate.dsl.onEveryTransition
import ca.solreno.kstate.dsl.starting
import ca.solreno.kstate.dsl.tracking
import ca.solreno.kstate.dsl.validateWith
import ca.solreno.kstate.dsl.validating
import ca.solreno.kstate.dsl.watching
import ca.solreno.kstate.events.StateEvent
import ca.solreno.kstate.observers.StateObserver
import ca.solreno.kstate.validation.StateValidator
import ca.solreno.kstate.validation.ValidationResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Locked is a data class, so Locked(7) and Locked(1) are different states while two Locked(7)
 * values are equal, which the validator and the equal-state test rely on.
 */
sealed interface Door {
    data object Closed : Door
    data object Open : Door
    data class Locked(val code: Int) : Door
}

sealed interface DoorEvent : StateEvent {
    data object Push : DoorEvent
    data object Pull : DoorEvent
    data class Lock(val code: Int) : DoorEvent
    data class Unlock(val code: Int) : DoorEvent
}

/**
 * Rejects exactly Locked(0) and accepts every other state; a send that would reach Locked(0)
 * leaves the machine where it was.
 */
object NoLockZero : StateValidator<Door> {
    override fun validate(state: Door): ValidationResult =
        if (state == Door.Locked(0)) ValidationResult.Invalid("code 0") else ValidationResult.Valid
}

class StateMachineTest {

    @Test
    fun `builder DSL machine runs actions, handlers, observers and side effects`() {
        val log = mutableListOf<String>()
        val machine = stateMachine<Door, DoorEvent> {
            initialState = Door.Closed
            validator = NoLockZero
            state<Door.Closed> {
                onEnter { log += "enter closed" }
                onExit { log += "exit closed" }
                // The handler's side effect receives the old state and the event and runs before
                // any observer, so it is the first log entry after start.
                on(DoorEvent.Push::class) {
                    transitionWith { _, _ -> Door.Open }
                    sideEffect { s, e -> log += "effect $s $e" }
                }
                // Lock(0) would yield Locked(0), which NoLockZero rejects, so that send changes
                // nothing and logs nothing.
                on(DoorEvent.Lock::class) { transitionWith { _, e -> Door.Locked(e.code) } }
            }
            // Locked has no entry or exit action, so only Closed's actions appear in the log.
            state<Door.Locked> {
                on(DoorEvent.Unlock::class) {
                    // The cast is needed because the guard sees the state as Door; against
                    // Locked(7), Unlock(1) fails the guard and the state stays Locked(7), while
                    // Unlock(7) passes.
                    guard { s, e -> (s as Door.Locked).code == e.code }
                    transitionWith { _, _ -> Door.Closed }
                }
            }
            // In this test Pull is only sent while the door is Open, giving Open -> Closed.
            onAny<DoorEvent.Pull> { s, _ -> if (s == Door.Open) Door.Closed else null }
            // Observers and machine side effects run before the old state's exit action: observe,
            // then side, then exit closed.
            observe { old, new -> log += "observe $old -> $new" }
            sideEffect { old, new -> log += "side $old -> $new" }
        }

        // start runs Closed's entry action, which is why the log opens with enter closed.
        machine.start()
        assertTrue(machine.isRunning && machine.isStarted)
        assertTrue(machine.send(DoorEvent.Push))
        assertEquals(Door.Open, machine.currentState)
        machine.send(DoorEvent.Pull)
        machine.send(DoorEvent.Lock(0))
        assertEquals(Door.Closed, machine.currentState)
        machine.send(DoorEvent.Lock(7))
        machine.send(DoorEvent.Unlock(1))
        assertEquals(Door.Locked(7), machine.currentState)
        machine.send(DoorEvent.Unlock(7))
        assertEquals(Door.Closed, machine.currentState)

        // The rejected Lock(0) and the guarded-out Unlock(1) leave no entries between the
        // transitions around them.
        assertEquals(
            listOf(
                "enter closed", "effect Closed Push", "observe Closed -> Open", "side Closed -> Open", "exit closed",
                "observe Open -> Closed", "side Open -> Closed", "enter closed",
                "observe Closed -> Locked(code=7)", "side Closed -> Locked(code=7)", "exit closed",
                "observe Locked(code=7) -> Closed", "side Locked(code=7) -> Closed", "enter closed"
            ),
            log
        )
        log.clear()
        // stop runs the current state's exit action and clears isRunning but keeps isStarted;
        // later sends return false and leave the state alone.
        machine.stop()
        assertFalse(machine.isRunning)
        assertTrue(machine.isStarted)
        assertFalse(machine.send(DoorEvent.Push))
        assertEquals(Door.Closed, machine.currentState)
        assertEquals(listOf("exit closed"), log)
    }

    /**
     * The first Push handler is guarded out and the second wins, so the third is never reached;
     * the global Push handler acts once the machine is Open, which has no state handlers.
     */
    @Test
    fun `state handlers are tried in order before the global handler`() {
        val machine = stateMachine<Door, DoorEvent> {
            initialState = Door.Closed
            state<Door.Closed> {
                on(DoorEvent.Push::class) {
                    guard { _, _ -> false }
                    transitionWith { _, _ -> Door.Locked(1) }
                }
                on(DoorEvent.Push::class) { transitionWith { _, _ -> Door.Open } }
                on(DoorEvent.Push::class) { transitionWith { _, _ -> Door.Locked(2) } }
            }
            onAny<DoorEvent.Push> { _, _ -> Door.Locked(3) }
            onAny<DoorEvent.Pull> { _, _ -> Door.Locked(4) }
        }
        machine.start()
        machine.send(DoorEvent.Push)
        assertEquals(Door.Open, machine.currentState)
        machine.send(DoorEvent.Push)
        assertEquals(Door.Locked(3), machine.currentState)
        machine.send(DoorEvent.Pull)
        assertEquals(Door.Locked(4), machine.currentState)
    }

    @Test
    fun `a transition to an equal state runs no exit or entry action`() {
        var actions = 0
        val machine = stateMachine<Door, DoorEvent> {
            initialState = Door.Open
            state<Door.Open> {
                onEnter { actions++ }
                onExit { actions++ }
                // Returning the current state is an equal-state transition: actions stays at 1,
                // the entry action run by start.
                on(DoorEvent.Push::class) { transitionWith { s, _ -> s } }
            }
        }
        machine.start()
        machine.send(DoorEvent.Push)
        assertEquals(1, actions)
    }

    @Test
    fun `machine observers are added, removed, cleared and counted`() {
        val actions = mutableListOf<String>()
        val machine = stateMachine<Door, DoorEvent> {
            initialState = Door.Closed
            state<Door.Open> { onEnter { actions += "enter" } }
            onAny<DoorEvent.Push> { _, _ -> Door.Open }
            onAny<DoorEvent.Pull> { _, _ -> Door.Closed }
            sideEffect { _, new -> actions += "effect $new" }
        }
        val heard = mutableListOf<Door>()
        val observer = StateObserver<Door> { _, new -> heard += new }
        // Read before start so the count checks are relative to whatever the builder already
        // registered.
        val baseCount = machine.observerCount
        machine.start()
        assertTrue(machine.addObserver(observer))
        assertEquals(baseCount + 1, machine.observerCount)
        // Push Closed -> Open: the observer hears Open, and the machine side effect logs before
        // Open's entry action.
        machine.send(DoorEvent.Push)
        assertTrue(machine.removeObserver(observer))
        // The observer is removed, so the Pull back to Closed reaches only the side effect.
        machine.send(DoorEvent.Pull)
        machine.addObserver(observer)
        // clearObservers brings the count back to baseCount, yet the builder's side effect still
        // runs on the next Push, as the last two actions show.
        machine.clearObservers()
        assertEquals(baseCount, machine.observerCount)
        machine.send(DoorEvent.Push)
        assertEquals(listOf<Door>(Door.Open), heard)
        assertEquals(listOf("effect Open", "enter", "effect Closed", "effect Open", "enter"), actions)
    }

    @Test
    fun `a machine without an initial state does not build`() {
        // An empty builder has no initialState, and building it throws IllegalStateException.
        assertFailsWith<IllegalStateException> { stateMachine<Door, DoorEvent> { } }
    }

    @Test
    fun `conversational DSL reaches the built machine`() {
        val log = mutableListOf<String>()
        val machine = stateMachine<Door, DoorEvent> {
            starting at Door.Closed
            validateWith(NoLockZero)
            during(Door.Closed) {
                entering { log += "entering $it" }
                leaving { log += "leaving $it" }
                // given { false } rules out the first handler, so Push from Closed goes to Open
                // and runs also with the old state and the event.
                on(DoorEvent.Push).given { false }.becomes(Door.Locked(9))
                on(DoorEvent.Push).becomes(Door.Open).also { s, e -> log += "also $s $e" }
                // Registered with the instance Lock(0), yet the later Lock(5) also reaches it, so
                // matching goes by event type; givenWith refuses code 0, and Lock(5) yields
                // Locked(5).
                on(DoorEvent.Lock(0)).givenWith { _, e -> (e as DoorEvent.Lock).code > 0 }
                    .becomesUsing { _, e -> Door.Locked((e as DoorEvent.Lock).code) }
            }
            during(Door.Open) {
                // alsoWith runs with the old state as receiver, logging alsoWith Open before the
                // observers hear Open -> Closed.
                on(DoorEvent.Pull).becomesFrom { Door.Closed }.alsoWith { log += "alsoWith $this" }
                // stays keeps the state but still notifies observers with Open -> Open; Open
                // defines no entering or leaving action, so none is logged.
                on(DoorEvent.Push).stays.also { _, _ -> log += "stays" }
            }
            // The three observers are called in registration order: changes, then tracking, then
            // onEveryTransition.
            watching.changes { old, new -> log += "changed $old -> $new" }
            // tracking takes a name and returns a function that takes the observer, hence the two
            // argument lists.
            tracking("audit")({ _, new -> log += "tracked $new" })
            onEveryTransition { _, new -> log += "transition $new" }
        }

        machine.start()
        machine.send(DoorEvent.Push)
        machine.send(DoorEvent.Push)
        machine.send(DoorEvent.Pull)
        machine.send(DoorEvent.Lock(0))
        machine.send(DoorEvent.Lock(5))

        assertEquals(Door.Locked(5), machine.currentState)
        assertEquals(
            listOf(
                "entering Closed", "also Closed Push", "changed Closed -> Open", "tracked Open", "transition Open",
                "leaving Closed", "stays", "changed Open -> Open", "tracked Open", "transition Open",
                "alsoWith Open", "changed Open -> Closed", "tracked Closed", "transition Closed", "entering Closed",
                "changed Closed -> Locked(code=5)", "tracked Locked(code=5)", "transition Locked(code=5)", "leaving Closed"
            ),
            log
        )
    }

    @Test
    fun `conversational validators reject states`() {
        val rejecting = stateMachine<Door, DoorEvent> {
            initially(Door.Closed)
            // validating takes a label and returns a function that takes the validator.
            validating("no code 0")(NoLockZero)
            during(Door.Closed) { on(DoorEvent.Lock(0)).becomesUsing { _, e -> Door.Locked((e as DoorEvent.Lock).code) } }
        }
        rejecting.start()
        // Locked(0) is rejected by NoLockZero, so the state stays Closed; Lock(1) then passes.
        rejecting.send(DoorEvent.Lock(0))
        assertEquals(Door.Closed, rejecting.currentState)
        rejecting.send(DoorEvent.Lock(1))
        assertEquals(Door.Locked(1), rejecting.currentState)
    }

    data class Increment(val by: Int) : StateEvent
    data object Reset : StateEvent
    data object Ignored : StateEvent

    @Test
    fun `event-driven container applies its handlers through the validator`() {
        // Integer container starting at 0 and checked by NonNegative; each handler maps the
        // current count and the event to the next count.
        val counter = eventDrivenStateContainer(0, NonNegative) {
            on(Increment::class) { count, event -> count + event.by }
            on(Reset::class) { _, _ -> 0 }
        }
        assertTrue(counter.send(Increment(3)))
        assertEquals(3, counter.currentState)
        // 3 + (-5) = -2 is refused, so send returns false and the count stays 3.
        assertFalse(counter.send(Increment(-5)))
        // Ignored has no handler, so send returns false.
        assertFalse(counter.send(Ignored))
        assertEquals(3, counter.currentState)
        assertTrue(counter.send(Reset))
        // updateState applies a function directly, without an event: 0 + 10 = 10.
        counter.updateState { it + 10 }
        assertEquals(10, counter.currentState)
        // The initial value is checked too, and -1 fails with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { eventDrivenStateContainer(-1, NonNegative) { } }
    }
}
