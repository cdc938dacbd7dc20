/*
 * Tests run stateful sagas whose steps share a Cart and end with a StepOutcome: complete, fail
 * with a string or enum reason, skip, or throw. Every execute starts from the initial Cart given
 * to sagaExecutor. Steps read the previous result and the current state from their scope, and each
 * result reports the final state next to the outcome. Compensations see their step's own result
 * and the state at the time they run, after a failure, a cancellation or a saga timeout.
 */
package ca.solreno.kstate.saga

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds

/**
 * Immutable state; steps replace it through updateState with copy.
 */
data class Cart(val items: List<String> = emptyList(), val paid: Boolean = false)

enum class Why { OUT_OF_STOCK, NOT_NEEDED }

class StatefulSagaTest {

    @Test
    fun `stateful saga shares state between steps and returns it`() = runBlocking<Unit> {
        val saga = sagaExecutor<String, Int, Cart>(Cart()) {
            // add puts the input item into the cart and completes with 1.
            step("add") { item -> updateState { it.copy(items = it.items + item) }; completes.with(1) }
            step("pay") { _ ->
                updateState { it.copy(paid = true) }
                // result is the previous step's result: 1 plus one item gives 2.
                completes.with(result!! + state.items.size)
            }
        }
        assertEquals(StatefulSagaResult.Completed(2, Cart(listOf("book"), paid = true)), saga.execute("book"))
        // The second run holds only pen, so each execute starts again from the initial Cart().
        assertEquals(StatefulSagaResult.Completed(2, Cart(listOf("pen"), paid = true)), saga.execute("pen"))
    }

    @Test
    fun `failing steps compensate with the result and the current state`() = runBlocking<Unit> {
        val undone = mutableListOf<String>()
        // Builds a fresh saga whose check step ends as the given block decides, after add has
        // stored book and completed with 7.
        fun failingWith(fail: suspend StatefulStepScope<Int, Cart>.() -> StepOutcome<Int>) =
            sagaExecutor<Unit, Int, Cart>(Cart()) {
                step("add") { updateState { it.copy(items = listOf("book")) }; completes.with(7) }
                    .compensate { undone += "$result ${state.items}" }
                step("check") { fail() }
            }

        val byString = failingWith { fails.with("no stock") }.execute(Unit)
        assertIs<StatefulSagaResult.Aborted<Cart>>(byString)
        // A string reason is wrapped in StepFailedException, and reasonAs<Why>() gives null for
        // it.
        assertEquals("no stock", (byString.error.cause as StepFailedException).reason)
        assertNull((byString.error.cause as StepFailedException).reasonAs<Why>())
        // finalState still holds add's update after its compensation, which does not touch the
        // state.
        assertEquals(Cart(listOf("book")), byString.finalState)

        val byEnum = failingWith { fails.with(Why.OUT_OF_STOCK) }.execute(Unit)
        assertIs<StatefulSagaResult.Aborted<Cart>>(byEnum)
        assertEquals(Why.OUT_OF_STOCK, (byEnum.error.cause as StepFailedException).reasonAs<Why>())

        val byOutcome = failingWith { StepOutcome.Failed(TypedValue.fromEnum(Why.OUT_OF_STOCK)) }.execute(Unit)
        assertEquals("check", (byOutcome as StatefulSagaResult.Aborted).error.stepName)

        val byThrow = failingWith { error("broken") }.execute(Unit)
        assertEquals("broken", (byThrow as StatefulSagaResult.Aborted).error.cause.message)
        // Four failing variants, with one compensation of add for each.
        assertEquals(List(4) { "7 [book]" }, undone)

        val started = CompletableDeferred<Unit>()
        val cancelled = sagaExecutor<Unit, Int, Cart>(Cart()) {
            step("add") { updateState { it.copy(items = listOf("pen")) }; completes.with(1) }
                .compensate { delay(1); undone += "cancelled ${state.items}" }
            step("slow") { started.complete(Unit); awaitCancellation() }
        }
        val run = launch { cancelled.execute(Unit) }
        started.await()
        run.cancelAndJoin()
        // Cancellation still runs add's compensation, which sees the state add set.
        assertEquals("cancelled [pen]", undone.last())
    }

    @Test
    fun `a skip ends the saga with the last result, or aborts on the first step`() = runBlocking<Unit> {
        val skipped = mutableListOf<Why?>()
        val saga = sagaExecutor<Unit, Int, Cart>(Cart()) {
            step("a") { completes.with(1) }
            // A skip ends the saga as completed with the last result, 1 from a, so c never runs
            // and the Cart is unchanged.
            step("b") { skip.with(Why.NOT_NEEDED) }
            step("c") { completes.with(3) }
            monitor { if (it is SagaEvent.StepSkipped) skipped += it.reasonAs<Why>() }
        }
        assertEquals(StatefulSagaResult.Completed(1, Cart()), saga.execute(Unit))
        assertEquals(listOf<Why?>(Why.NOT_NEEDED), skipped)

        // A skip on the first step has no earlier result to return, and the saga aborts.
        val first = sagaExecutor<Unit, Int, Cart>(Cart()) { step("a") { skip.with("nothing to do") } }.execute(Unit)
        assertIs<StatefulSagaResult.Aborted<Cart>>(first)
    }

