package ca.solreno.kstate.saga

// ========== Step Actions ==========

/**
 * Entry point for a step definition. Reads naturally as "do action".
 *
 * ```kotlin
 * first.do_("processPayment")
 * ```
 */
class SagaDoStarter<C, R>(
    @PublishedApi internal val builder: SagaBuilder<C, R>,
    private val isFirst: Boolean
) {
    /**
     * Defines a step with name.
     *
     * ```kotlin
     * first.do_("processPayment")
     * then.do_("reserveInventory")
     * ```
     */
    fun do_(name: String): SagaStepWithBuilder<C, R> {
        // do_ and call(String) build identical steps on the same builder.
        return SagaStepWithBuilder(builder, TypedValue.fromString(name))
    }

    /**
     * Defines a step with string name.
     *
     * ```kotlin
     * first.call("processPayment")
     * ```
     */
    fun call(name: String): SagaStepWithBuilder<C, R> {
        return SagaStepWithBuilder(builder, TypedValue.fromString(name))
    }

    /**
     * Defines a step with enum name.
     *
     * ```kotlin
     * first.call(Steps.PROCESS_PAYMENT)
     * ```
     */
    inline fun <reified E : Enum<E>> call(step: E): SagaStepWithBuilder<C, R> {
        // Reified so the enum type is kept, which lets stepAs on a SagaExecutionError return the
        // enum instead of null.
        return SagaStepWithBuilder(builder, TypedValue.fromEnum(step))
    }
}
