package orchestrator

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebSettings
import android.webkit.WebView
import minolin.bridge.MinoLinSdk
import minolin.errors.ErrorMessages
import app.params.FeatureToggles
import app.params.ParameterStorage
import orchestrator.state.BackButtonState
import orchestrator.state.ErrorState
import orchestrator.state.EventType
import orchestrator.state.InitState
import orchestrator.state.SdkStateHolder
import logging.TRLogger
import logging.ErrorLogCoroutine
import util.NetworkChecker
import util.TimerManager
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.callback.TRJSInterface
import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder
import java.util.LinkedList

/**
 * @suppress
 *
 * Internal class responsible for orchestrating the core SDK functionality.
 * Handles WebView configuration, JavaScript interface management, content presentation,
 * reward callbacks, error handling, and SDK state management.
 */
class Orchestrator(
    /** API token for authentication with the backend services */
    private val apiToken: String,
    /** User identifier for tracking and personalization */
    private var userIdentifier: String?,
    /** Android context for WebView and system operations */
    private val context: Context,
    /** Callback for presentation lifecycle events */
    var presentationCallback: (String) -> Unit,
    /** Callback for reward-related events */
    var rewardCallback: TRRewardCallback?,
    /** Callback for SDK ready state */
    var sdkReadyCallback: TRSdkReadyCallback?,
    /** Callback for error handling */
    var errorCallback: TRErrorCallback,
    /** Callback for QQ data events */
    var qqDataCallback: TRQQDataCallback?,
    /** Whether initialization is manual or automatic */
    private val manualInit: Boolean,
    /** SDK state holder for tracking initialization and runtime states */
    val sdkStateHolder: SdkStateHolder
) {

    var contentCallback: TRContentCallback? = null
    var orcaWebView: WebView? = null
    var secondaryWebView: WebView? = null
    var tertiaryWebView: WebView? = null
    internal var jsInterface: TRJSInterface? = null
    var showContentErrorCallback: TRErrorCallback? = null
    var sendUserAttributesErrorCallback: TRErrorCallback? = null
    /**
     * Read and cleared under this instance's monitor in `initPayloadHandler`.
     */
    internal val pendingTransactions = LinkedList<PendingTransaction>()

    /** Flag indicating if WebView restart is in progress */
    var restarting = false
    var pendingCallback: ((BackButtonState) -> Unit)? = null
    var pendingMessage: Message? = null

    internal val webViewCallback = CallbackInvoker(this)
    internal val contentCallbackForwarder = ContentCallbackForwarder(this)

    /**
     * Initialization push handler that manages transaction recovery and callback notifications.
     *
     * It handles:
     * - Recovery from restart scenarios by processing pending transactions
     * - Normal initialization flow with callback notifications
     * - User identifier updates from the initialization payload
     *
     * @param initPayload Initialization payload containing user identifier and other setup data
     */
    internal val initPayloadHandler: (TRInitPayload) -> Unit = { initPayload ->

        if (userIdentifier != initPayload.userIdentifier) {
            // The payload's identifier replaces the local one and is used by the next
            // `loadOrcaUrl`, for example on restart.
            userIdentifier = initPayload.userIdentifier
        }

        sdkStateHolder.state = InitState.initialized
        evaluateJavascript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
        if (restarting) {
            // Cancelled first so the timeout cannot mark the state `initialization_failed` after
            // the revive has already succeeded.
            TimerManager.cancel("restartTimer")
            CoroutineScope(Dispatchers.IO).launch {
                ErrorLogCoroutine("TROrchestrator.sdkInitCallback", "pending transactions: $pendingTransactions", type = "orca_revive", name = "revive_success")
            }
            restarting = false

            synchronized(this@Orchestrator) {
                if (pendingTransactions.isNotEmpty()) {
                    val retryLastCallbackOnRestartToggle = FeatureToggles.toggles.find { t ->
                        t.name == "retry_last_callback_on_restart"
                    }

                    // A missing toggle counts as disabled.
                    val enabled = retryLastCallbackOnRestartToggle?.isEnabled == true
                    for (pending in pendingTransactions) {
                        TRLogger.log("execute pending transaction: $pending")
                        // With the toggle on, each queued call is dispatched again on the main
                        // thread with `isFirstAttempt` false. Otherwise it is only reported as
                        // failed through its error callback.
                        if (enabled) {
                            CoroutineScope(Dispatchers.Main).launch {
                                EvaluateJavascriptCoroutine(this@Orchestrator, pending.message, false, pending.callback).run()
                            }
                        } else {
                            evaluateWithRetry(pending.message,  pending.callback, true)
                        }
                    }
                    // Cleared under the same lock so a later restart does not replay these calls.
                    pendingTransactions.clear()
                }
            }
        } else {
            notifyRewardCallbackAvailability(jsInterface?.rewardCallback)
            notifyQqDataCallbackAvailability(jsInterface?.qqDataCallback)
            sdkReadyCallback?.onMinoLinSdkReady()
        }
    }

    init {
        // Construction immediately creates a WebView. Android expects WebView to be created and
        // used on the UI thread.
        initialize(0)
    }

    /**
     * Loads the Tap Orchestrator URL with configuration parameters.
     *
     * Constructs the orchestrator URL with:
     * - API token and user identifier
     * - Timestamp identifier for cache busting (rounded to 10-second intervals)
     * - Current timestamp for initialization tracking
     * - Additional parameters from ParameterStorage
     * - Environment-specific parameters (HOTH environment support)
     * - Restart flag for recovery scenarios
     *
     * @param isRevive 1 if this is a restart/recovery initialization, 0 otherwise
     */
    suspend fun loadOrcaUrl(isRevive: Int?) {
        // Set before the stored parameters are read below.
        ParameterStorage.setContext(context)
        ParameterStorage.setApiToken(apiToken)
        ParameterStorage.setUserIdentifier(userIdentifier)
        // Any failure reading the preference falls back to the default endpoint.
        val environment = try {
            context.getSharedPreferences("tap-rewards-load-hoth-environment", Context.MODE_PRIVATE).getBoolean("tap-rewards-load-hoth-environment", false)
        } catch (_: Throwable) {
            false
        }
        val manualInitFlag = if (manualInit) 1 else 0

        // Whole 10-second buckets, so loads within the same bucket request the same URL. For
        // example, 1700000012345 ms and 1700000019999 ms both give 170000001.
        val timestampId = System.currentTimeMillis() / 10000
        val initTimestamp = System.currentTimeMillis()

        val environmentParameter = if (environment) "&env=hoth" else ""

        // Stored parameters, except the ones already part of the URL
        val stringBuilder = StringBuilder(4096)
        // Holds the ParameterStorage monitor while iterating, so writers that lock the same object
        // cannot change the map mid-loop.
        synchronized(ParameterStorage) {
            for (key in ParameterStorage.params.keys) {
                // These two are already written into the URL from the constructor values, so they
                // are skipped to avoid sending them twice. Values are URL-encoded, except user_agent,
                // which ParameterStorage keeps encoded.
                if (key != "api_token" && key != "user_identifier") {
                    val value = ParameterStorage.params[key]
                    stringBuilder.append("&").append(key).append("=").append(if (key == "user_agent") value else encode(value))
                }
            }
        }
        val storedParameters = stringBuilder.toString()

        // Only `t` is in the query sent to the server. Everything after `#` is a fragment the
        // browser keeps for page script. An `isRevive` or user identifier of null is written as the
        // text `null`.
        val orcaUrl = "${if (environment) "https://sdk-orchestrator-hoth.example" else "https://sdk-orchestrator.example"}/?t=$timestampId/#?api_token=${encode(apiToken)}&user_identifier=${encode(userIdentifier)}&manual_init=$manualInitFlag$environmentParameter&is_revive=$isRevive&init_timestamp=$initTimestamp$storedParameters"

        withContext(Dispatchers.Main) {
            // When offline, error 1005 is reported and the state is left unchanged. During a
            // restart, the restart timer then decides the outcome.
            if (!NetworkChecker.isConnected(context)) {
                errorCallback.onMinoLinDidError(
                    TRError(
                        1005,
                        "Unknown network error"
                    )
                )
            } else {
                sdkStateHolder.state = InitState.initializing
                TRLogger.log("orcaUrl: length: ${orcaUrl.length} $orcaUrl")
                orcaWebView?.loadUrl(orcaUrl)
            }
        }
    }

    /**
     * Initializes the SDK by creating and configuring the WebView.
     *
     * This method:
     * - Creates a new WebView instance
     * - Configures JavaScript interfaces and clients
     * - Starts orchestrator URL loading
     * - Handles initialization errors gracefully
     *
     * @param isRevive 1 if this is a restart/recovery initialization, 0 otherwise
     */
    fun initialize(isRevive: Int?) {
        try {
            orcaWebView = WebView(context)
            configureWebView(orcaWebView!!)

            CoroutineScope(Dispatchers.IO).launch {
                loadOrcaUrl(isRevive)
            }
        } catch (e: Throwable) {
            restarting = false
            sdkStateHolder.state = InitState.initialization_failed
            CoroutineScope(Dispatchers.IO).launch {
                ErrorLogCoroutine("TROrchestrator.initialize", "Failed to initialize: ${e.message}")
            }
            errorCallback.onMinoLinDidError(
                TRError(
                    1002,
                    ErrorMessages.getMessage(3)
                )
            )
        }
    }

    /**
     * Restarts the Orchestrator (includes full reload as a "redundant" startup)
     *
     * This method:
     * - Validates network connectivity before proceeding
     * - Sets up a restart timer to handle timeout scenarios
     * - Clears the pending callback and message
     * - Reloads the orchestrator URL in the existing WebView or reinitializes if needed
     *
     */
    fun restart() {

        // When offline, restart does nothing: no timer, no state change and no callback.
        if (NetworkChecker.isConnected(context)) {
            TRLogger.log("--- Restarting Orca ---")

            // If the init payload never arrives, this marks initialization failed. It is a no-op
            // once `restarting` has been cleared.
            TimerManager.start("restartTimer") {
                if (restarting) {
                    restarting = false
                    sdkStateHolder.state = InitState.initialization_failed
                    CoroutineScope(Dispatchers.IO).launch {
                        ErrorLogCoroutine("TROrchestrator.startRestartTimer", "orca restart timed out", type = "orca_revive", name = "revive_failure")
                    }
                }
            }

            MinoLinSdk.tagStored = false
            sdkStateHolder.state = InitState.initializing
            restarting = true
            // A caller still waiting is released with `ErrorState` before the controller's pending
            // fields are dropped, so it is not left hanging.
            pendingCallback?.invoke(ErrorState)
            MinoLinSdk.controller?.pendingCallback = null
            MinoLinSdk.controller?.pendingMessage = null

            // Reuses the existing WebView and only reloads the URL with `is_revive=1`. A new view
            // is built only when none exists.
            if (orcaWebView != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    loadOrcaUrl(1)
                }
            } else {
                initialize(1)
            }
        }
    }

    /**
     * Checks the health status of the Orchestrator by testing a JavaScript function.
     *
     * Evaluates whether the orchestrator's JavaScript context is responsive by checking
     * if window.appDidBecomeActive is defined.
     *
     * @param onOrcaIsOk Callback that receives the health status and error message if any
     */
    fun checkOrcaIsOk(onOrcaIsOk: (Boolean, String) -> Unit) {
        // Read once so the null check and the call use the same instance.
        val webView = orcaWebView

        if (webView == null) {
            onOrcaIsOk(false, "orcaWebView null")
        } else {
            webView.evaluateJavascript(
                "typeof window.appDidBecomeActive",
            ) {
                checkOrcaHealth(onOrcaIsOk, it)
            }
        }
    }

    private fun configureWebView(webView: WebView) {
        with(webView.settings) {
            // JavaScript must be on for the page and the `Android` interface to work.
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        jsInterface = TRJSInterface(
            rewardCallback,
            presentationCallback,
            contentCallbackForwarder,
            webViewCallback,
            initPayloadHandler,
            errorCallback,
            qqDataCallback
        )

        // The page reaches this interface through the global name `Android`, so renaming it breaks
        // every call from the page.
        webView.addJavascriptInterface(
            jsInterface!!,
            "Android",
        )

        orcaWebView?.webViewClient = OrchestratorWebViewClient(this)
        orcaWebView?.webChromeClient = OrcaWebChromeClient(this)
    }

    /**
     * Handles a JavaScript message that could not be evaluated.
     *
     * - Calls error callbacks for specific JavaScript calls (showContent, sendUserAttributes)
     * - Logs failure details when the message was not on its first attempt
     *
     * @param message JavaScript message that was to be evaluated
     * @param callback Optional callback that was attached to the message
     * @param isFirstAttempt False if this message already failed on a retry
     */
    fun evaluateWithRetry(
        message: String,
        callback: ((String?) -> Unit)?,
        isFirstAttempt: Boolean
    ) {
        // Matched by prefix of the script text, so only these two calls have a caller-facing error
        // callback.
        if (message.startsWith("showContentForPlacement")) {
            showContentErrorCallback?.onMinoLinDidError(
                TRError(
                    1002,
                    "Service unavailable"
                )
            )
        } else if (message.startsWith("sendUserAttributes")) {
            sendUserAttributesErrorCallback?.onMinoLinDidError(
                TRError(
                    1002,
                    "Service unavailable"
                )
            )
        }

        // Failures are logged only for messages that have already been retried.
        if (!isFirstAttempt) {
            CoroutineScope(Dispatchers.IO).launch {
                ErrorLogCoroutine("TROrchestrator.evaluateJavascript", "2nd attempt failed.  message: [$message]  callback: [$callback]  sdk status: [${sdkStateHolder.state}]")
            }
        }
    }

    /**
     * Evaluates JavaScript code in the WebView on the main thread.
     *
     * This method dispatches JavaScript execution to the main thread to ensure
     * thread safety when interacting with the WebView. Uses CoroutineScope to
     * launch the operation asynchronously while maintaining main thread context.
     *
     * @param message JavaScript code to evaluate
     * @param callback Optional callback to execute after evaluation completes
     */
    fun evaluateJavascript(message: String, callback: ((String?) -> Unit)? = null) {

        CoroutineScope(Dispatchers.Main).launch {
            EvaluateJavascriptCoroutine(this@Orchestrator, message, true, callback).run()
        }
    }

    /**
     * Captures SDK events and sends them to the WebView for processing.
     *
     * Serializes the event detail as JSON and calls the
     * captureSdkEvent JavaScript function in the WebView.
     *
     * @param errorDetail Details about the SDK event including message and class name
     * @param eventType The type of event being captured
     * @param auto Whether this is an automatic event capture
     */
    fun captureSdkEvent(
        errorDetail: SdkEventDetail,
        eventType: EventType,
        auto: Boolean
    ) {
        try {
            // `EventType` ordinal is sent, so reordering that enum changes the value the page
            // receives. Backslashes and single quotes are escaped because the JSON sits inside a
            // single-quoted JS string: `it's` becomes `it\'s`.
            evaluateJavascript("captureSdkEvent(${eventType.ordinal}, 4, '${MinoLinSdk.escapeJs(JSONObject(
                mutableMapOf(
                    "message" to errorDetail.message,
                    "class_name" to errorDetail.className
                )
            ).toString())}', $auto)")
        } catch (e: Exception) {
        }
    }

    fun resetRewardCallback(rewardCallback: TRRewardCallback?) {
        this.rewardCallback = rewardCallback
    }

    fun resetQQDataCallback(qqDataCallback: TRQQDataCallback?) {
        this.qqDataCallback = qqDataCallback
    }

    /** Runs the task on the main thread. */
    fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }

    companion object {

        /** URL-encodes a parameter value; null stays null. */
        private fun encode(value: String?) = value?.let { URLEncoder.encode(it, "UTF-8") }

        /**
         * Passes the health status to [func]: the orchestrator is ok unless the result is undefined.
         */
        private fun checkOrcaHealth(func: (Boolean, String) -> Unit, result: String) {
            TRLogger.log("checkOrca: $result")

            // `evaluateJavascript` returns a JSON-encoded value, such as `"function"` or
            // `"undefined"`, so a substring check is used.
            val isOrcaOk = !result.contains("undefined")
            val errorMessage = if (isOrcaOk) "" else "failed orca health-check"
            func(isOrcaOk, errorMessage)
        }

        /**
         * Notifies the WebView whether a reward callback is available.
         *
         * @param rewardCallback The reward callback instance, null if not available
         */
        fun notifyRewardCallbackAvailability(rewardCallback: TRRewardCallback?) {
            // Goes through `MinoLinSdk.controller`, not necessarily this instance, and does
            // nothing when it is null. The Boolean is written as a JS `true` or `false` literal.
            MinoLinSdk.controller?.evaluateJavascript("setCallbackAvailable('reward', ${rewardCallback != null})")
        }

        /**
         * Notifies the WebView whether a QQ data callback is available.
         *
         * @param qqDataCallback The QQ data callback instance, null if not available
         */
        fun notifyQqDataCallbackAvailability(qqDataCallback: TRQQDataCallback?) {
            MinoLinSdk.controller?.evaluateJavascript("setCallbackAvailable('qq_data', ${qqDataCallback != null})")
        }
    }
}
