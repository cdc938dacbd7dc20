/*
 * Tests run saga executors built from named steps and check their results, their events and their
 * compensation. Each step receives the saga input and the result of the last completed step
 * becomes the result. When a step fails or times out, or the run is cancelled, the compensations
 * of completed steps run newest first with each step's result. Monitors and event flows observe a
 * run; a throwing monitor leaves the result as it was. The conversational DSL and enum-named steps
 * build the same kinds of saga.
 */
package ca.solreno.kstate.saga

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds

/**
 * Enum values used as step identities; stepAs<OrderStep>() gives them back and gives null for
 * steps named by a string.
 */
enum class OrderStep { RESERVE, CHARGE }

class SagaExecutorTest {

    @Test
    fun `saga completes with the last result and monitors hear each event`() = runBlocking<Unit> {
        val events = mutableListOf<String>()
        val saga = sagaExecutor<Int, String> {
            step("reserve") { qty -> "reserved $qty" }.compensate { }.idempotent()
            // Both steps receive the input 3, so charge yields charged 30 instead of building on
            // reserve's result.
            step("charge") { qty -> "charged ${qty * 10}" }
            // Records the simple name of each event's class; one run with two steps produces six
            // events.
            monitor { e -> events += e::class.simpleName!! }
        }
        assertEquals(SagaResult.Completed("charged 30"), saga.execute(3))
        assertEquals(
            listOf("SagaStarted", "StepStarted", "StepCompleted", "StepStarted", "StepCompleted", "SagaCompleted"),
            events
        )

        var runs = 0
        val builder = SagaBuilder<Unit, Int>().step("count") { ++runs }
        // Building runs no step: runs is still 0 when the next build executes, giving 1.
        builder.build()
        assertEquals(SagaResult.Completed(1), builder.build().execute(Unit))
        // step keeps adding to the same builder, so this build runs count and again, taking runs
        // to 2 and then 3.
        assertEquals(SagaResult.Completed(3), builder.step("again") { ++runs }.build().execute(Unit))
    }

    @Test
    fun `a failing step compensates completed steps newest first`() = runBlocking<Unit> {
        val undone = mutableListOf<String>()
        val saga = sagaExecutor<Unit, String> {
            step("a") { "ra" }.compensate { undone += it }
            step("b") { "rb" }
            step("c") { "rc" }.compensate { undone += it }
            // d never completes, so its compensation does not run; b has none, which leaves c and
            // then a, each given its step's result.
            step("d") { error("d failed") }.compensate { undone += "never" }
        }
        val result = saga.execute(Unit)
        assertIs<SagaResult.Aborted>(result)
        assertEquals("d", result.error.stepName)
        assertEquals(SagaExecutionError.Phase.FORWARD, result.error.phase)
        assertEquals("d failed", result.error.cause.message)
        assertEquals(listOf("rc", "ra"), undone)

        val started = CompletableDeferred<Unit>()
        val cancelled = sagaExecutor<Unit, String> {
            step("a") { "ra" }.compensate { delay(1); undone += "cancelled $it" }
            // Cancelled while suspended; a's compensation still runs to the end, delay included,
            // before cancelAndJoin returns.
            step("slow") { started.complete(Unit); awaitCancellation() }
        }
        val run = launch { cancelled.execute(Unit) }
        started.await()
        run.cancelAndJoin()
        assertEquals(listOf("rc", "ra", "cancelled ra"), undone)
    }

    @Test
    fun `a failing compensation gives CompensationFailure and the others still run`() = runBlocking<Unit> {
        val undone = mutableListOf<String>()
        val saga = sagaExecutor<Unit, String> {
            step("a") { "ra" }.compensate { undone += it }
            // b's compensation throws, yet a's still runs; the failure is reported with phase
            // COMPENSATION next to the original error from c.
            step("b") { "rb" }.compensate { error("cannot undo b") }
            step("c") { error("c failed") }
        }
        val result = saga.execute(Unit)
        assertIs<SagaResult.CompensationFailure>(result)
        assertEquals("c", result.originalError.stepName)
        assertEquals(listOf("b"), result.compensationErrors.map { it.stepName })
        assertEquals(SagaExecutionError.Phase.COMPENSATION, result.compensationErrors.single().phase)
        assertEquals(listOf("ra"), undone)
    }

