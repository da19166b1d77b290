/*
 * Invokes the host's ready callback; if it throws, the failure is logged with the SDK state on a
 * separate IO coroutine instead of being propagated.
 */
package minolin.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.ErrorLogCoroutine

suspend fun NotifySdkReadyCoroutine() {
    try {
        MinoLinSdk.sdkReadyCallback.onMinoLinSdkReady()
    } catch (e: Throwable) {
        val className = "MinoLin.onMinoLinSdkReady"
        val text =
            "userSdkReadyCallback failed. internal state: " + MinoLinSdk.sdkStateHolder.state
        // The log runs in its own scope, so it neither delays nor fails this coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            ErrorLogCoroutine(className, text, e, null, null)
        }
    }
}
