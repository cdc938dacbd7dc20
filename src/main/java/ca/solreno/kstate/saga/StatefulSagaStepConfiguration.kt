package ca.solreno.kstate.saga

/**
 * Configuration DSL for a stateful saga step.
 */
class StatefulSagaStepConfiguration<C : Any, R, S> internal constructor(
    @PublishedApi internal val builder: StatefulSagaBuilder<C, R, S>
) {

    /**
     * Starts a fluent chain for the rollback action.
     */
    inner class UndoWrapper {
        fun undo(compensation: suspend (CompensationScope<R, S>) -> Unit): StatefulSagaStepConfiguration<C, R, S> {
            // Returns the same configuration, so marking or then can still be chained after undo.
            builder.compensate(compensation)
            return this@StatefulSagaStepConfiguration
        }
    }

    /**
     * Starts a rollback action: `and.undo { compensation }`
     */
    val and: UndoWrapper get() = UndoWrapper()

    /**
     * Adds a compensation action.
     */
    infix fun otherwise(compensation: suspend (CompensationScope<R, S>) -> Unit): StatefulSagaStepConfiguration<C, R, S> {
        // Same effect as and.undo: both hand the action to builder.compensate.
        builder.compensate(compensation)
        return this
    }

    /**
     * Marks the step as idempotent or non-idempotent.
     */
    inner class IdempotentMarker {
        val idempotent: StatefulSagaStepConfiguration<C, R, S>
            get() {
                // Property getter with a side effect: each read of marking.idempotent calls
                // builder.idempotent again.
                builder.idempotent(true)
                return this@StatefulSagaStepConfiguration
            }

        val nonIdempotent: StatefulSagaStepConfiguration<C, R, S>
            get() {
                // Also a side-effecting getter; reading nonIdempotent records false on the
                // builder.
                builder.idempotent(false)
                return this@StatefulSagaStepConfiguration
            }
    }

    /**
     * Marks the step as idempotent: `marking.idempotent`
     */
    val marking: IdempotentMarker get() = IdempotentMarker()

    /**
     * Starts a fluent chain for the next step (when called from a step configuration).
     */
    inner class ThenDoWrapper {
        infix fun `do`(name: String): StatefulSagaStepWithBuilder<C, R, S> {
            // `do` and call(String) build identical wrappers, both via TypedValue.fromString.
            return StatefulSagaStepWithBuilder(builder, TypedValue.fromString(name))
        }

        infix fun call(name: String): StatefulSagaStepWithBuilder<C, R, S> {
            return StatefulSagaStepWithBuilder(builder, TypedValue.fromString(name))
        }

        /** Calls a step using an enum constant. */
        inline infix fun <reified E : Enum<E>> call(step: E): StatefulSagaStepWithBuilder<C, R, S> {
            // The enum form stores the step through TypedValue.fromEnum instead of a plain string.
            return StatefulSagaStepWithBuilder(builder, TypedValue.fromEnum(step))
        }
    }

    /**
     * Starts the next step chain from a step configuration.
     */
    val then: ThenDoWrapper get() = ThenDoWrapper()
}
