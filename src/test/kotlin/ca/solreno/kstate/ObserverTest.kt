/*
 * Tests when observers of an observable container are called and what the observer wrapper helpers
 * forward, using the NonNegative validator and Shape types defined with the container tests. Each
 * test has observers append to a local list, then asserts that list, which records exactly which
 * old/new pairs each observer received. Several tests also check that a throwing observer does not
 * keep the others from being called.
 */
package ca.solreno.kstate

import ca.solreno.kstate.observers.ObservableStateContainer
import ca.solreno.kstate.observers.StateChangeNotifier
import ca.solreno.kstate.observers.StateObserver
import ca.solreno.kstate.observers.combineObservers
import ca.solreno.kstate.observers.filter
import ca.solreno.kstate.observers.filterType
import ca.solreno.kstate.observers.onlyChanges
import ca.solreno.kstate.observers.onlyNew
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import ca.solreno.kstate.core.StateUpdateResult

class ObserverTest {

    @Test
    fun `observable container notifies each successful update only`() {
        val container = observableStateContainer(0, NonNegative)
        val heard = mutableListOf<Pair<Int, Int>>()
        container.observe { old, new -> heard += old to new }
        container.updateState { it + 1 }
        // Of the four updates, the negative one fails NonNegative and the throwing one fails
        // inside its updater; neither reaches the observer and the state stays 1, so the last
        // update gives 1 to 2.
        container.updateState { -1 }
        container.updateState { error("boom") }
        container.updateState { it + 1 }
        assertEquals(listOf(0 to 1, 1 to 2), heard)
    }

    @Test
    fun `convenience observers filter what they hear`() {
        val container = ObservableStateContainer.wrap(stateContainer<Shape>(Circle(1)))
        val newStates = mutableListOf<Shape>()
        val squares = mutableListOf<Square>()
        val grown = mutableListOf<Shape>()
        val changes = mutableListOf<Shape>()
        container.observeNewState { newStates += it }
        container.observeStateType<Square> { _, new -> squares += new }
        container.observeWhen({ old, new -> new is Circle && old is Circle && new.r > old.r }) { _, new -> grown += new }
        container.observeChanges { _, new -> changes += new }
        assertEquals(4, container.getObserverCount())

        // Circle(1) to Circle(2) grows the radius, Circle(2) to Circle(2) is an update to an equal
        // value, and Circle(2) to Square(3) changes type; the new-state observer hears all three,
        // the Square and growth observers one each, and the change observer skips the equal
        // update.
        container.updateState { Circle(2) }
        container.updateState { Circle(2) }
        container.updateState { Square(3) }

        assertEquals(listOf(Circle(2), Circle(2), Square(3)), newStates)
        assertEquals(listOf(Square(3)), squares)
        assertEquals(listOf<Shape>(Circle(2)), grown)
        assertEquals(listOf(Circle(2), Square(3)), changes)
    }

    @Test
    fun `observers are added once, removed and cleared, and one failing observer stops no other`() {
        val notifier = StateChangeNotifier<Int>()
        val container = ObservableStateContainer.wrap(stateContainer(0), notifier)
        val heard = mutableListOf<Int>()
        val failing = StateObserver<Int> { _, _ -> error("observer failed") }
        val listening = StateObserver<Int> { _, new -> heard += new }

        assertTrue(container.addObserver(failing))
        assertTrue(container.addObserver(listening))
        // Adding the same observer a second time returns false, so it is notified only once.
        assertFalse(container.addObserver(listening))
        // failing is registered first and throws, yet listening still records 1.
        assertEquals(StateUpdateResult.Success(1), container.updateState { 1 })
        assertEquals(listOf(1), heard)

        assertTrue(container.removeObserver(failing))
        assertFalse(container.removeObserver(failing))
        // The count is read from the notifier passed to wrap, so the container keeps its observers
        // there.
        assertEquals(1, notifier.getObserverCount())
        container.clearObservers()
        assertFalse(container.hasObservers)
        container.updateState { 2 }
        assertEquals(listOf(1), heard)
    }

    @Test
    fun `observer helpers wrap an observer`() {
        val heard = mutableListOf<Pair<Shape, Shape>>()
        val base = StateObserver<Shape> { old, new -> heard += old to new }

        // onlyNew passes the new state as both arguments, filterType forwards only when the new
        // state is a Square, filter only when its predicate holds, and onlyChanges drops calls
        // with equal states; three of the six calls get through.
        base.onlyNew().onStateChanged(Circle(1), Circle(2))
        base.filterType<Shape, Square>().onStateChanged(Circle(1), Circle(2))
        base.filterType<Shape, Square>().onStateChanged(Circle(1), Square(2))
        base.filter { _, new -> new == Circle(9) }.onStateChanged(Circle(1), Circle(2))
        base.onlyChanges().onStateChanged(Circle(1), Circle(1))
        base.onlyChanges().onStateChanged(Circle(1), Circle(3))

        assertEquals(listOf<Pair<Shape, Shape>>(Circle(2) to Circle(2), Circle(1) to Square(2), Circle(1) to Circle(3)), heard)
    }

    @Test
    fun `combined observers and notifiers keep going past a failing observer`() {
        val heard = mutableListOf<String>()
        combineObservers(
            StateObserver<Int> { _, _ -> error("first failed") },
            StateObserver { _, new -> heard += "combined $new" }
        ).onStateChanged(0, 1)

        val handled = mutableListOf<Exception>()
        // Overriding handleObserverException collects each observer failure; exactly one is
        // expected, from the first observer.
        val notifier = object : StateChangeNotifier<Int>() {
            override fun handleObserverException(observer: StateObserver<Int>, exception: Exception, oldState: Int, newState: Int) {
                handled += exception
            }
        }
        notifier.addObserver { _, _ -> throw IllegalStateException("notified failure") }
        notifier.addObserver { _, new -> heard += "notified $new" }
        val container = observableStateContainer(0)
        // asObserver makes the notifier a single observer of the container, so the update to 2
        // fans out to both observers it holds.
        container.addObserver(notifier.asObserver())
        container.updateState { 2 }

        assertEquals(listOf("combined 1", "notified 2"), heard)
        assertIs<IllegalStateException>(handled.single())
    }
}
