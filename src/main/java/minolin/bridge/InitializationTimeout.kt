/*
 * Reports failure through MinoLinSdk.onInitFailed with code 1002 and numbered message 3.
 */
package minolin.bridge

import com.minolin.tapsdk.models.TRError
import minolin.errors.ErrorMessages

/**
 * The initialization timer's action: the page did not initialize in time.
 */
object InitializationTimeout : () -> Unit {
    override operator fun invoke() {
        MinoLinSdk.onInitFailed(TRError(1002, ErrorMessages.getMessage(3)))
    }
}
