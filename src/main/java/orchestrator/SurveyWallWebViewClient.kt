/*
 * Drives the survey content web view shown in the dialog wrapper. When its renderer is killed, it
 * removes the view from its parent, tears down the controller's tertiary web view, logs the event,
 * and finishes the survey. Links under the legal prefix open in a separate activity, and other
 * valid URLs are loaded in this view. After each page finish or load error, it builds a
 * handleSurveyWallRedirect call, stores it as the dialog's sdkStateText, and sends it to the
 * controller for evaluation.
 */
package orchestrator

import android.content.Intent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import minolin.bridge.MinoLinSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.ErrorLogCoroutine

internal class SurveyWallWebViewClient(
    private val webViewDialog: TRDialogNonActivity
) : WebViewClient() {

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // runCatching absorbs the failure when the view is null or its parent is not a ViewGroup,
        // so teardown continues.
        runCatching {
            (view?.parent as ViewGroup).removeView(view)
        }

        // The tertiary web view is detached, destroyed and cleared in that order, and each step is
        // skipped if the controller is null.
        MinoLinSdk.controller?.tertiaryWebView?.webViewClient =  WebViewClient()
        MinoLinSdk.controller?.tertiaryWebView?.destroy()
        MinoLinSdk.controller?.tertiaryWebView = null
        
        val message = "content webview received onRenderProcessGone from system to reclaim resources."

        CoroutineScope(context = Dispatchers.IO).launch {
        ErrorLogCoroutine(
            tag = "TRDialogNonActivity.initWebView",
            message = message,
        )
        }

        // Finishing the survey comes last, after the web view is gone and the log has been
        // launched.
        webViewDialog.finishSurvey()

        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // Open legal pages in a separate web view activity
        val urlString = request.url.toString()
        if (urlString.startsWith("https://www.survey-partner.example/legal/")) {
            val url = request.url
            // With no activity the link is silently dropped, but the load in this view is still
            // cancelled.
            webViewDialog.activity?.let { activity ->
                val intent = Intent(activity, TRSimpleWebView::class.java)
                intent.data = url
                // NEW_TASK lets the viewer activity start no matter which task the context belongs
                // to.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            // Returning true keeps the legal page out of the survey web view.
            return true
        }

        // Load the URL in the WebView for other URLs
        if (URLUtil.isValidUrl(urlString)) {
            view.loadUrl(urlString)
        }
        // Returning false leaves the request to the web view itself.
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A normal finish reports a null error, so the code and description render as "null".
        sendRedirectScript(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        sendRedirectScript(view, error)
    }

    /**
     * The script is stored on the dialog before it is sent, so the last report stays readable
     * there.
     */
    fun sendRedirectScript(view: WebView?, error: WebResourceError?) {
        webViewDialog.sdkStateText = redirectScript(view, error)
        MinoLinSdk.controller?.evaluateJavascript(webViewDialog.sdkStateText)
    }

    companion object {
        /** The report of a page the content web view finished or failed to load. */
        fun redirectScript(view: WebView?, error: WebResourceError?): String {
            // Example: with no error and a page url of p, this returns
            // handleSurveyWallRedirect('p', 'null', 'null').
            val code = error?.errorCode
            val desc = error?.description
            val url = view?.url
            // The code is an Int or null, so it is inserted without escaping; the url and
            // description are escaped.
            return "handleSurveyWallRedirect('${jsEscape(url)}', '${jsEscape(desc)}', '$code')"
        }

        // Escapes a value for use inside a single-quoted JavaScript string literal.
        private fun jsEscape(value: Any?): String =
            value.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
    }
}
