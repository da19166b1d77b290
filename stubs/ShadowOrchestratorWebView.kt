/*
 * STAND-IN renderer, not a browser: Robolectric's WebView runs no JavaScript. This shadow hands
 * what the SDK loads and evaluates in the orchestrator's web view to the page stand-in
 * (OrchestratorPage), answering on the main thread as WebView does, and lets every loaded page
 * finish so that the web view clients hear of it. Registered in robolectric.properties.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowOrchestratorWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String?) {
        // Clients hear at once, before loading, that every page succeeded; a real WebView reports
        // finishing later, asynchronously, and can report errors.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
        if (OrchestratorPage.serves(url)) {
            Handler(Looper.getMainLooper()).post { OrchestratorPage.load(view, url!!) }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script != null) {
            Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(OrchestratorPage.evaluate(view, script)) }
        }
    }
}