    @Test
    fun `a failing compensation gives CompensationFailure with the final state`() = runBlocking<Unit> {
        val result = sagaExecutor<Unit, Int, Cart>(Cart()) {
            step("a") { updateState { it.copy(paid = true) }; completes.with(1) }.compensate { error("no refund") }
            step("b") { error("b failed") }
        }.execute(Unit)
        assertIs<StatefulSagaResult.CompensationFailure<Cart>>(result)
        assertEquals(listOf("a"), result.compensationErrors.map { it.stepName })
        // finalState keeps paid = true, since the refund compensation threw.
        assertEquals(Cart(paid = true), result.finalState)

        val timedOut = sagaExecutor<Unit, Int, Cart>(Cart()) {
            step("a") { updateState { it.copy(paid = true) }; completes.with(1) }.compensate { delay(1); error("no refund") }
            step("slow") { delay(1000); completes.with(2) }
        }.execute(Unit, timeout = 20.milliseconds)
        // After a saga timeout the compensation still runs, and its error sits next to the
        // saga-timeout error.
        assertIs<StatefulSagaResult.CompensationFailure<Cart>>(timedOut)
        assertEquals("saga-timeout", timedOut.originalError.stepName)
        assertEquals("no refund", timedOut.compensationErrors.single().cause.message)
        assertEquals(Cart(paid = true), timedOut.finalState)
    }

    @Test
    fun `stateful conversational DSL reaches the built executor`() = runBlocking<Unit> {
        val log = mutableListOf<String>()
        val saga = sagaExecutor<String, Int, Cart>(Cart()) {
            // In this form of the DSL the block takes the scope and the input as parameters
            // instead of a receiver.
            first.do_("add") with { scope, item ->
                scope.updateState { it.copy(items = it.items + item) }
                scope.completes.with(1)
            }
            then.do_("count") with { scope, _ -> StepOutcome.Completed(scope.state.items.size + 1) }
            // A step named by an enum value; monitoring logs enum NOT_NEEDED when it completes.
            then.call(Why.NOT_NEEDED) with { _, _ -> StepOutcome.Completed(3) }
            step("pay") does { scope, _ -> scope.updateState { it.copy(paid = true) }; StepOutcome.Completed(4) }
            // Compensation for pay, which sees result 4 and paid true; it is the only compensation
            // in this saga, so mail's failure logs only refund 4 true.
            compensateWith { log += "refund $result ${state.paid}" }.asIdempotent()
            step("ship") executes { _, _ -> StepOutcome.Completed(5) }
            step("mail") performs { _, _ -> error("no mail") }
            watching.events { if (it is SagaEvent.StepStarted) log += "start ${it.stepName}" }
            monitoring { if (it is SagaEvent.StepCompleted<*> && it.stepAs<Why>() != null) log += "enum ${it.stepAs<Why>()}" }
        }
        val chained = sagaExecutor<String, Int, Cart>(Cart()) {
            first.do_("a") with { _, _ -> StepOutcome.Completed(1) } and "b"
            // These compensations take the compensated step as a parameter and read it.result; c
            // and then b are undone when the enum step fails.
            first.do_("b").with { _, _ -> StepOutcome.Completed(2) }.and.undo { log += "undo b ${it.result}" }
                .then.`do`("c").with { _, _ -> StepOutcome.Completed(3) }.otherwise { log += "undo c ${it.result}" }
                .marking.idempotent
                .then call Why.OUT_OF_STOCK with { scope, _ -> scope.fails.with(Why.OUT_OF_STOCK) }
        }

        // This saga runs before chained, so its entries come first in the log.
        assertIs<StatefulSagaResult.Aborted<Cart>>(saga.execute("book"))
        val failed = chained.execute("x")
        assertIs<StatefulSagaResult.Aborted<Cart>>(failed)
        // The failing step is named by Why.OUT_OF_STOCK, and stepAs<Why>() returns it.
        assertEquals(Why.OUT_OF_STOCK, failed.error.stepAs<Why>())
        assertEquals(
            listOf(
                "start add", "start count", "start NOT_NEEDED", "enum NOT_NEEDED", "start pay", "start ship",
                "start mail", "refund 4 true", "undo c 3", "undo b 2"
            ),
            log
        )
    }
}
