/*
 * The JavascriptInterface annotation exposes closeWebView to page script. It ignores the message
 * and only runs closeCallback. Such calls arrive off the main thread.
 */
package com.minolin.tapsdk.internal.callback

import android.webkit.JavascriptInterface

/**
 * The survey page's `Android` interface in the survey wall: the page asks through it to close the
 * wall.
 */
internal class TRSurveyInterface(
    private val closeCallback: () -> Unit
) {
    @JavascriptInterface
    fun closeWebView(message: String) {
        closeCallback()
    }
}
