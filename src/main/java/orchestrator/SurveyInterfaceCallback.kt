/*
 * runOnUiThread lets this be called from any thread, such as a JavascriptInterface call. Loading
 * stops before the activity finishes.
 */
package orchestrator

import android.app.Activity
import android.webkit.WebView

/**
 * The survey page's close request: stops the page and closes the survey wall.
 */
internal class SurveyInterfaceCallback(
    private val activity: Activity,
    private val webView: WebView
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            webView.stopLoading()
            activity.finish()
        }
    }
}
