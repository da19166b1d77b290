/*
 * Serves as the (BackButtonState) -> Unit handler. ErrorState and ResizeState are matched by type,
 * while IdleState and BackButtonMode are matched by equality. Any other state falls through with
 * no effect.
 */
package orchestrator

import android.app.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import orchestrator.state.BackButtonMode
import orchestrator.state.BackButtonState
import orchestrator.state.ErrorState
import orchestrator.state.IdleState
import orchestrator.state.ResizeState

/**
 * Handles state changes reported by the web view: finishes the survey on error,
 * stores the back button state and resizes the dialog.
 */
internal class WebViewStateHandler(
    private val webViewDialog: TRDialogNonActivity,
    private val dialog: Dialog
): (BackButtonState) -> Unit {
    override fun invoke(webViewState: BackButtonState) {
        when {
            webViewState is ErrorState -> {
                webViewDialog.finishSurvey()
            }
            webViewState == IdleState -> {
                webViewDialog.backButtonState = webViewState
            }
            webViewState == BackButtonMode -> {
                webViewDialog.backButtonState = webViewState
            }
            webViewState is ResizeState -> {
               // Dispatchers.Main keeps the window changes and the ValueAnimator on the main
               // thread, whatever thread reported the state. Each resize starts its own unscoped
               // coroutine.
               CoroutineScope(Dispatchers.Main).launch {
                   DialogHeightAnimator(
                       webViewDialog = webViewDialog,
                       state = webViewState,
                       dialog = dialog
                   ).animate()
               }
            }
        }
    }

}
