package ca.solreno.kstate.saga

/**
 * Step configuration returned after defining a step's forward action. Supports:
 * - `.and.undo { }` and `.otherwise { }` to attach a compensation
 * - `.marking.idempotent` / `.marking.nonIdempotent`
 * - `.then.call(...)` / `.then do_ "..."` to start the next step
 */
class SagaStepConfiguration<C, R>(
    @PublishedApi
    internal val builder: SagaBuilder<C, R>
) {
    /**
     * Wrapper enabling `.and.undo { }`.
     */
    inner class UndoWrapper {
        fun undo(compensation: suspend R.() -> Unit): SagaStepConfiguration<C, R> {
            builder.compensate(compensation)
            return this@SagaStepConfiguration
        }
    }

    /**
     * Each access creates a new wrapper, but all of them act on the same builder.
     */
    val and: UndoWrapper get() = UndoWrapper()

    /**
     * Has the same effect as `.and.undo { }`, since both pass the compensation to
     * builder.compensate.
     */
    fun otherwise(compensation: suspend R.() -> Unit): SagaStepConfiguration<C, R> {
        builder.compensate(compensation)
        return this
    }

    /**
     * Marks the current step as idempotent or non-idempotent.
     */
    inner class IdempotentMarker {
        /**
         * Reading this property has a side effect: every read calls builder.idempotent.
         */
        val idempotent: SagaStepConfiguration<C, R>
            get() {
            builder.idempotent(true)
            return this@SagaStepConfiguration
        }

        val nonIdempotent: SagaStepConfiguration<C, R>
            get() {
            builder.idempotent(false)
            return this@SagaStepConfiguration
        }
    }

    val marking: IdempotentMarker get() = IdempotentMarker()

    /**
     * Creates a wrapper for the next step.
     */
    inner class ThenDoWrapper {
        // This only names the next step, and nothing reaches the builder until `with` is called on
        // the result.
        infix fun do_(name: String): SagaStepWithBuilder<C, R> {
            return SagaStepWithBuilder(builder, TypedValue.fromString(name))
        }

        fun call(name: String): SagaStepWithBuilder<C, R> {
            return SagaStepWithBuilder(builder, TypedValue.fromString(name))
        }

        // Keeps the enum class alongside the value, unlike the string overloads.
        inline fun <reified E : Enum<E>> call(step: E): SagaStepWithBuilder<C, R> {
            return SagaStepWithBuilder(builder, TypedValue.EnumValue(step, E::class))
        }
    }

    val then: ThenDoWrapper get() = ThenDoWrapper()
}
