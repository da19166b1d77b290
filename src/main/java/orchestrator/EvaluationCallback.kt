/*
 * Unwraps the JSON result by putting it in brackets and reading element 0. The URL is loaded only
 * when it is http or https. Parse failures and other strings are ignored.
 */
package orchestrator

import android.webkit.URLUtil
import android.webkit.WebView
import org.json.JSONArray

/**
 * Takes the result of `abandonSurvey()`: a URL the page returns is loaded in the web view.
 */
internal class EvaluationCallback(
    private val webView: WebView
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        // The result is JSON: a string arrives quoted, e.g. "\"https://…\"".
        val url = try {
            JSONArray("[$result]").optString(0)
        } catch (_: Throwable) {
            null
        }
        if (url != null && URLUtil.isNetworkUrl(url)) {
            webView.loadUrl(url)
        }
    }
}
