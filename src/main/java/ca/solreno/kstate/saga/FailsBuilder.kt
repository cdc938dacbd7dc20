package ca.solreno.kstate.saga

/**
 * DSL builder for declaring a step's failure reason.
 *
 * `with(reason)` takes either a String or an enum entry and signals the step's
 * failure with it.
 */
class FailsBuilder {
    fun with(reason: String): Nothing = throw StepFailureSignal(TypedValue.fromString(reason))

    /**
     * Reified so the enum's concrete type is known here; like the String overload, it always
     * throws.
     */
    inline fun <reified E : Enum<E>> with(reason: E): Nothing = throw StepFailureSignal(TypedValue.fromEnum(reason))
}
