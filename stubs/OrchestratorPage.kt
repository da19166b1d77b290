/*
 * STAND-IN, not the product: plays the orchestrator web page (a server's web app that can't be had
 * here) for the SDK under Robolectric, whose WebView runs no JavaScript. It answers the scripts the
 * SDK evaluates in the orchestrator web view and calls the SDK's `Android` interface the way the
 * page would, computing every answer from the SDK's calls and from the data it is given
 * (stubs/orchestrator-data.json, or the file the system property `orchestrator.data` names).
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object OrchestratorPage {
    /** The placement whose content the page has opened, and whether it is a survey wall. */
    data class Opened(val placement: JSONObject, val wall: Boolean) {
        val tag: String get() = placement.getString("tag")
    }

    var data = JSONObject()
    /** Every script the SDK evaluated here, in order. */
    val scripts = mutableListOf<String>()
    /** Every URL the page's server was asked for. */
    val requests = mutableListOf<String>()
    /** The parameters of the last load's URL fragment, decoded as the page's script does. */
    val parameters = LinkedHashMap<String, String>()
    /** The URLs the page's content windows loaded. */
    val windowUrls = mutableListOf<String>()
    var webView: WebView? = null
    var app: JSONObject? = null
    var userIdentifier: String? = null
    var attributes = JSONObject()
    var healthy = false
    /** False while the page's server can't be reached: loading the page then does nothing. */
    var reachable = true
    var opened: Opened? = null
    var completed = false
    private var transactions = 0

    fun reset(dataFile: File = File(System.getProperty("orchestrator.data") ?: "stubs/orchestrator-data.json")) {
        data = JSONObject(dataFile.readText())
        scripts.clear()
        requests.clear()
        parameters.clear()
        windowUrls.clear()
        webView = null
        app = null
        userIdentifier = null
        attributes = JSONObject()
        healthy = false
        reachable = true
        opened = null
        completed = false
    }

    fun serves(url: String?) = url?.startsWith("https://sdk-orchestrator") == true

    /** The page loads: reads the URL fragment and initializes the app its api token names. */
    fun load(view: WebView, url: String) {
        requests.add(url)
        // An unreachable page just records the request and returns, whereas a real WebView reports
        // a failed main-frame load to its WebViewClient through onReceivedError, which never
        // happens here.
        if (!reachable) return
        webView = view
        parameters.clear()
        url.substringAfter("#?", "").split('&').filter { it.contains('=') }
            .forEach { parameters[it.substringBefore('=')] = URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val token = parameters["api_token"]
        app = apps().firstOrNull { it.getString("api_token") == token }
        val current = app
        if (current == null) {
            healthy = false
            sendError(1004, "Unknown api token: $token")
            return
        }
        healthy = true
        userIdentifier = parameters["user_identifier"]
        android("onReadyToInitialize", "")
        current.optJSONArray("toggles")?.let { android("onSetSdkToggles", it.toString()) }
        android("onAppInitialized", JSONObject().put("user_identifier", userIdentifier)
            .put("log_level", current.optInt("log_level", 0)).toString())
        reportPlacements()
    }

    /** Reports each of the app's placements, as the page does on load and after they change. */
    fun reportPlacements() {
        placements().forEach { placement ->
            val report = JSONObject().put("tag", placement.getString("tag"))
            val error = placement.optJSONObject("error")
            if (error != null) {
                android("onPlacementUnavailable", report.put("error", error).toString())
            } else {
                val surveys = placement.optJSONArray("surveys") ?: JSONArray()
                android("onPlacementReady", report.put("offer", JSONObject().put("surveys", surveys)).toString())
            }
        }
    }

    /** Runs a script the SDK evaluates; returns its JSON result, as WebView does. */
    fun evaluate(view: WebView, script: String): String {
        val typeofCheck = script.startsWith("typeof window.appDidBecomeActive")
        // a web view without the page, or a crashed page, defines nothing
        if (view !== webView || !healthy) return if (typeofCheck) "\"undefined\"" else "null"
        scripts.add(script)
        if (typeofCheck) return "\"function\""
        val name = script.substringBefore('(')
        val args = arguments(script.substringAfter('(').substringBeforeLast(')'))
        when (name) {
            "setUserIdentifier" -> userIdentifier = args.getString(0)
            "sendUserAttributes" -> {
                if (args.optBoolean(1)) attributes = JSONObject()
                val sent = JSONObject(args.getString(0))
                sent.keys().forEach { attributes.put(it, sent.get(it)) }
            }
            "showContentForPlacement" -> show(view, args.getString(0), if (args.length() > 2) args.getString(2) else null)
            "closeDialog", "closeSurveyWall" -> dismiss(closeWall = name == "closeSurveyWall")
            "abandonSurvey" -> return abandon()
        }
        return "null"
    }

    private fun show(view: WebView, tag: String, surveyId: String?) {
        val placement = placements().firstOrNull { it.getString("tag") == tag } ?: return
        val configuration = placement.getJSONObject("configuration")
        opened = Opened(placement, configuration.has("webview"))
        completed = false
        val contentUrl = placement.getString("content_url") + (surveyId?.let { "?survey=$it" } ?: "")
        // window.open: the chrome client hands back a web view through the transport
        val window = Handler(Looper.getMainLooper()) { message ->
            val transport = message.obj as WebView.WebViewTransport
            transport.webView?.let {
                windowUrls.add(contentUrl)
                it.loadUrl(contentUrl)
            }
            true
        }
        val message = Message.obtain(window)
        message.obj = view.WebViewTransport()
        shadowOf(view).webChromeClient?.onCreateWindow(view, false, false, message)
        android("presentContentWithConfiguration", configuration.toString())
        android("onMinoLinContentShownForPlacement", JSONObject().put("tag", tag).toString())
    }

    private fun dismiss(closeWall: Boolean) {
        val shown = opened ?: return
        opened = null
        android("onMinoLinContentDismissedForPlacement", JSONObject().put("tag", shown.tag).toString())
        val reward = shown.placement.optJSONObject("reward")
        if (completed && reward != null) {
            transactions++
            val granted = JSONObject(reward.toString())
                .put("transaction_identifier", "${shown.tag}-$userIdentifier-$transactions")
                .put("placement_tag", shown.tag)
            android("onMinoLinDidReceiveRewards", JSONObject().put("rewards", JSONArray().put(granted)).toString())
        }
        completed = false
        if (closeWall) closeWebView()
    }

    /** Abandoning a survey: the wall goes back to its start page, an interstitial closes. */
    private fun abandon(): String {
        val shown = opened ?: return "null"
        completed = false
        if (!shown.wall) {
            closeWebView()
            return "null"
        }
        return JSONObject.quote(shown.placement.getString("content_url"))
    }

    // What the page sends on its own, made to happen by a caller.

    /** The user finished the open survey: closing it grants the placement's reward. */
    fun completeSurvey() {
        completed = true
    }

    fun crash() {
        healthy = false
    }

    fun sendQuickQuestion(payload: JSONObject) =
        android("onMinoLinDataReceived", JSONObject().put("type", "quick_questions").put("payload", payload).toString())

    fun refreshSurveys(tag: String) =
        android("onSurveysRefreshedForPlacement", JSONObject().put("placement_tag", tag).toString())

    fun setToggle(name: String, enabled: Boolean) =
        android("onSetSdkToggles", JSONArray().put(JSONObject().put("name", name).put("is_enabled", enabled)).toString())

    fun setSecurityUrlPaths(vararg paths: String) =
        android("onSetSecurityUrlPaths", JSONObject().put("url_paths", JSONArray(paths.toList())).toString())

    fun storeSecurityHash(tag: String, hash: String) =
        android("onStoreSecurityHash", JSONObject().put("placement_tag", tag).put("hash", hash).toString())

    fun resize(height: Float) = android("updateWebViewDimensions", JSONObject().put("height", height.toDouble()).toString())

    fun showAbandonButton() = android("showAbandonButton", "")

    fun showCloseButton() = android("showCloseButton", "")

    fun closeWebView() = android("closeWebView", "")

    fun sendError(code: Int, description: String) =
        android("onMinoLinDidError", JSONObject().put("code", code).put("description", description).toString())

    fun calls(name: String) = scripts.filter { it.startsWith("$name(") }

    private fun apps() = data.getJSONArray("apps").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun placements() = app?.optJSONArray("placements")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    /** Calls a method of the `Android` interface the SDK added to the page's web view. */
    private fun android(method: String, argument: String) {
        val view = webView ?: return
        val bridge = shadowOf(view).getJavascriptInterface("Android") ?: return
        // The interface method runs at once on the caller's thread, usually the test's main
        // thread, whereas a real WebView calls JavascriptInterface methods on a background thread
        // of its own.
        bridge.javaClass.methods
            .first { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .invoke(bridge, argument)
    }

    /** A script's arguments as JSON: single-quoted JavaScript strings become JSON strings. */
    private fun arguments(text: String): JSONArray {
        val json = StringBuilder("[")
        var i = 0
        while (i < text.length) {
            if (text[i] != '\'') {
                json.append(text[i++])
                continue
            }
            val value = StringBuilder()
            i++
            while (text[i] != '\'') {
                if (text[i] == '\\') {
                    i++
                    value.append(when (text[i]) { 'n' -> '\n'; 'r' -> '\r'; else -> text[i] })
                } else {
                    value.append(text[i])
                }
                i++
            }
            i++
            json.append(JSONObject.quote(value.toString()))
        }
        return JSONArray(json.append("]").toString())
    }
}
