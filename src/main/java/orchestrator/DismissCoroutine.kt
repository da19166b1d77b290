/*
 * run ends the dialog by calling onDestroy with the dialog's own attached activity.
 */
package orchestrator

internal class DismissCoroutine(
    private val webViewDialog: TRDialogNonActivity
) {
    fun run() {
        // Does nothing when no activity is attached.
        webViewDialog.activity?.let { webViewDialog.onDestroy(it) }
    }
}
