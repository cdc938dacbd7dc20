package ca.solreno.kstate.saga

/**
 * Builder for skipping a step with a string or enum reason.
 */
class SkipBuilder {
    /**
     * Skip with a string reason.
     */
    fun with(reason: String): Nothing {
        // Returns Nothing: the throw ends the step, so code after a skip never runs.
        throw StepSkipSignal(TypedValue.fromString(reason))
    }

    /**
     * Skip with a typed enum reason.
     */
    inline fun <reified E : Enum<E>> with(reason: E): Nothing {
        throw StepSkipSignal(TypedValue.EnumValue(reason, E::class))
    }
}
