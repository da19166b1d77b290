/*
 * Pairs a queued script with the optional callback that receives its result.
 */
package orchestrator

internal data class PendingTransaction(
    val message:String,
    val callback:((String?) -> Unit)?
)
