package ca.solreno.kstate.saga

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Concrete implementation of [SagaExecutor].
 *
 * @param C Context type
 * @param R Result type
 * @param steps The saga steps to execute
 * @param monitors Monitors for observability
 */
class SagaExecutorImpl<C, R>(
    private val steps: List<SagaStep<C, R>>,
    monitors: List<SagaMonitor> = emptyList()
) : SagaExecutor<C, R> {

    // Thread-safe monitor list for concurrent modifications
    private val monitors = CopyOnWriteArrayList(monitors)

    /**
     * Runs in the caller's context with no saga-level timeout.
     */
    override suspend fun execute(context: C): SagaResult<R> =
        execute(context, EmptyCoroutineContext, null)

    override suspend fun execute(
        context: C,
        coroutineContext: CoroutineContext,
        timeout: Duration?
    ): SagaResult<R> {
        // Thread-safe by design:
        // - completedSteps list is allocated per execution and only modified by this coroutine
        // - CopyOnWriteArrayList for monitors provides thread-safe iteration
        // Note: If steps modify shared external state, synchronization is the caller's responsibility
        return withContext(coroutineContext) {
            // Kept because withTimeout drops the block's own result once the saga timeout fired.
            var result: SagaResult<R>? = null
            // Held as a lambda so the timed and untimed branches run the same body.
            val executeBlock: suspend () -> SagaResult<R> = { executeInternal(context).also { result = it } }
            // The saga timeout spans the forward steps and the compensation of a failed step; the
            // compensation that a timeout or cancellation sets off runs outside it. A timeout
            // reaching this catch returns Aborted under "saga-timeout", or CompensationFailure if
            // such a compensation failed, and runs no compensation here.
            try {
                // Apply timeout if specified
                if (timeout != null) {
                    withTimeout(timeout) {
                        executeBlock()
                    }
                } else {
                    executeBlock()
                }
            } catch (e: TimeoutCancellationException) {
                // Timeout exceeded - abort the saga
                val timeoutError = SagaExecutionError(
                    step = TypedValue.fromString("saga-timeout"),
                    phase = SagaExecutionError.Phase.FORWARD,
                    cause = e
                )
                (result as? SagaResult.CompensationFailure)?.copy(originalError = timeoutError)
                    ?: SagaResult.Aborted(timeoutError)
            }
        }
    }

    /**
     * Internal implementation of saga execution, separated for timeout handling.
     */
    private suspend fun executeInternal(context: C): SagaResult<R> {
        val completedSteps = mutableListOf<Pair<SagaStep<C, R>, R>>()

        notifyMonitors(SagaEvent.SagaStarted())

        return try {
            // Execute forward phase
            for (step in steps) {
                notifyMonitors(SagaEvent.StepStarted(step.step))

                try {
                    // Execute step with resilience (timeout, retry)
                    val result = executeStepWithResilience(step, context)
                    // Only steps that returned are recorded, so the failing step itself is never
                    // compensated.
                    completedSteps.add(step to result)
                    notifyMonitors(SagaEvent.StepCompleted(step.step, result))
                } catch (e: TimeoutCancellationException) {
                    notifyMonitors(SagaEvent.StepFailed(step.step, e))
                    // Timeout exceeded - compensate and abort. A saga timeout lands here too, with
                    // this coroutine cancelled, so compensation runs outside it.
                    return withContext(NonCancellable) {
                        compensateAndAbort(
                            completedSteps = completedSteps,
                            originalError = SagaExecutionError(
                                step = step.step,
                                phase = SagaExecutionError.Phase.FORWARD,
                                cause = e
                            )
                        )
                    }
                } catch (e: CancellationException) {
                    // Notify and compensate, then re-throw cancellation (structured concurrency)
                    notifyMonitors(SagaEvent.StepFailed(step.step, e))
                    // First cleanup resources, outside the cancelled coroutine
                    withContext(NonCancellable) {
                        compensateAndAbort(
                            completedSteps = completedSteps,
                            originalError = SagaExecutionError(
                                step = step.step,
                                phase = SagaExecutionError.Phase.FORWARD,
                                cause = e
                            )
                        )
                    }
                    // Then rethrow to propagate cancellation
                    throw e
                } catch (e: Exception) {
                    // Only Exception is caught; an Error from a step propagates without
                    // compensation.
                    notifyMonitors(SagaEvent.StepFailed(step.step, e))

                    // Forward step failed - compensate completed steps in reverse order
                    return compensateAndAbort(
                        completedSteps = completedSteps,
                        originalError = SagaExecutionError(
                            step = step.step,
                            phase = SagaExecutionError.Phase.FORWARD,
                            cause = e
                        )
                    )
                }
            }

            // All steps completed successfully - return last result
            val finalResult = completedSteps.last().second
            notifyMonitors(SagaEvent.SagaCompleted(finalResult))
            SagaResult.Completed(finalResult)
        } catch (e: CancellationException) {
            // Re-throw cancellation exceptions (structured concurrency)
            throw e
        } catch (e: Exception) {
            // Catch any unexpected errors outside the forward phase
            val error = SagaExecutionError(
                step = TypedValue.fromString("saga-executor"),
                phase = SagaExecutionError.Phase.FORWARD,
                cause = e
            )
            // With an empty step list, last() throws NoSuchElementException and lands here;
            // nothing has completed, so the result is Aborted naming "saga-executor".
            compensateAndAbort(completedSteps, error)
        }
    }

    /**
     * Executes a saga step, applying its timeout and retry policy if configured.
     */
    private suspend fun executeStepWithResilience(
        step: SagaStep<C, R>,
        context: C
    ): R {
        // Create the base execution function
        val baseExecute: suspend () -> R = {
            // Apply step timeout if configured
            if (step.timeout != null) {
                withTimeout(step.timeout) {
                    step.forward(context)
                }
            } else {
                step.forward(context)
            }
        }

        // Wrap with retry if configured
        return if (step.retryPolicy != null) {
            // Retry wraps the timed call, so each attempt gets a fresh step timeout window. For
            // example, a 2s timeout with three attempts can run up to about 6s plus any delays
            // between attempts.
            withRetry(step.retryPolicy, baseExecute)
        } else {
            baseExecute()
        }
    }

    /**
     * Compensates completed steps in reverse order and returns appropriate result.
     */
    private suspend fun compensateAndAbort(
        completedSteps: List<Pair<SagaStep<C, R>, R>>,
        originalError: SagaExecutionError
    ): SagaResult<R> {

        val compensationErrors = mutableListOf<SagaExecutionError>()

        // Compensate in reverse order
        for ((step, result) in completedSteps.reversed()) {
            if (step.compensation == null) {
                // Steps without a compensation emit no compensation events.
                continue // Skip steps without compensation
            }

            notifyMonitors(SagaEvent.CompensationStarted(step.step))

            try {
                // Each compensation receives the result its own forward call produced.
                step.compensation.invoke(result)
                notifyMonitors(SagaEvent.CompensationCompleted(step.step))
            } catch (e: Exception) {
                notifyMonitors(SagaEvent.CompensationFailed(step.step, e))

                compensationErrors.add(
                    SagaExecutionError(
                        step = step.step,
                        phase = SagaExecutionError.Phase.COMPENSATION,
                        cause = e
                    )
                )
                // Continue with other compensations
            }
        }

        // Emitted after all compensations have run, and also when some of them failed.
        notifyMonitors(SagaEvent.SagaAborted(originalError))

        // Aborted only when every compensation succeeded; one or more failures give
        // CompensationFailure with all of their errors, in reverse step order.
        return if (compensationErrors.isEmpty()) {
            SagaResult.Aborted(originalError)
        } else {
            SagaResult.CompensationFailure(originalError, compensationErrors)
        }
    }

    override fun addMonitor(monitor: SagaMonitor) {
        monitors.add(monitor)
    }

    override fun removeMonitor(monitor: SagaMonitor) {
        monitors.remove(monitor)
    }

    /**
     * Notifies all monitors of a saga event.
     *
     * Exceptions thrown by monitors are caught and logged to prevent
     * monitor failures from affecting saga execution.
     */
    private suspend fun notifyMonitors(event: SagaEvent) {
        // CopyOnWriteArrayList iterates a snapshot, so a monitor added or removed during this loop
        // only affects later events.
        for (monitor in monitors) {
            try {
                // A failing monitor is reported to stderr and skipped; the remaining monitors
                // still receive the event.
                monitor.onSagaEvent(event)
            } catch (e: Exception) {
                // Log monitor exceptions but continue saga execution
                // We don't want monitor failures to affect the saga
                System.err.println("Monitor error: ${e.message}")
                e.printStackTrace(System.err)
            }
        }
    }
}
