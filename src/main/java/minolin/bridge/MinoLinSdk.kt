/*
 * Holds the SDK's process-wide state in one singleton and passes the public calls to an
 * Orchestrator controller, which drives a web page through JavaScript strings. initialize moves to
 * the main thread, stores the caller's callbacks, and either builds the controller or rewires the
 * existing one. The controller reports back through defaultErrorCallback and
 * defaultSdkReadyCallback; their handlers, onInitFailed and onInitSuccess, stop the initialization
 * timer and start coroutines. onConfigurationReceived decodes a configuration payload into
 * portrait and landscape parts, and showContent later hands those parts to a dialog or dialog
 * activity. reset returns the state to not_started_yet so initialize can build everything again.
 */
package minolin.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.OfferEventConfiguration
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRSurvey
import java.lang.ref.WeakReference
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import minolin.errors.ErrorMessages
import orchestrator.state.InitState
import logging.LogLevel
import orchestrator.state.SdkStateHolder
import app.params.ParameterStorage
import app.params.PlacementStore
import logging.TRLogger
import logging.LogConfig
import util.NetworkChecker
import util.TimerManager
import orchestrator.Orchestrator
import orchestrator.TRDialogNonActivity

/**
 * Every member lives on this one object, so all callers in the process share its fields; none of
 * them is synchronized, and initialize moves its work onto the main thread before touching them.
 */
object MinoLinSdk {
    // ----------
    // FIELDS
    // ----------

    var errorCallback: TRErrorCallback = TRErrorCallback(::ignoreError)
    /**
     * Starts as a no-op, as errorCallback above does, and initializeInternal replaces it with the
     * caller's callback.
     */
    var sdkReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback(::onDefaultReady)
    /**
     * Empty until initializeInternal stores the caller's identifier; reset empties it again.
     */
    var userIdentifier: String = ""

    /*
     Lifecycle
    */
    val lifecycleObserver = ActivityLifecycleObserver()
    /**
     * Weak, so the SDK does not keep a finished activity alive; showContent falls back to
     * launching TRDialogActivity when the referent is gone or destroyed.
     */
    var activityRef: WeakReference<Activity>? = null
    /**
     * Set by showContent when content is shown inside a live activity instead of a separate
     * activity.
     */
    var webViewDialog: TRDialogNonActivity? = null

    /**
     * Null until the first initializeInternal and again after reset; later initializations reuse
     * it and only swap its callbacks.
     */
    var controller: Orchestrator? = null
    /**
     * Always handed to the controller in place of the caller's callback, so every failure passes
     * through onInitFailed first.
     */
    val defaultErrorCallback: TRErrorCallback = TRErrorCallback(::onInitFailed)
    /**
     * Handed to the controller as its ready callback; the already-initialized branch of
     * initializeInternal also invokes it directly.
     */
    val defaultSdkReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback(::onInitSuccess)
    /**
     * Lets the failure path run at most once per attempt; onInitSuccess also sets it, so a failure
     * reported after success does nothing, and initializeInternal clears it at the start of each
     * attempt.
     */
    var initFailureReported: Boolean = false

    /**
     * The same holder is passed to the controller, so a state change made on either side is seen
     * by both.
     */
    val sdkStateHolder = SdkStateHolder()

    // context
    var appContext: Context? = null
    /**
     * Kept from the last initialize call; its userAttributes decide the hasUserAttributes flag
     * given to a newly built controller.
     */
    var initOptions: TapInitOptions? = null

    //content check
    var contentShowing: Boolean = false
    var currentPlacement: TRPlacement? = null

    // configuration
    var webViewType: WebViewTypeOpen = WebViewTypeOpen.NONE
    @OptIn(ExperimentalSerializationApi::class)
    val json =
        Json {
            // Payload fields without a matching property are skipped instead of making decoding
            // fail.
            ignoreUnknownKeys = true
            // Property names map to snake_case keys, so a property named frameScale reads the key
            // frame_scale.
            namingStrategy = JsonNamingStrategy.SnakeCase
        }
    /**
     * Raw text from the last onConfigurationReceived, kept so it can be decoded a second time as
     * OfferEventConfiguration.
     */
    var configurationJson: String = ""
    var configuration: TRConfiguration? = null
    /**
     * Both orientation fields are cleared at the start of each onConfigurationReceived, so a
     * payload that lacks one orientation leaves it null rather than stale.
     */
    var portraitConfiguration: TRConfiguration? = null
    var landscapeConfiguration: TRConfiguration? = null
    //intent
    var pendingIntent: Intent? = null
    /**
     * Built by showContent on each fallback launch of TRDialogActivity, replacing the previous
     * one.
     */
    var dialogIntent: Intent? = null
    var extraStrings: Array<String>? = null

