/*
 * Without intent data the WebView stays blank, and no WebView settings are changed before loading.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Shows a legal page: the intent's data URL in a WebView. */
class TRSimpleWebView : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.data?.let { webView.loadUrl(it.toString()) }
    }
}
