package minolin.bridge

import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendUserAttributesAction(
    val callback: TRErrorCallback,
    val attributeName: String, val attributeValue: Boolean?
) : () -> Unit {
    override operator fun invoke() {
        // check tag local stored?
        if (MinoLinSdk.tagStored) {

            val controller = MinoLinSdk.controller
            if (controller != null) {
                // call JS engine method.
                controller.sendUserAttributesErrorCallback = callback
                // A null value renders as the JS literal null, e.g. sendUserAttributes('opt_in',
                // null).
                controller.evaluateJavascript("sendUserAttributes('$attributeName', $attributeValue)")
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                NotInitializedErrorCoroutine(callback)
            }
        }
    }
}
