/*
 * Tests check RetryPolicy's argument checks, its growing and capped delays with jitter, the number
 * of calls withRetry makes and its retryOn filter, and how the parallel helpers overlap their
 * work, order their results and handle a failure.
 */
package ca.solreno.kstate.saga

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class RetryAndParallelTest {

    @Test
    fun `retry policy rejects bad settings`() {
        // Each call breaks one rule: a negative attempt count, a negative initial delay, an
        // initial delay above the cap, a shrinking multiplier, or a jitter above 1.
        assertFailsWith<IllegalArgumentException> { RetryPolicy(maxAttempts = -1) }
        assertFailsWith<IllegalArgumentException> { RetryPolicy(initialDelay = (-1).milliseconds) }
        assertFailsWith<IllegalArgumentException> { RetryPolicy(initialDelay = 20.milliseconds, maxDelay = 10.milliseconds) }
        assertFailsWith<IllegalArgumentException> { RetryPolicy(multiplier = 0.5) }
        assertFailsWith<IllegalArgumentException> { RetryPolicy(jitter = 1.5) }
    }

    @Test
    fun `delays grow by the multiplier and stop at the cap`() {
        val policy = RetryPolicy(initialDelay = 100.milliseconds, maxDelay = 1000.milliseconds, multiplier = 3.0, jitter = 0.0)
        // The delay for attempt n is 100 * 3^n capped at 1000: 100, 300, 900, then 2700 and 8100
        // are both cut to 1000.
        assertEquals(listOf(100L, 300L, 900L, 1000L, 1000L), (0..4).map { policy.calculateDelay(it).inWholeMilliseconds })
        val jittered = RetryPolicy(initialDelay = 100.milliseconds, jitter = 0.1).calculateDelay(1).inWholeMilliseconds
        // With 10% jitter, the range 180..220 is 200 ms plus or minus 20, the delay for attempt 1
        // without jitter under the other defaults.
        assertTrue(jittered in 180..220)
        assertEquals(0, RetryPolicy.NONE.maxAttempts)
        assertEquals(500.milliseconds, RetryPolicy.CONSERVATIVE.initialDelay)
        assertEquals(5, RetryPolicy.AGGRESSIVE.maxAttempts)
    }

    @Test
    fun `withRetry runs at most maxAttempts plus one times and honours retryOn`() = runBlocking<Unit> {
        val policy = RetryPolicy(maxAttempts = 2, initialDelay = 1.milliseconds, maxDelay = 1.milliseconds)
        var calls = 0
        // maxAttempts counts retries after the first call, so 2 gives three calls, and the
        // exception from the last call is rethrown.
        val last = assertFailsWith<IllegalStateException> { withRetry(policy) { calls++; error("attempt $calls") } }
        assertEquals(3, calls)
        assertEquals("attempt 3", last.message)

        calls = 0
        val picky = policy.copy(retryOn = { it is IllegalStateException })
        // retryOn does not match IllegalArgumentException, so it propagates after one call.
        assertFailsWith<IllegalArgumentException> { withRetry(picky) { calls++; throw IllegalArgumentException() } }
        assertEquals(1, calls)
        // calls continues from 1: the call at 2 throws a retryable IllegalStateException, and the
        // call at 3 returns ok.
        assertEquals("ok", withRetry(picky) { if (++calls < 3) error("again") else "ok" })
    }

    @Test
    fun `parallel helpers overlap and keep argument order`() = runBlocking<Unit> {
        // The first operation waits on a gate that only the third opens, so the call can finish
        // only if they run at the same time; results still come back in argument order.
        val gate = CompletableDeferred<Unit>()
        assertEquals(
            listOf(1, 2, 3),
            parallelOps({ gate.await(); 1 }, { 2 }, { gate.complete(Unit); 3 })
        )
        assertEquals(1 to "b", parallelPair({ delay(20); 1 }, { "b" }))
        assertEquals(Triple(1, "b", 3.0), parallelTriple({ delay(20); 1 }, { "b" }, { 3.0 }))
    }

    @Test
    fun `a parallel failure is rethrown and cancels the rest`() = runBlocking<Unit> {
        var finished = false
        assertFailsWith<IllegalStateException> {
            // The failure of the second operation is rethrown, and the delayed first one is
            // cancelled before it sets finished.
            parallelPair({ delay(1000); finished = true }, { error("failed") })
        }
        assertEquals(false, finished)
    }
}
