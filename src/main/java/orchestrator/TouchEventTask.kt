/*
 * Acts only while the touched view is still the controller's tertiary web view, so a task left
 * over from a replaced view changes nothing.
 */
package orchestrator

import android.view.View

/**
 * A touch on the dialog's content: lets the next resize animate.
 */
internal class TouchEventTask(
    private val view: View,
    private val dialog: TRDialogNonActivity,
    private val controller: Orchestrator
) : Runnable {
    override fun run() {
        if (controller.tertiaryWebView == view) {
            dialog.dismissEnabled = true
        }
    }
}