    // security hashes by placement tag
    val securityHashes = LinkedHashMap<String, Any>()
    // url paths the page marks as secure, where the survey wall does not reload
    var securityUrlPaths: List<String>? = null
    /**
     * Set by storeTagOnce and cleared by onInitFailed and reset, which lets storeTag be sent
     * again.
     */
    var tagStored = false

    // ----------
    // HELPERS
    // ----------

    fun onDefaultReady() = Unit

    /**
     * Both default handlers discard their input; they back the callback fields until initialize
     * assigns real ones.
     */
    fun ignoreError(it: TRError) = Unit

    /** Escapes quotes and backslashes so a value stays a single JavaScript string literal. */
    fun escapeJs(value: String) = value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * Acts only on the first report after initializeInternal cleared the flag. It marks the shared
     * state failed, allows the tag to be stored again, stops the timer and, for any code other
     * than 6011, launches ReportErrorCoroutine on the main dispatcher. Code 6011 changes the state
     * without that report.
     */
    fun onInitFailed(error: TRError) {
        if (!initFailureReported) {
            initFailureReported = true
            sdkStateHolder.state = InitState.initialization_failed
            tagStored = false
            TimerManager.cancel("initializationTimer")
            if (error.code != 6011) {
                CoroutineScope(Dispatchers.Main).launch {
                    ReportErrorCoroutine(error)
                }
            }
        }
    }

    /**
     * Stops the timer only on the first report, but launches NotifySdkReadyCoroutine on every
     * call, so each already-initialized call to initializeInternal triggers a fresh ready
     * notification.
     */
    fun onInitSuccess() {
        if (!initFailureReported) {
            initFailureReported = true
            TimerManager.cancel("initializationTimer")
        }
        CoroutineScope(Dispatchers.Main).launch {
            NotifySdkReadyCoroutine()
        }
    }

