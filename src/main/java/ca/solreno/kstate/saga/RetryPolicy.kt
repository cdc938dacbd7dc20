package ca.solreno.kstate.saga

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Policy for retrying failed operations with exponential backoff.
 *
 * Supports configurable:
 * - Maximum retry attempts
 * - Initial delay between retries
 * - Maximum delay cap
 * - Backoff multiplier
 * - Random jitter
 * - Retryable exception predicate
 *
 * ```kotlin
 * val policy = RetryPolicy(
 *     maxAttempts = 5,
 *     initialDelay = 100.milliseconds,
 *     maxDelay = 10.seconds,
 *     multiplier = 2.0,
 *     jitter = 0.1,
 *     retryOn = { it is TimeoutException }
 * )
 *
 * // Calculate delay for attempt 2:
 * val delay = policy.calculateDelay(attempt = 2)
 * ```
 *
 * @property maxAttempts Maximum number of retry attempts (0 = no retries)
 * @property initialDelay Delay before first retry
 * @property maxDelay Maximum delay cap
 * @property multiplier Exponential backoff multiplier
 * @property jitter Random jitter factor (0.0 to 1.0)
 * @property retryOn Predicate to determine which exceptions should trigger retry
 */
data class RetryPolicy(
    val maxAttempts: Int = 3,
    val initialDelay: Duration = 100.milliseconds,
    val maxDelay: Duration = 10.seconds,
    val multiplier: Double = 2.0,
    val jitter: Double = 0.1,
    val retryOn: (Throwable) -> Boolean = { true }
) {
    // Construction fails fast with IllegalArgumentException, so every instance, including the
    // presets below, satisfies these bounds.
    init {
        require(maxAttempts >= 0) { "maxAttempts must be non-negative" }
        require(initialDelay >= Duration.ZERO) { "initialDelay must be non-negative" }
        require(maxDelay >= initialDelay) { "maxDelay must be >= initialDelay" }
        require(multiplier >= 1.0) { "multiplier must be >= 1.0" }
        require(jitter in 0.0..1.0) { "jitter must be between 0.0 and 1.0" }
    }

    /**
     * Calculate the delay for a specific retry attempt.
     *
     * Formula: min(initialDelay * (multiplier ^ attempt), maxDelay) * (1 + random(-jitter, +jitter))
     *
     * @param attempt Zero-based retry attempt number
     * @return Calculated delay with exponential backoff and jitter
     */
    fun calculateDelay(attempt: Int): Duration {
        // Grows geometrically with the zero-based attempt: with 100ms and multiplier 2.0, attempt
        // 3 gives 100 * 2^3 = 800ms.
        val baseDelay = initialDelay * multiplier.pow(attempt)
        // The cap works in whole milliseconds, so sub-millisecond parts are dropped. With
        // defaults, attempt 7 gives 12800ms, capped to 10000ms.
        val cappedDelay = min(baseDelay.inWholeMilliseconds, maxDelay.inWholeMilliseconds)

        // Apply jitter: delay * (1 + random(-jitter, +jitter))
        val jitterFactor = 1.0 + (Random.nextDouble() * 2 - 1) * jitter
        // Jitter is applied after the cap, so the result can exceed maxDelay: 10000ms with jitter
        // 0.1 lands between 9000ms and 11000ms. toLong truncates toward zero.
        val finalDelay = (cappedDelay * jitterFactor).toLong()

        return finalDelay.milliseconds
    }

    /**
     * Check if this policy should retry for the given exception.
     *
     * @param exception The exception that occurred
     * @return true if retry should be attempted
     */
    fun shouldRetry(exception: Throwable): Boolean = retryOn(exception)

    // The presets keep the default jitter of 0.1 and retry on every Throwable.
    companion object {
        /**
         * No retries - fail immediately.
         */
        val NONE =
            RetryPolicy(
                maxAttempts = 0
            )

        /**
         * Conservative retry policy - 3 attempts, slow backoff.
         */
        val CONSERVATIVE =
            RetryPolicy(
                maxAttempts = 3,
                initialDelay = 500.milliseconds,
                maxDelay = 30.seconds,
                multiplier = 2.0
            )

        /**
         * Aggressive retry policy - 5 attempts, fast backoff.
         */
        val AGGRESSIVE =
            RetryPolicy(
                maxAttempts = 5,
                initialDelay = 100.milliseconds,
                maxDelay = 10.seconds,
                multiplier = 2.0
            )
    }
}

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
