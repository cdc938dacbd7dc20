package ca.solreno.kstate.saga

/**
 * Exception thrown when a step explicitly fails.
 *
 * @property failureReason The reason for failure (stored as TypedValue)
 */
class StepFailedException @PublishedApi internal constructor(
    val failureReason: TypedValue
) : Exception("Step failed: ${failureReason.stringValue}") {

    /** The failure reason as a string. */
    val reason: String get() = failureReason.stringValue

    /** Gets the failure reason as the specified enum type. */
    inline fun <reified E : Enum<E>> reasonAs(): E? = failureReason.getAs<E>()
}
