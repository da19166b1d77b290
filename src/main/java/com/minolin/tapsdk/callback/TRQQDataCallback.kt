/*
 * Receives a quick question's JSON payload as it arrives, without decoding it.
 */
package com.minolin.tapsdk.callback

import kotlinx.serialization.json.JsonElement

public fun interface TRQQDataCallback {
    public fun onQuickQuestionDataReceived(payload: JsonElement)
}
