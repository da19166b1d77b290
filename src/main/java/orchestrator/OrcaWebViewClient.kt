/*
 * After each finished page load, unless the activity is finishing, runs the redirect script for
 * the loaded view, with null as its second argument, on the controller's web view. Without a
 * controller nothing runs.
 */
package orchestrator

import android.app.Activity
import android.webkit.WebView
import android.webkit.WebViewClient
import minolin.bridge.MinoLinSdk

/**
 * Client of the survey wall's web view: reports each finished page to the orchestrator.
 */
internal class OrcaWebViewClient(
    private val activity: Activity
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (!activity.isFinishing) {
            MinoLinSdk.controller?.evaluateJavascript(SurveyWallWebViewClient.redirectScript(view, null))
        }
    }
}
