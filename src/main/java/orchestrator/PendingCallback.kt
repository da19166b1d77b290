/*
 * Idle, back-button and resize states are ignored; only ErrorState finishes the activity.
 */
package orchestrator

import android.app.Activity
import orchestrator.state.BackButtonState
import orchestrator.state.ErrorState

/**
 * The survey wall's state callback: an error state closes the wall.
 */
internal class PendingCallback(
    private val activity: Activity
) : (BackButtonState) -> Unit {
    override fun invoke(state: BackButtonState) {
        if (state is ErrorState) {
            activity.finish()
        }
    }
}
