package ca.solreno.kstate.saga

/**
 * Scope for compensation actions, exposing the step's result and the saga state.
 *
 * @param R type of the value completed by the forward action
 * @param S type of the saga state
 */
class CompensationScope<R, S>(
    /** The value produced by this step's forward action */
    val result: R,
    /** The saga state */
    val state: S
)
