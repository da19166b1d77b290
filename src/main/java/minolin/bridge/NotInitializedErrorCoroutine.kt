package minolin.bridge

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.ErrorLogCoroutine

// Let the user know they attempted to make a call before the SDK was properly initialized
suspend fun NotInitializedErrorCoroutine(callback: TRErrorCallback) {
    try {
        // The host receives this error through its own callback; a throw from it is caught and
        // logged on IO.
        callback.onMinoLinDidError(TRError(6000, "Not initialized"))
    } catch (e: Throwable) {
        // Logged under the sendUserAttributes label whichever caller triggered it.
        val className = "MinoLin.sendUserAttributes"
        val text =
            "exception occurred. internal state: " + MinoLinSdk.sdkStateHolder.state
        CoroutineScope(Dispatchers.IO).launch {
            ErrorLogCoroutine(className, text, e, null, null)
        }
    }
}
