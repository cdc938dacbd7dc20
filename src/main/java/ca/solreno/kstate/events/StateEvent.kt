package ca.solreno.kstate.events

/**
 * Marker interface implemented by every event sent to a state machine or an event-driven
 * state container.
 */
interface StateEvent
