/*
 * Finishes the host only when it is the SDK's TRDialogActivity. A publisher's activity that hosts
 * the dialog is left running, and with no dialog nothing happens.
 */
package minolin.bridge

import com.minolin.tapsdk.internal.webview.TRDialogActivity

/**
 * The FinishCallback the SDK hands its dialogs: finishes the SDK's own TRDialogActivity when that
 * hosts the dialog.
 */
object DialogCallback : FinishCallback {
    override operator fun invoke() {
        (MinoLinSdk.webViewDialog?.activity as? TRDialogActivity)?.finish()
    }
}
