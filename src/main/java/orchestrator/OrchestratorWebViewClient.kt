/*
 * Watches the orchestrator web view. When the system kills its renderer, the client logs the event
 * on an IO coroutine, detaches and destroys the web view, and clears the orchestrator's reference.
 * Page starts and HTTP errors are only written to logcat, and only at debug level. Load errors are
 * also recorded through captureSdkEvent as a non-automatic LOG event that includes the current SDK
 * state.
 */
package orchestrator

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.SdkEventDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import orchestrator.state.EventType
import logging.LogLevel
import logging.ErrorLogCoroutine
import logging.LogConfig

internal class OrchestratorWebViewClient(
    private val orchestrator: Orchestrator
) : WebViewClient() {

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {

        // Before API 26 the detail cannot be queried, so the loss is reported as a crash.
        val didCrash = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash() else true

        // Logging happens only if the orchestrator still holds a web view, so a second renderer
        // loss after cleanup is not logged.
        orchestrator.orcaWebView?.let {
            val tag = "TROrchestrator.configureWebViewClient"
            val message = "orca webview received onRenderProcessGone from system to reclaim resources. didCrash: ${didCrash}."

            CoroutineScope(context = Dispatchers.IO).launch {
                ErrorLogCoroutine(
                    tag = tag,
                    message = message,
                    )
            }
        }

        orchestrator.orcaWebView?.let { orcaWebView ->

        orcaWebView.webViewClient =  WebViewClient()
        orcaWebView.destroy()
        // After this, orcaWebView?. calls such as the one in JavascriptEvaluator do nothing until
        // a new web view is assigned.
        orchestrator.orcaWebView = null
        }

        // Returning true tells the system the app handled the renderer loss, so the app process is
        // not killed with it.
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (LogConfig.level == LogLevel.DEBUG) {
            Log.i("[TR] TROrchestratorWebView", "Load url: $url", null)
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (LogConfig.level == LogLevel.DEBUG) {
            Log.e("[TR] TROrchestratorWebView", "onReceivedHttpError: $errorResponse", null)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // A null error is reported as "Unknown error", and the url may print as null.
        val errorMessage = error?.description ?: "Unknown error"
        val url = request?.url

        "onReceivedError: $errorMessage url: $url sdk->[${orchestrator.sdkStateHolder.state}]".also {
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] TROrchestrator", it, null)
            }
            orchestrator.captureSdkEvent(
                SdkEventDetail(
                    it,
                    "TROrchestrator"
                ),
                eventType = EventType.LOG,
                auto = false
            )
        }
    }
}
