/*
 * Tests the state container and its extension helpers with a validator that rejects negative
 * integers and a small sealed Shape hierarchy, both also used by the observer tests. The tests
 * trace integer states through successful, rejected and throwing updates, check that failed
 * updates leave the state unchanged, race threads against the thread-safe wrapper, and fix which
 * value each helper returns, including when another update lands in the middle of one.
 */
package ca.solreno.kstate

import ca.solreno.kstate.core.StateUpdateResult
import ca.solreno.kstate.utils.ConcurrencyUtils
import ca.solreno.kstate.utils.compareAndSet
import ca.solreno.kstate.utils.getAndUpdate
import ca.solreno.kstate.utils.getStateAs
import ca.solreno.kstate.utils.isState
import ca.solreno.kstate.utils.isStateType
import ca.solreno.kstate.utils.map
import ca.solreno.kstate.utils.trySet
import ca.solreno.kstate.utils.updateAndGet
import ca.solreno.kstate.utils.updateAtomic
import ca.solreno.kstate.utils.updateSuspending
import ca.solreno.kstate.utils.withState
import ca.solreno.kstate.validation.StateValidator
import ca.solreno.kstate.validation.ValidationResult
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Gives one error message for any negative state, so zero and above are valid.
 */
object NonNegative : StateValidator<Int> {
    override fun validate(state: Int): ValidationResult =
        if (state < 0) ValidationResult.Invalid("must not be negative") else ValidationResult.Valid
}

sealed interface Shape
data class Circle(val r: Int) : Shape
data class Square(val side: Int) : Shape

class StateContainerTest {

    @Test
    fun `validated container stores valid states and reports every failure`() {
        val container = stateContainer(1, NonNegative)

        assertEquals(StateUpdateResult.Success(3), container.updateState { it + 2 })
        // The validator rejects -1, so the result carries the unchanged state 3 and the single
        // error; the later throwing updater gives UpdateFailure holding its exception, and the
        // state still stays 3.
        val rejected = container.updateState { -1 }
        assertIs<StateUpdateResult.ValidationFailure<Int>>(rejected)
        assertEquals(3, rejected.currentState)
        assertEquals(listOf("must not be negative"), (rejected.validationResult as ValidationResult.Invalid).errors)
        val failed = container.updateState { error("boom") }
        assertIs<StateUpdateResult.UpdateFailure<Int>>(failed)
        assertEquals("boom", failed.exception.message)
        assertEquals(3, container.currentState)
        assertIs<ValidationResult.Invalid>(container.validateState(-5))
        assertEquals(3, container.currentState)
    }

    @Test
    fun `an invalid initial state throws naming the errors`() {
        val e = assertFailsWith<IllegalArgumentException> { stateContainer(-1, NonNegative) }
        assertTrue("must not be negative" in e.message!!)
    }

    @Test
    fun `thread-safe container loses no concurrent update`() {
        val container = threadSafeStateContainer(stateContainer(0))
        // 8 threads each add 1 a thousand times; any update lost to a race would leave the total
        // below 8000.
        val threads = List(8) { thread { repeat(1000) { container.updateState { it + 1 } } } }
        threads.forEach { it.join() }
        assertEquals(8000, container.currentState)
    }

    @Test
    fun `update helpers return new or old state and null on failure`() {
        val container = stateContainer(1, NonNegative)
        assertEquals(2, container.updateAndGet { it + 1 })
        assertNull(container.updateAndGet { -1 })
        // getAndUpdate returns the old state 2 while storing 2*5=10; the rejected -1 returns null
        // and leaves 10.
        assertEquals(2, container.getAndUpdate { it * 5 })
        assertNull(container.getAndUpdate { -1 })
        assertEquals(10, container.currentState)
        assertTrue(container.trySet(4))
        assertFalse(container.trySet(-4))
        // The current state is 4, not the expected 5, so the updater throws and the state stays 4.
        assertFalse(container.compareAndSet(5, 6))
        assertEquals(4, container.currentState)
        assertTrue(container.compareAndSet(4, 6))
        assertEquals(StateUpdateResult.Success(7), runBlocking { container.updateSuspending { it + 1 } })
        // The updater sets the state to 8 while the suspending update is pending, then returns
        // 7+1=8; updateSuspending sees the state is no longer 7 and fails, keeping the 8 from
        // trySet.
        val overtaken = runBlocking { container.updateSuspending { container.trySet(8); it + 1 } }
        assertIs<StateUpdateResult.UpdateFailure<Int>>(overtaken)
        assertEquals(8, container.currentState)

        // Another thread's update lands between getAndUpdate's call and its own update.
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        val writer = thread { container.updateState { inside.countDown(); release.await(); it + 10 } }
        inside.await()
        var old: Int? = null
        val reader = thread { old = container.getAndUpdate { it * 2 } }
        // Spinning until the reader is BLOCKED on the monitor the writer holds ensures the
        // reader's getAndUpdate began before the writer finished. Its updater then runs on the
        // writer's result, 8+10=18, and stores 36, so getAndUpdate returns 18, its updater's
        // input.
        while (reader.state != Thread.State.BLOCKED) Thread.onSpinWait()
        release.countDown()
        writer.join()
        reader.join()
        assertEquals(18, old)
        assertEquals(36, container.currentState)
    }

    @Test
    fun `read helpers see the current state`() {
        val container = stateContainer<Shape>(Circle(2))
        assertEquals(2, container.map { (it as Circle).r })
        var seen: Shape? = null
        container.withState { seen = it }
        assertEquals(Circle(2), seen)
        assertTrue(container.isState { it is Circle })
        assertTrue(container.isStateType<Shape, Circle>())
        assertFalse(container.isStateType<Shape, Square>())
        assertEquals(Circle(2), container.getStateAs<Shape, Circle>())
        // getStateAs casts the current state, so asking for Square while the state is a Circle
        // throws ClassCastException.
        assertFailsWith<ClassCastException> { container.getStateAs<Shape, Square>() }
    }

    @Test
    fun `atomic update helpers turn exceptions into UpdateFailure`() {
        val container = stateContainer(1)
        assertEquals(StateUpdateResult.Success(2), ConcurrencyUtils.atomicUpdate(container, { it + 1 }))
        // The throwing updater yields UpdateFailure instead of propagating, and the state stays at
        // 2 from the previous update.
        assertIs<StateUpdateResult.UpdateFailure<Int>>(container.updateAtomic { throw IllegalStateException() })
        assertEquals(2, container.currentState)

        val flag = ConcurrencyUtils.createAtomicFlag()
        // compareAndSet(false, true) succeeding shows the new flag starts false.
        assertTrue(flag.compareAndSet(false, true))
        val ref = ConcurrencyUtils.createAtomicReference("a")
        assertTrue(ref.compareAndSet("a", "b"))
        assertEquals("b", ref.get())
    }
}
