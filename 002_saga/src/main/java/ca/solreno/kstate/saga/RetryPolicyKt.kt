@file:JvmName("RetryPolicyKt")

package ca.solreno.kstate.saga

import kotlinx.coroutines.delay

/**
 * Execute an operation with retry logic.
 *
 * @param policy The retry policy to use
 * @param operation Suspending function to execute
 * @return The result of the operation
 * @throws Throwable The last exception if all retries fail
 */
suspend fun <T> withRetry(
    policy: RetryPolicy,
    operation: suspend () -> T
): T {
    var lastException: Throwable? = null

    // Runs the operation at most maxAttempts + 1 times, the first call plus the retries, so
    // maxAttempts = 0 means a single call.
    repeat(policy.maxAttempts + 1) { attempt ->
        try {
            return operation()
        } catch (e: Throwable) {
            lastException = e

            // A non-retryable exception, or any failure on the final run, is rethrown at once
            // without waiting. The first retry uses attempt 0, so it waits about initialDelay.
            if (attempt < policy.maxAttempts && policy.shouldRetry(e)) {
                val delayDuration = policy.calculateDelay(attempt)
                delay(delayDuration)
            } else {
                throw e
            }
        }
    }

    throw lastException ?: IllegalStateException("Retry exhausted without exception")
}
