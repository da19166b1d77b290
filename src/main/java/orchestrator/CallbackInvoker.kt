/*
 * Passes each back button state to whatever pending callback the orchestrator holds at call time,
 * or does nothing when it is null.
 */
package orchestrator

import orchestrator.state.BackButtonState

internal class CallbackInvoker(
    private val orchestrator: Orchestrator
) : (BackButtonState) -> Unit {
    override fun invoke(state: BackButtonState) {
        orchestrator.pendingCallback?.invoke(state)
    }

}
