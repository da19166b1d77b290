/*
 * Swaps the QQ data callback on the controller's JS interface and notifies Orchestrator, each only
 * while a controller exists; a null callback is passed through to both.
 */
package minolin.bridge

import com.minolin.tapsdk.callback.TRQQDataCallback
import orchestrator.Orchestrator

/**
 * Allows the developer to switch the qQDataCallback
 */
class ResetQqDataCallbackAction(val qqDataCallback: TRQQDataCallback?) :
    () -> Unit {
    override operator fun invoke() {
        val controller = MinoLinSdk.controller
        if (controller != null) {
            controller.jsInterface?.resetQQDataCallback(qqDataCallback)
        }
        if (MinoLinSdk.controller != null) {
            Orchestrator.notifyQqDataCallbackAvailability(qqDataCallback)
        }
    }
}
