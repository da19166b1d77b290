package orchestrator

import android.net.Uri
import android.webkit.WebView
import minolin.bridge.MinoLinSdk

/**
 * Finds the security url path, set by the page, that a URL in the web view is on.
 */
internal object UrlChecker {
    /** The matching path, or null when the URL is on none and may be reloaded. */
    fun check(webView: WebView, url: String?): String? {
        // Uses the given URL, or the web view's current one when it is null, and compares only its
        // path. For example, path /wall/s1 matches the prefix /wall. With no URL or no paths, the
        // result is null.
        val path = (url ?: webView.url)?.let { Uri.parse(it).path } ?: return null
        return MinoLinSdk.securityUrlPaths?.firstOrNull { path.startsWith(it) }
    }
}
