/*
 * Delivers a TRError to the host's error callback; if the callback throws, the exception is caught
 * and logged on IO with the error code and SDK state, so a faulty handler does not break the
 * reporting path.
 */
package minolin.bridge

import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.ErrorLogCoroutine

// (TRError) Error being reported
suspend fun ReportErrorCoroutine(error: TRError) {
    try {
        MinoLinSdk.errorCallback.onMinoLinDidError(error)
    } catch (e: Throwable) {
        val className = "MinoLin.onMinoLinDidError"
        val text =
            "userErrorCallback failed. error: " + error.code + " internal state: " + MinoLinSdk.sdkStateHolder.state
        CoroutineScope(Dispatchers.IO).launch {
            ErrorLogCoroutine(className, text, e, null, null)
        }
    }
}
