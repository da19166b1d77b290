package minolin.bridge

import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendUserAttributesAction(
    val callback: TRErrorCallback,
    val userAttributesJson: String, val clearPreviousAttributes: Boolean?
) : () -> Unit {
    override operator fun invoke() {
        // check tag local stored?
        if (MinoLinSdk.tagStored) {

            val controller = MinoLinSdk.controller
            if (controller != null) {
                // call JS engine method.
                controller.sendUserAttributesErrorCallback = callback
                // A null flag renders as the JS literal null, e.g. sendUserAttributes('{"a":1}',
                // null).
                controller.evaluateJavascript("sendUserAttributes('$userAttributesJson', $clearPreviousAttributes)")
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                NotInitializedErrorCoroutine(callback)
            }
        }
    }
}
