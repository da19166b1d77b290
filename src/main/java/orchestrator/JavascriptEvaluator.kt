/*
 * Acts as a (Boolean, String) callback. When told the orchestrator web view is usable, it
 * evaluates the script there and passes the result to the caller's callback. Otherwise, unless the
 * SDK is still initializing, it follows one of two paths depending on revive. With revive, it logs
 * a revive attempt, queues the script with its callback, and restarts the orchestrator. Without
 * revive, it hands the script to evaluateWithRetry. While the SDK is initializing, the script is
 * neither run nor queued.
 */
package orchestrator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import orchestrator.state.InitState
import logging.ErrorLogCoroutine

internal class JavascriptEvaluator(
    private val orchestrator: Orchestrator,
    private val script: String,
    private val revive: Boolean,
    private val callback: ((String?) -> Unit)?,
) : (Boolean,String) -> Unit {
    override operator fun invoke(
        onOrcaWebView: Boolean,
        reason: String,
    ) {
        evaluate(reason, onOrcaWebView)
    }

    fun evaluate(
        reason: String,
        onOrcaWebView: Boolean
    ) {
        if (onOrcaWebView) {
            // If orcaWebView is null by this point, nothing runs and the callback is never called.
            orchestrator.orcaWebView?.evaluateJavascript(script) { logJsResult(script, callback, it) }
        }
        else if (orchestrator.sdkStateHolder.state != InitState.initializing) {
            if (revive) {
                val tag = "TROrchestrator.evaluateJavascript"
                val message = "$reason. js-message: [$script] callback: [$callback] sdk status: [${orchestrator.sdkStateHolder.state}] restarting orca."

                // The log is written on a fresh IO coroutine, so it does not hold up the queueing
                // and restart that follow.
                CoroutineScope(context = Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        tag = tag,
                        message = message,
                        type = "orca_revive",
                        name = "revive_attempt",
                    )
                }
                // The lock on the orchestrator guards the shared pendingTransactions list against
                // concurrent adds, and the entry is queued before restart() is called.
                synchronized(orchestrator) {
                    orchestrator.pendingTransactions.add(
                        PendingTransaction(
                            message = script,
                            callback = callback
                        )
                    )
                }
                orchestrator.restart()
            } else {
                orchestrator.evaluateWithRetry(script, callback, false)
            }
        }
    }

    companion object {
        /**
         * Forwards the raw evaluation result, which may be null, to the callback when one was
         * given.
         */
        private fun logJsResult(message: String, callback: ((String?) -> Unit)?, result: String?) {
            "Evaluate JS message: $message   Result -> [$result]".also {
                callback?.let { it(result) }
            }
        }
    }
}
