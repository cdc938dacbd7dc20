@file:JvmName("ConcurrencyUtilsKt")

package ca.solreno.kstate.utils

import ca.solreno.kstate.core.StateContainer
import ca.solreno.kstate.core.StateUpdateResult

/**
 * Extension function for atomic updates.
 */
fun <T> StateContainer<T>.updateAtomic(
    maxRetries: Int = 10,
    updater: (T) -> T
): StateUpdateResult<T> {
    // maxRetries is passed through unchanged; exceptions come back as UpdateFailure.
    return ConcurrencyUtils.atomicUpdate(this, updater, maxRetries)
}