    @Test
    fun `step timeout, saga timeout and retry policy act`() = runBlocking<Unit> {
        val stepTimeout = sagaExecutor<Unit, String> {
            // The step's own 20 ms timeout aborts it, and the error names the step.
            step("slow") { delay(1000); "late" }.timeout(20.milliseconds)
        }.execute(Unit)
        assertIs<SagaResult.Aborted>(stepTimeout)
        assertEquals("slow", stepTimeout.error.stepName)

        val sagaTimeout = sagaExecutor<Unit, String> {
            step("slow") { delay(1000); "late" }
        }.execute(Unit, timeout = 20.milliseconds)
        assertIs<SagaResult.Aborted>(sagaTimeout)
        assertEquals("saga-timeout", sagaTimeout.error.stepName)

        val undone = mutableListOf<String>()
        val cutShort = sagaExecutor<Unit, String> {
            step("a") { "ra" }.compensate { delay(1); undone += it }
            step("b") { "rb" }.compensate { delay(1); error("cannot undo b") }
            step("slow") { delay(1000); "late" }
        }.execute(Unit, timeout = 20.milliseconds)
        assertIs<SagaResult.CompensationFailure>(cutShort)
        assertEquals("saga-timeout", cutShort.originalError.stepName)
        assertEquals("cannot undo b", cutShort.compensationErrors.single().cause.message)
        assertEquals(listOf("ra"), undone)

        var calls = 0
        val retried = sagaExecutor<Unit, Int> {
            step("flaky") { if (++calls < 3) error("try again") else calls }
                .retry(RetryPolicy(maxAttempts = 2, initialDelay = 1.milliseconds, maxDelay = 2.milliseconds))
        }.execute(Unit)
        assertEquals(SagaResult.Completed(3), retried)
    }

    @Test
    fun `removed and failing monitors do not affect the saga`() = runBlocking<Unit> {
        val heard = mutableListOf<SagaEvent>()
        val monitor = SagaMonitor { heard += it }
        val saga = sagaExecutor<Unit, String> {
            step("a") { "ra" }
            monitor { throw IllegalStateException("monitor failed") }
        }
        saga.addMonitor(monitor)
        assertEquals(SagaResult.Completed("ra"), saga.execute(Unit))
        // One step gives four events: saga started, step started, step completed and saga
        // completed.
        assertEquals(4, heard.size)
        saga.removeMonitor(monitor)
        saga.execute(Unit)
        // After removeMonitor, the second run adds nothing to heard.
        assertEquals(4, heard.size)
    }

    @Test
    fun `conversational DSL builds the same saga`() = runBlocking<Unit> {
        val log = mutableListOf<String>()
        val events = mutableListOf<SagaEvent>()
        val failedSteps = mutableListOf<OrderStep?>()
        val saga = sagaExecutor<Int, String> {
            // with gets the input as receiver and undo gets the step's result; then chains a step
            // named by an enum, and its otherwise block is that step's compensation.
            first.do_("reserve").with { "reserved $this" }.and.undo { log += "undo $this" }
                .then.call(OrderStep.CHARGE).with { "charged $this" }.otherwise { log += "refund $this" }.marking.idempotent
            step("notify") does { log += "notify $it"; "notified" }
            // compensateWith attaches to the step declared just before it, notify.
            compensateWith { log += "unnotify $it" }.asIdempotent()
            step("audit") executes { "audited" }
            // ship fails and audit has no compensation, so undoing runs for notify, CHARGE and
            // reserve in that order.
            step("ship") performs { error("no truck") }
            watching.events { events += it }
            monitoring { if (it is SagaEvent.StepStarted) log += "start ${it.stepName}" }
            // One CompensationStarted per compensated step gives null, CHARGE, null for notify,
            // CHARGE and reserve.
            monitorWith { if (it is SagaEvent.CompensationStarted) failedSteps += it.stepAs<OrderStep>() }
        }
        val result = saga.execute(5)
        assertIs<SagaResult.Aborted>(result)
        assertEquals("ship", result.error.stepName)
        assertNull(result.error.stepAs<OrderStep>())
        assertEquals(
            listOf(
                "start reserve", "start CHARGE", "start notify", "notify 5", "start audit", "start ship",
                "unnotify notified", "refund charged 5", "undo reserved 5"
            ),
            log
        )
        assertEquals(listOf(null, OrderStep.CHARGE, null), failedSteps)
        // The second completed step is the enum step CHARGE.
        assertEquals(OrderStep.CHARGE, events.filterIsInstance<SagaEvent.StepCompleted<*>>()[1].stepAs<OrderStep>())
    }

    @Test
    fun `an enum step that fails comes back typed`() = runBlocking<Unit> {
        val result = sagaExecutor<Unit, String> {
            first.call(OrderStep.RESERVE).with { error("sold out") }
        }.execute(Unit)
        assertIs<SagaResult.Aborted>(result)
        assertEquals(OrderStep.RESERVE, result.error.stepAs<OrderStep>())
    }

    @Test
    fun `event flows carry every run's events and one run's events`() = runBlocking<Unit> {
        val flowing = sagaExecutor<Unit, String> { step("a") { "ra" } }.asFlow()
        // Started undispatched so that the collector is subscribed before execute emits.
        val shared = async(start = CoroutineStart.UNDISPATCHED) { flowing.events.take(4).toList() }
        flowing.execute(Unit)
        assertEquals(
            listOf(SagaEvent.SagaStarted::class, SagaEvent.StepStarted::class, SagaEvent.StepCompleted::class, SagaEvent.SagaCompleted::class),
            shared.await().map { it::class }
        )

        val saga = sagaExecutor<Unit, String> { step("a") { "ra" } }
        // executeToFlow runs the saga once, and the flow ends after that run's four events.
        assertEquals(4, saga.executeToFlow(Unit).toList().size)
    }
}
