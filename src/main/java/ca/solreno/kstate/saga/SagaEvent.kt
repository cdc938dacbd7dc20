package ca.solreno.kstate.saga

/**
 * Events emitted during saga execution.
 *
 * Observe these events to monitor saga progress, log execution details,
 * or trigger side effects.
 */
sealed interface SagaEvent {
    /**
     * Every event sets this when it is built, from System.currentTimeMillis(), so it is wall-clock
     * epoch milliseconds and can jump if the clock is adjusted. It also takes part in data-class
     * equality, so otherwise identical events built in different milliseconds are not equal.
     */
    val timestamp: Long

    /**
     * Saga execution started.
     */
    data class SagaStarted(
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent

    /**
     * A step is starting execution.
     *
     * Use [stepAs] for type-safe access to the saga's step enum.
     */
    data class StepStarted(
        val step: TypedValue,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        /** Step name as string (for logging/serialization). */
        val stepName: String get() = step.stringValue

        /** Type-safe access to the step. */
        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
    }

    /**
     * A step completed successfully.
     *
     * @param step The completed step
     * @param result The result produced by the step
     */
    data class StepCompleted<R>(
        val step: TypedValue,
        val result: R,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        /**
         * SagaEvent itself is not generic, so a `when` over events sees this as StepCompleted<*>.
         * R is erased at runtime, which makes any cast of result unchecked.
         */
        val stepName: String get() = step.stringValue

        /**
         * Inline and reified so that E is known at the call site. Being public and inline, it can
         * only call public API such as getAs.
         */
        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
    }

    /**
     * A step failed with an error.
     */
    data class StepFailed(
        val step: TypedValue,
        val error: Throwable,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        val stepName: String get() = step.stringValue

        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
    }

    /**
     * A step was skipped.
     */
    data class StepSkipped(
        val step: TypedValue,
        val skipReason: TypedValue,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        val stepName: String get() = step.stringValue
        val reason: String get() = skipReason.stringValue

        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
        /**
         * The skip reason can use a different enum from the step, so E here is chosen separately
         * from stepAs.
         */
        inline fun <reified E : Enum<E>> reasonAs(): E? = skipReason.getAs<E>()
    }

    /**
     * Compensation for a step is starting.
     */
    data class CompensationStarted(
        val step: TypedValue,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        val stepName: String get() = step.stringValue

        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
    }

    /**
     * Compensation for a step completed successfully.
     */
    data class CompensationCompleted(
        val step: TypedValue,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        val stepName: String get() = step.stringValue

        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
    }

    /**
     * Compensation for a step itself failed.
     */
    data class CompensationFailed(
        val step: TypedValue,
        val error: Throwable,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent {
        val stepName: String get() = step.stringValue

        inline fun <reified E : Enum<E>> stepAs(): E? = step.getAs<E>()
    }

    /**
     * Saga completed successfully.
     *
     * @param result The final result of the saga
     */
    data class SagaCompleted<R>(
        val result: R,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent

    /**
     * Saga was aborted.
     */
    data class SagaAborted(
        val error: SagaExecutionError,
        override val timestamp: Long = System.currentTimeMillis()
    ) : SagaEvent
}
