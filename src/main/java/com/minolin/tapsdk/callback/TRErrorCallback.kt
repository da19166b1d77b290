/*
 * A single-method listener that receives each TRError and can be written as a lambda.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

public fun interface TRErrorCallback {
    public fun onMinoLinDidError(error: TRError)
}
