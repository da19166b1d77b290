/*
 * Reordering the entries would change the ordinals that reach the page: LOG is 0 and ERROR is 1.
 */
package orchestrator.state

/** The kind of an SDK event; its ordinal goes to the page. */
enum class EventType {
    LOG,
    ERROR
}
