package ca.solreno.kstate.saga

/**
 * Marker interface for compensation actions.
 */
interface CompensationAction
