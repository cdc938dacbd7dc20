/*
 * Runs a fixed list of saga steps in order against one state value that all steps share, and
 * undoes completed steps in reverse when one fails. execute sets up the coroutine context, an
 * optional saga-wide timeout and a fresh state holder, then hands off to executeInternal.
 * executeInternal runs each step through executeStepWithResilience, which applies the step's own
 * timeout and retry policy. On failure it calls compensateAndAbort. Every stage reports events to
 * the registered monitors, and a monitor that throws never affects the saga.
 */
package ca.solreno.kstate.saga

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Implementation of [StatefulSagaExecutor] that coordinates step execution
 * with shared mutable state.
 */
class StatefulSagaExecutorImpl<C : Any, R, S> internal constructor(
    private val initialState: S,
    private val steps: List<StatefulSagaStep<C, R, S>>,
    monitors: List<SagaMonitor> = emptyList()
) : StatefulSagaExecutor<C, R, S> {

    /**
     * A copy-on-write list lets addMonitor and removeMonitor run while notifyMonitors is
     * iterating; each pass iterates a snapshot taken when it starts.
     */
    private val monitors = CopyOnWriteArrayList(monitors)

    override suspend fun execute(context: C): StatefulSagaResult<R, S> {
        return execute(context, EmptyCoroutineContext, null)
    }

    override suspend fun execute(
        context: C,
        coroutineContext: CoroutineContext,
        timeout: Duration?
    ): StatefulSagaResult<R, S> = withContext(coroutineContext) {
        // A new holder is made on each call, so every run starts from initialState. Steps reach
        // the holder through StatefulStepScope, and the final state is read from it.
        val stateHolder = AtomicReference(initialState)
        // Kept because withTimeout drops the block's own result once the saga timeout fired.
        var result: StatefulSagaResult<R, S>? = null

        try {
            if (timeout != null) {
                withTimeout(timeout) {
                    executeInternal(context, stateHolder).also { result = it }
                }
            } else {
                executeInternal(context, stateHolder)
            }
        } catch (e: TimeoutCancellationException) {
            // The saga-wide timeout reports the state as it stood when the timeout fired, and a
            // failure of the compensation that it set off.
            val timeoutError = SagaExecutionError(
                step = TypedValue.fromString("saga-timeout"),
                phase = SagaExecutionError.Phase.FORWARD,
                cause = e
            )
            (result as? StatefulSagaResult.CompensationFailure)?.copy(originalError = timeoutError)
                ?: StatefulSagaResult.Aborted(timeoutError, finalState = stateHolder.get())
        }
    }

    private suspend fun executeInternal(
        context: C,
        stateHolder: AtomicReference<S>
    ): StatefulSagaResult<R, S> {
        // Holds each completed step with its result, in run order, so compensateAndAbort can undo
        // them and give each compensation its own step's value.
        val completedSteps = mutableListOf<Pair<StatefulSagaStep<C, R, S>, R>>()
        // Stays null until a step completes, and each step's scope receives it as the previous
        // result. A skip falls back on it.
        var lastResult: R? = null

        try {
            notifyMonitors(SagaEvent.SagaStarted())

            for (step in steps) {
                notifyMonitors(SagaEvent.StepStarted(step.step))

                try {
                    // The first step gets null as the previous result. Every later step gets the
                    // value of the step completed just before it.
                    val outcome = executeStepWithResilience(step, StatefulStepScope(stateHolder, lastResult), context)

                    when (outcome) {
                        is StepOutcome.Completed -> {
                            completedSteps.add(step to outcome.value)
                            lastResult = outcome.value
                            notifyMonitors(SagaEvent.StepCompleted(step.step, outcome.value))
                        }
                        is StepOutcome.Failed -> {
                            val exception = StepFailedException(outcome.failureReason)
                            notifyMonitors(SagaEvent.StepFailed(step.step, exception))
                            return compensateAndAbort(
                                completedSteps, stateHolder,
                                SagaExecutionError(step.step, SagaExecutionError.Phase.FORWARD, exception)
                            )
                        }
                        is StepOutcome.Skipped -> {
                            notifyMonitors(SagaEvent.StepSkipped(step.step, outcome.skipReason))
                            // A skip ends the whole saga and no later step runs. For example, if A
                            // completes with r and B skips, the saga returns Completed(r) and C
                            // never runs. If the very first step skips, there is no result to
                            // return, so the saga aborts instead.
                            if (lastResult != null) {
                                notifyMonitors(SagaEvent.SagaCompleted(lastResult))
                                return StatefulSagaResult.Completed(lastResult, stateHolder.get())
                            }
                            return StatefulSagaResult.Aborted(
                                SagaExecutionError(step.step, SagaExecutionError.Phase.FORWARD, IllegalStateException("Cannot skip first step without a result")),
                                finalState = stateHolder.get()
                            )
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    notifyMonitors(SagaEvent.StepFailed(step.step, e))
                    // A saga timeout lands here too, with this coroutine cancelled, so compensation
                    // runs outside it.
                    return withContext(NonCancellable) {
                        compensateAndAbort(
                            completedSteps, stateHolder,
                            SagaExecutionError(step.step, SagaExecutionError.Phase.FORWARD, e)
                        )
                    }
                } catch (e: CancellationException) {
                    notifyMonitors(SagaEvent.StepFailed(step.step, e))
                    // Compensation still runs on cancellation, outside the cancelled coroutine, but
                    // its result is dropped and the exception rethrown so cancellation keeps
                    // propagating.
                    withContext(NonCancellable) {
                        compensateAndAbort(
                            completedSteps, stateHolder,
                            SagaExecutionError(step.step, SagaExecutionError.Phase.FORWARD, e)
                        )
                    }
                    throw e
                } catch (e: Exception) {
                    notifyMonitors(SagaEvent.StepFailed(step.step, e))
                    return compensateAndAbort(
                        completedSteps, stateHolder,
                        SagaExecutionError(step.step, SagaExecutionError.Phase.FORWARD, e)
                    )
                }
            }

            // Reached only when every step completed. With an empty step list, last() throws, and
            // the outer catch turns that into an Aborted result tagged saga-executor, with no
            // compensation to run.
            val finalResult = completedSteps.last().second
            notifyMonitors(SagaEvent.SagaCompleted(finalResult))
            return StatefulSagaResult.Completed(finalResult, stateHolder.get())

        } catch (e: CancellationException) {
            // Rethrown here so the generic handler below does not treat cancellation as an
            // ordinary failure and abort.
            throw e
        } catch (e: Exception) {
            return compensateAndAbort(
                completedSteps, stateHolder,
                SagaExecutionError(
                    step = TypedValue.fromString("saga-executor"),
                    phase = SagaExecutionError.Phase.FORWARD,
                    cause = e
                )
            )
        }
    }

    private suspend fun executeStepWithResilience(
        step: StatefulSagaStep<C, R, S>,
        scope: StatefulStepScope<R, S>,
        context: C
    ): StepOutcome<R> {
        // Wrapped in a lambda so that a retry reruns the whole attempt, including a fresh per-step
        // timeout. The step's signal exceptions become outcomes here. A per-step timeout and any
        // other exception propagate out to executeInternal's handlers.
        val stepExecution: suspend () -> StepOutcome<R> = {
            try {
                if (step.timeout != null) {
                    withTimeout(step.timeout) { step.forward(scope, context) }
                } else {
                    step.forward(scope, context)
                }
            } catch (e: StepCompletionSignal) {
                @Suppress("UNCHECKED_CAST")
                StepOutcome.Completed(e.result as R)
            } catch (e: StepFailureSignal) {
                StepOutcome.Failed(e.failureReason)
            } catch (e: StepSkipSignal) {
                StepOutcome.Skipped(e.skipReason)
            }
        }

        // withRetry is given the whole attempt, so each retry starts the step over with the same
        // scope and context.
        return if (step.retryPolicy != null) {
            withRetry(step.retryPolicy, stepExecution)
        } else {
            stepExecution()
        }
    }

    private suspend fun compensateAndAbort(
        completedSteps: List<Pair<StatefulSagaStep<C, R, S>, R>>,
        stateHolder: AtomicReference<S>,
        originalError: SagaExecutionError
    ): StatefulSagaResult<R, S> {
        val compensationErrors = mutableListOf<SagaExecutionError>()

        // Undoes steps newest first. For example, if A, B and C completed and D failed, it
        // compensates C, then B, then A. A failing compensation is recorded but does not stop the
        // ones after it.
        for ((step, result) in completedSteps.reversed()) {
            // Steps without a compensation are passed over silently and emit no events.
            if (step.compensation == null) continue

            notifyMonitors(SagaEvent.CompensationStarted(step.step))

            try {
                // The compensation gets a copy of the state's current value, not the holder. So
                // the final state reported below is whatever the holder holds once compensation
                // ends.
                step.compensation(CompensationScope(result, stateHolder.get()))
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
            }
        }

        // SagaAborted goes out once, after every compensation has been tried, whether or not any
        // of them failed.
        notifyMonitors(SagaEvent.SagaAborted(originalError))

        // The failure that started the abort is always kept as originalError. Compensation errors,
        // in reverse step order, only turn the result into CompensationFailure.
        return if (compensationErrors.isEmpty()) {
            StatefulSagaResult.Aborted(originalError, stateHolder.get())
        } else {
            StatefulSagaResult.CompensationFailure(
                originalError, compensationErrors, stateHolder.get()
            )
        }
    }

    override fun addMonitor(monitor: SagaMonitor) {
        monitors.add(monitor)
    }

    override fun removeMonitor(monitor: SagaMonitor) {
        monitors.remove(monitor)
    }

    /**
     * Each monitor is called in turn, and one monitor's exception does not stop the others from
     * receiving the event.
     */
    private suspend fun notifyMonitors(event: SagaEvent) {
        monitors.forEach { monitor ->
            try {
                monitor.onSagaEvent(event)
            } catch (e: Exception) {
                // Monitor errors are only printed to standard error, so reporting cannot change
                // the saga's outcome.
                System.err.println("Monitor error: ${e.message}")
                e.printStackTrace(System.err)
            }
        }
    }
}