    /*
    CORE METHODS
    */
    @JvmStatic
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback?,
        tapInitOptions: TapInitOptions?
    ) {
        // Stored before the thread check, so appContext is set even while the main-thread work is
        // still queued; only the application context is kept, never the activity.
        this.appContext = context.applicationContext
        // On the main thread the work runs at once; from any other thread InitSdkCoroutine is
        // launched on the main dispatcher, and this call returns before initialization has begun.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initializeInternal(
                apiToken,
                userIdentifier,
                context.applicationContext,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                tapInitOptions
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                InitSdkCoroutine(
                    apiToken,
                    userIdentifier,
                    context.applicationContext,
                    rewardCallback,
                    errorCallback,
                    sdkReadyCallback,
                    qqDataCallback,
                    tapInitOptions
                )
            }
        }
    }

    fun initializeInternal(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback?,
        tapInitOptions: TapInitOptions?
    ) {
        // Cleared first so the failure and success handlers can each act once for this attempt.
        initFailureReported = false
        this.initOptions = tapInitOptions
        this.userIdentifier = userIdentifier
        this.errorCallback = errorCallback
        this.sdkReadyCallback = sdkReadyCallback

        // The branch is picked by the enum position of InitState, not by name, so reordering
        // InitState's entries changes which branch runs; every position other than 1 and 2 starts
        // a fresh setup.
        when (sdkStateHolder.state.ordinal) {
            1 -> {
                // Initialization already in progress.
            }

            2 -> {
                // Already initialized: only the callbacks are replaced.
                controller?.jsInterface?.resetRewardCallback(rewardCallback)
                // The JavaScript bridge and the controller both get the new callbacks, so later
                // rewards and data reach the handlers from this call.
                controller?.resetRewardCallback(rewardCallback)
                controller?.jsInterface?.resetQQDataCallback(qqDataCallback)
                controller?.resetQQDataCallback(qqDataCallback)
                // Calling the internal ready callback fires the caller's ready notification again,
                // although nothing was reinitialized.
                defaultSdkReadyCallback.onMinoLinSdkReady()
                TimerManager.cancel("initializationTimer")
            }

            else -> {
                // onInitFailed and onInitSuccess cancel this timer by the same name.
                TimerManager.start("initializationTimer", InitializationTimeout)
                // A registration failure is caught so setup continues; for example, an application
                // context that is not an Application makes the cast throw here.
                try {
                    (context.applicationContext as Application).registerActivityLifecycleCallbacks(lifecycleObserver)
                    (context.applicationContext as Application).registerComponentCallbacks(lifecycleObserver)
                } catch (e: Exception) {
                    "Could not register ActivityLifecycleCallbacks: $e"
                }
                try {
                    // Wrapped separately, so a failure here does not affect the activity callback
                    // registration above.
                    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
                } catch (e: Exception) {
                    "Could not addObserver to ProcessLifecycleOwner: $e"
                }
            }
        }
        val applicationContext = context.applicationContext
        // The controller always reports through the internal callbacks, which forward to the caller's ones.
        val internalErrorCallback = defaultErrorCallback
        val internalSdkReadyCallback = defaultSdkReadyCallback
        val contentCallback: TRContentCallback? = null

        // Token and identifier are stored on every call, so ParameterStorage holds the values from
        // the latest initialize.
        ParameterStorage.setApiToken(apiToken)
        ParameterStorage.setUserIdentifier(userIdentifier)

        val currentController = controller
        // The first run builds the controller with ConfigurationCallback; later runs keep the
        // existing web views and switch to ConfigurationUpdateCallback.
        if (currentController == null) {
            val hasUserAttributes = initOptions?.userAttributes != null
            controller = Orchestrator(
                apiToken,
                userIdentifier,
                applicationContext,
                ConfigurationCallback,
                rewardCallback,
                internalSdkReadyCallback,
                internalErrorCallback,
                qqDataCallback,
                hasUserAttributes,
                sdkStateHolder
            )
        } else {
            val presentationCallback = ConfigurationUpdateCallback
            currentController.presentationCallback = presentationCallback
            currentController.rewardCallback = rewardCallback
            currentController.sdkReadyCallback = internalSdkReadyCallback
            // Cleared because this path passes null; showContent sets a content callback again for
            // each request.
            currentController.contentCallback = contentCallback
            currentController.errorCallback = internalErrorCallback
            currentController.qqDataCallback = qqDataCallback
            // The bridge receives the new callbacks together with the controller's own forwarders,
            // so JavaScript replies use this call's handlers.
            currentController.jsInterface?.resetCallbacks(
                rewardCallback, presentationCallback,
                currentController.contentCallbackForwarder, currentController.webViewCallback,
                currentController.initPayloadHandler,
                internalErrorCallback, qqDataCallback
            )
            // Only a failed controller is restarted. If an orca web view exists, the page is
            // reloaded on the IO dispatcher; otherwise the controller's initialize runs from the
            // start. Both calls are given 0.
            if (currentController.sdkStateHolder.state == InitState.initialization_failed) {
                if (currentController.orcaWebView != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        currentController.loadOrcaUrl(0)
                    }
                } else {
                    currentController.initialize(0)
                }
            }
        }
    }

    /**
     * Checks whether content can be shown for the given placement and reports the reason through the callback if not.
     * @param placementTag The tag used to define the MinoLin placement.
     * @param canShowContentForPlacementCallback Handles MinoLin errors.
     * @param from The caller, logged as "direct" when absent.
     */
    fun canShowContent(
        placementTag: String,
        canShowContentForPlacementCallback: TRErrorCallback,
        from: String?
    ): Boolean {
        val state = sdkStateHolder.state
        // Every state other than not_started_yet and initialization_failed passes, including
        // initialization still in progress; those two fall through to the code 6000 report at the
        // end.
        if (state != InitState.not_started_yet && state != InitState.initialization_failed) {
            val context = appContext
            // The connectivity check is skipped when appContext has never been set.
            if (context != null && !NetworkChecker.isConnected(context)) {
                canShowContentForPlacementCallback.onMinoLinDidError(
                    TRError(1005, ErrorMessages.getMessage(6))
                )
                // The direct Log call happens only at debug level, while the placement and state
                // failures below go through TRLogger.
                if (LogConfig.level == LogLevel.DEBUG) {
                    Log.e("[TR] TRLog", "canShowContentForPlacement: No internet connection", null)
                }
                return false
            }
            // A placement error from PlacementStore is passed to the callback unchanged and also
            // logged with the caller.
            val placementResponse = PlacementStore.getPlacement(placementTag)
            val error = placementResponse.error
            if (error != null) {
                canShowContentForPlacementCallback.onMinoLinDidError(error)
                TRLogger.log(
                    "canShowContentForPlacement",
                    "placement error: ${placementResponse.error}. caller: ${from ?: "direct"}. placement: $placementTag."
                )
                return false
            }
            return true
        }
        // Example: with the state at initialization_failed, the callback gets code 6000 and a
        // message ending in " -> [initialization_failed]".
        canShowContentForPlacementCallback.onMinoLinDidError(
            TRError(6000, ErrorMessages.getMessage(11) + " -> [" + sdkStateHolder.state + ']')
        )
        TRLogger.log(
            "canShowContentForPlacement",
            "sdk not ready. caller: ${from ?: "direct"}. sdk-state: ${sdkStateHolder.state}. placement: $placementTag."
        )
        return false
    }

    fun onConfigurationReceived(configurationJson: String) {
        // The orientation fields are cleared before decoding, so if decoding throws, they stay
        // null and the exception reaches the caller.
        portraitConfiguration = null
        landscapeConfiguration = null
        this.configurationJson = configurationJson
        this.configuration = json.decodeFromString<TRConfiguration>(configurationJson)
        // Without a web view section the payload carries separate portrait and landscape configurations.
        val offerEventConfiguration: OfferEventConfiguration? = if (this.configuration?.webview != null) {
            null
        } else {
            // The same raw text is decoded a second time against the other shape, and only its
            // non-null orientation parts are copied.
            json.decodeFromString<OfferEventConfiguration>(this.configurationJson)
        }
        if (offerEventConfiguration != null) {
            if (offerEventConfiguration.portrait != null) {
                portraitConfiguration = offerEventConfiguration.portrait
            }
            if (offerEventConfiguration.landscape != null) {
                landscapeConfiguration = offerEventConfiguration.landscape
            }
        }
        // Launched after both orientation fields are set, so OpenWebViewCoroutine runs on the main
        // dispatcher with this payload's values.
        CoroutineScope(Dispatchers.Main).launch {
            OpenWebViewCoroutine()
        }
    }

    /**
     * Uses an in-activity dialog when a live activity is stored; otherwise it starts
     * TRDialogActivity and passes the configurations as JSON extras.
     */
    fun showContent() {
        val activity = activityRef?.get()
        if (activity != null && !activity.isDestroyed) {
            val dialog = TRDialogNonActivity(DialogCallback)
            val portrait = portraitConfiguration
            val landscape = landscapeConfiguration
            dialog.portraitConfiguration = portrait
            dialog.landscapeConfiguration = landscape
            // Taken from the portrait frame's y value, or 0.0 when any link in that chain is null.
            dialog.frameScale = portrait?.webview?.frame?.y ?: 0.0f
            dialog.activityRef = WeakReference(activity)
            // onCreate is called directly with a null saved state, because this dialog is not
            // started by the system.
            dialog.onCreate(activity, null)
            webViewDialog = dialog
        } else {
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
            // below; an orientation with no configuration gets no extra.
            val intent = Intent(appContext, TRDialogActivity::class.java)
            dialogIntent = intent
            portraitConfiguration?.let {
                intent.putExtra(
                    "portraitConfiguration",
                    json.encodeToString(TRConfiguration.serializer(), it)
                )
            }
            val landscape = landscapeConfiguration
            if (landscape != null) {
                dialogIntent?.putExtra(
                    "landscapeConfiguration",
                    json.encodeToString(TRConfiguration.serializer(), landscape)
                )
            }
            dialogIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext?.startActivity(dialogIntent)
        }
    }

    /**
     * Keeps the parent activity when one is given, hands the callbacks to the controller and asks
     * the page for the placement's content; a survey id asks for that survey.
     */
    fun showContent(
        activity: Activity?,
        contentCallback: TRContentCallback?,
        errorCallback: TRErrorCallback,
        tag: String,
        customParameters: HashMap<String, Any>?,
        surveyId: String? = null
    ) {
        // A null activity keeps the previously stored reference, which is how showSurvey reuses
        // it.
        if (activity != null) {
            activityRef = WeakReference(activity)
        }
        // Without a controller the request is dropped, and neither callback is told.
        val currentController = controller ?: return
        currentController.contentCallback = contentCallback
        currentController.showContentErrorCallback = errorCallback
        // The parameters become JSON text; when they are absent, the template writes the word null
        // into the script.
        val parameters = customParameters?.let { JSONObject(it as Map<*, *>).toString() }
        val survey = surveyId?.let { ", '${escapeJs(it)}'" } ?: ""
        // Example: tag home, parameters {a=1} and survey s1 give showContentForPlacement('home',
        // {"a":1}, 's1'); with neither parameters nor a survey the script is
        // showContentForPlacement('home', null).
        currentController.evaluateJavascript("showContentForPlacement('${escapeJs(tag)}', $parameters$survey)")
    }

    fun showSurvey(
        tag: String,
        errorCallback: TRErrorCallback,
        contentCallback: TRContentCallback?,
        customParameters: HashMap<String, Any>?,
        surveyId: String
    ) {
        // Same path as showContent with no activity, so the last stored activity, if any, stays in
        // use.
        showContent(null, contentCallback, errorCallback, tag, customParameters, surveyId)
    }

    @JvmStatic
    fun reset() {
        // core
        controller?.tertiaryWebView?.destroy()
        // All three web views are destroyed before the controller reference is dropped, because
        // nothing here can reach them afterwards.
        controller?.secondaryWebView?.destroy()
        controller?.orcaWebView?.destroy()
        controller = null
        // With the controller null and the state at not_started_yet, canShowContent refuses
        // requests and the next initializeInternal builds a new controller.
        sdkStateHolder.state = InitState.not_started_yet
        initOptions = null
        currentPlacement = null
        configuration = null
        configurationJson = ""
        portraitConfiguration = null
        landscapeConfiguration = null
        tagStored = false
        // The caller's callbacks and appContext are left in place; appContext is still needed
        // below to unregister the observers.
        userIdentifier = ""
        activityRef = null
        // content
        appContext?.let {
            try {
                (it.applicationContext as Application).unregisterActivityLifecycleCallbacks(
                    lifecycleObserver
                )
                (it.applicationContext as Application).unregisterComponentCallbacks(
                    lifecycleObserver
                )
            } catch (e: Exception) {
                "Could not unregister lifecycleObserver: $e"
            }
        }
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        } catch (e: Exception) {
            "Could not remove ProcessLifecycleOwner: $e"
        }
        // content check
        contentShowing = false
        currentPlacement = null
        webViewType = WebViewTypeOpen.NONE
    }

    // PLACEMENTS

    /**
     * Stores the default placement tag through the controller, once.
     */
    fun storeTagOnce() {
        val currentController = controller

        // storeTag is sent only when the flag is clear and a controller exists.
        if (!tagStored && currentController != null) {
            currentController.evaluateJavascript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
        }
        tagStored = true
    }

    /**
     * Returns a list of surveys for a given placement.
     * @param placementTag The tag used to define the MinoLin placement.
     * @param errorListener Handles MinoLin errors.
     */
    @JvmStatic
    fun getSurveysForPlacement(placementTag: String, errorListener: TRErrorCallback): List<TRSurvey>? {
        // Returns null rather than an empty list when the check fails; the reason has already gone
        // to errorListener.
        if (!canShowContent(placementTag, errorListener, "getSurveysForPlacement")) {
            return null
        }
        // Quotes and backslashes are escaped so the tag stays a single JavaScript string literal.
        val escapedTag = escapeJs(placementTag)
        // The impression script is sent before the surveys are read; the tag is escaped only for
        // the script.
        controller?.evaluateJavascript("onGetSurveysImpression('$escapedTag')")
        // Reads the cached placements directly, so the result reflects what PlacementStore last
        // holds; a tag with no match also yields null.
        val placement = PlacementStore.placements.firstOrNull { it.tag == placementTag }
        return placement?.offer?.surveys?.toList()
    }
}
