/*
 * Bridges calls made by JavaScript in a WebView into the SDK. Each @JavascriptInterface method
 * takes one string, usually JSON decoded with a lenient Json instance, and either updates shared
 * state in MinoLinSdk, PlacementStore, FeatureToggles or LogConfig, or forwards the result to a
 * publisher or host callback. Android calls these methods on a WebView background thread, so every
 * callback is dispatched through a fresh CoroutineScope on Dispatchers.Main. An exception thrown
 * by a callback is caught there and handed to ErrorLogCoroutine on Dispatchers.IO, so it does not
 * reach the bridge. Callbacks live in mutable fields that resetCallbacks and the single-callback
 * reset methods replace, and most dispatches read the field only when the coroutine runs.
 */
package com.minolin.tapsdk.internal.callback

import android.util.Log
import android.webkit.JavascriptInterface

import minolin.bridge.MinoLinSdk

import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.SecurityHash
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurveyRefreshPayload

import orchestrator.state.BackButtonState
import orchestrator.state.BackButtonMode
import orchestrator.state.ErrorState
import orchestrator.state.EventType
import orchestrator.state.IdleState
import orchestrator.state.InitState
import logging.LogLevel
import orchestrator.state.ResizeState

import app.params.FeatureToggles
import app.params.PlacementStore
import app.params.PlacementTagFilter

import logging.ErrorLogCoroutine
import logging.LogConfig
import logging.TRLogger

import org.json.JSONObject

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Holds the callbacks supplied at construction. Nullable callbacks are invoked with safe calls, so
 * a null one silently skips its event. presentationCallback and onInitializedCallback are non-null
 * and are always invoked.
 */
internal class TRJSInterface(
    internal var rewardCallback: TRRewardCallback? = null,
    private var presentationCallback: (configuration: String) -> Unit,
    private var contentCallback: TRContentCallback?,
    private var webViewCallback: ((state: BackButtonState) -> Unit)?,
    private var onInitializedCallback: (payload: TRInitPayload) -> Unit,
    private var onErrorCallback: TRErrorCallback?,
    internal var qqDataCallback: TRQQDataCallback?
) {

    /**
     * Keys unknown to the target class are skipped, so a payload with extra fields still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Publisher callback notified with the placement tag
     * after the surveys of that placement have been refreshed
     */
    internal var surveysRefreshedListener: TRSurveysRefreshedListener? = null

    /**
     * Records the failure as an SDK event named after this class. Nothing is recorded while
     * MinoLinSdk.controller is null.
     */
    private fun captureSdkErrorEvent(message: String) {
        val event = SdkEventDetail(
            message,
            TRJSInterface::class.simpleName.toString()
        )

        MinoLinSdk.controller?.captureSdkEvent(event, EventType.LOG, false)
    }

    /**
     * Reset the reward callback for the TRJSInterface
     * @param rewardCallback The reward callback to set
     */
    internal fun resetRewardCallback(rewardCallback: TRRewardCallback? = null) {
        this.rewardCallback = rewardCallback
    }

    /**
     * Reset the QQ data callback for the TRJSInterface
     * @param qqDataCallback The QQDataCallback to set
     */
    internal fun resetQQDataCallback(qqDataCallback: TRQQDataCallback? = null) {
        this.qqDataCallback = qqDataCallback
    }

    /**
     * Reset all the callbacks for the TRJSInterface
     * @param rewardCallback The reward callback to set
     * @param presentationCallback The presentation callback to set
     * @param contentCallback The content callback to set
     * @param webViewCallback The web view callback to set
     * @param onInitializedCallback The on initialized callback to set
     * @param onErrorCallback The on error callback to set
     * @param qqDataCallback The QQ data callback to set
     */
    internal fun resetCallbacks(
        rewardCallback: TRRewardCallback? = null,
        presentationCallback: (configuration: String) -> Unit,
        contentCallback: TRContentCallback?,
        webViewCallback: ((state: BackButtonState) -> Unit)?,
        onInitializedCallback: (payload: TRInitPayload) -> Unit,
        onErrorCallback: TRErrorCallback?,
        qqDataCallback: TRQQDataCallback?
    ) {
        this.rewardCallback = rewardCallback
        this.presentationCallback = presentationCallback
        this.contentCallback = contentCallback
        this.webViewCallback = webViewCallback
        this.onInitializedCallback = onInitializedCallback
        this.onErrorCallback = onErrorCallback
        this.qqDataCallback = qqDataCallback
    }

    /**
     * Decodes the init payload and hands it to onInitializedCallback on the main thread. The
     * payload's log level is applied afterwards, but still on the bridge thread, so
     * LogConfig.level can change before the publisher callback has run.
     */
    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        MinoLinSdk.storeTagOnce()

        val payload = json.decodeFromString<TRInitPayload>(sdkInitPayload)

        if (payload != null) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    onInitializedCallback.invoke(payload)
                } catch (t: Throwable) {
                    CoroutineScope(Dispatchers.IO).launch {
                        ErrorLogCoroutine(message = "Publisher implementation failed: ", throwable = t, tag = "TRJSInterface.onAppInitialized", type = null, name = null)
                    }
                }
            }

            // Update the log level enum from the payload
            payload.logLevel?.let { logLevel ->
                val newLogLevel = logLevel.toInt()
                // The level is converted to Int, and its absolute value indexes the LogLevel
                // entries in declaration order. For example, 2 and -2 both select the third entry.
                LogConfig.level = LogLevel.values()[abs(newLogLevel)]
            }
        }
    }

    /**
     * The message argument is unused. This only pushes the stored user attributes back into the
     * page. It does nothing when initOptions or its userAttributes are null, or when there is no
     * controller.
     */
    @JavascriptInterface
    fun onReadyToInitialize(message: String) {
        MinoLinSdk.storeTagOnce()

        // sendUserAttributes
        if (MinoLinSdk.initOptions?.userAttributes != null) {
            val jsonUserAttributes = MinoLinSdk.initOptions?.userAttributes?.let { JSONObject(it) }
            // The JSON is placed inside a single-quoted JS string, so backslashes and quotes are
            // escaped first. For example, {"n":"O'Neil"} is sent as {"n":"O\'Neil"}.
            val sanitizedString = MinoLinSdk.escapeJs(jsonUserAttributes.toString())

            // A null clearPreviousAttributes is sent as false, so the evaluated script has the
            // form sendUserAttributes('<escaped json>', false).
            MinoLinSdk.controller?.evaluateJavascript("sendUserAttributes('$sanitizedString', ${MinoLinSdk.initOptions?.clearPreviousAttributes ?: false})")
        }
    }

    /**
     * Decode failures are caught and logged together with the raw message, so a malformed payload
     * leaves securityUrlPaths as it was.
     */
    @JavascriptInterface
    fun onSetSecurityUrlPaths(message: String) {
        try {
            val payload = json.decodeFromString<SecurityUrlPathsPayload?>(message)
            // A null or empty path list leaves the previous securityUrlPaths in place. Only a
            // non-empty list replaces them.
            if (!payload?.urlPaths.isNullOrEmpty()) {
                MinoLinSdk.securityUrlPaths = payload?.urlPaths
            }
        } catch (t: Throwable) {
            CoroutineScope(Dispatchers.IO).launch {
                ErrorLogCoroutine(message = "failed. message: $message", throwable = t, tag = "TRJSInterface.onSetSecurityUrlPaths", type = null, name = null)
            }
        }
    }

    @JavascriptInterface
    fun onStoreSecurityHash(message: String) {
        // Decoding into a nullable type lets a literal JSON null come back as null, which the
        // check below then drops.
        val securityHash = json.decodeFromString<SecurityHash?>(message)
        val tag = securityHash?.placementTag

        // A hash without a placement tag is dropped. A
        // later hash for the same tag overwrites the earlier one.
        if (securityHash != null && tag != null) {
            MinoLinSdk.securityHashes.put(tag, securityHash)
        }
    }

    /**
     * Upserts one placement into the shared PlacementStore list, which is changed in place. A
     * decode failure leaves the list untouched and is reported through captureSdkErrorEvent with
     * the raw string.
     */
    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        MinoLinSdk.storeTagOnce()

        val qualifiedPlacements = PlacementStore.placements
        try {
            val placement = PlacementStore.json.decodeFromString<TRPlacement>(placementString)

            // Removal has to come first. Entries matching PlacementTagFilter(placement) are
            // dropped, and then the new placement is added, so a repeated ready event leaves a
            // single entry. Adding first would let the filter remove the new entry as well,
            // wherever it matches the new placement.
            qualifiedPlacements.removeAll(PlacementTagFilter(placement))
            qualifiedPlacements.add(placement)
        } catch (t: Throwable) {
            captureSdkErrorEvent("onPlacementReady failed. placement = $placementString  error = ${t.message}")
        }
    }

    /**
     *
     * JSInterface: Placement removed from PlacementStore if unavailable;
     * a placement carrying an error replaces the stored one instead.
     * */

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        MinoLinSdk.storeTagOnce()

        val qualifiedPlacements = PlacementStore.placements
        try {
            val placement = PlacementStore.json.decodeFromString<TRPlacement>(placementString)

          when (placement.error == null) {
              true -> {
                  qualifiedPlacements.removeAll(PlacementTagFilter(placement))
              }
              else -> {
                  // As in onPlacementReady, removing before adding makes the errored placement
                  // replace any matching entry rather than sit beside it.
                  qualifiedPlacements.removeAll(PlacementTagFilter(placement))
                  qualifiedPlacements.add(placement)
              }
          }
        } catch (t: Throwable) {
            captureSdkErrorEvent("onPlacementUnavailable failed. placement = $placementString  error = ${t.message}")
        }
    }

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        // Rewards arrive as an object holding a "rewards" array. The outer object is parsed with
        // the default Json, and each element is then decoded with the lenient instance.
        MinoLinSdk.storeTagOnce()

        // Parse out a list of rewards from the JSON ("rewards" array)
        val rewardsArray = Json.parseToJsonElement(rewardsJson).jsonObject["rewards"] as JsonArray
        // Each element is turned back into text and decoded on its own, so unknown keys inside a
        // reward are ignored. For example, {"rewards":[{...},{...}]} yields a list of two TRReward
        // values. An empty array yields an empty list, which is still delivered.
        val rewards = rewardsArray.map { rewardJson ->
            json.decodeFromString<TRReward>(rewardJson.toString())
        }

        // The list is built on the bridge thread but delivered on the main thread. rewardCallback
        // is read only when the coroutine runs, so a resetRewardCallback in between redirects the
        // delivery or, if the new callback is null, drops it.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                rewardCallback?.onMinoLinDidReceiveRewards(rewards)
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "Publisher implementation failed: ",
                        throwable = t,
                        tag = "TRJSInterface.onMinoLinDidReceiveRewards",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    /**
     * Only a message whose "type" is "quick_questions" and that carries a "payload" key reaches
     * the callback. optString's default turns a missing type into "", so such messages, like every
     * other type, are ignored.
     */
    @JavascriptInterface
    fun onMinoLinDataReceived(dataJson: String) {
        val jObj = JSONObject(dataJson)
        val type = jObj.optString("type", "")

        // Check if there is a payload, and type == "quick_questions"
        if (type == "quick_questions" && jObj.has("payload")) {
            // create a quick questions object from the json
            val quickQuestion = json.decodeFromString<QuickQuestion>(dataJson)
            // Send the quick questions payload to the callback
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // The whole message was decoded as a QuickQuestion, and only its payload part
                    // is passed on. qqDataCallback is read when the coroutine runs, so
                    // resetQQDataCallback can still change or drop the receiver.
                    qqDataCallback?.onQuickQuestionDataReceived(quickQuestion.payload)
                } catch (t: Throwable) {
                    CoroutineScope(Dispatchers.IO).launch {
                        ErrorLogCoroutine(
                            message = "Publisher implementation failed: ",
                            throwable = t,
                            tag = "TRJSInterface.onMinoLinDataReceived",
                            type = null,
                            name = null
                        )
                    }
                }
            }
        }
    }

    /**
     * The configuration string is passed through without parsing, so any decoding is left to
     * presentationCallback.
     */
    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                presentationCallback.invoke(configurationJson)
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.presentContentWithConfiguration",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    /**
     * A placement without a tag is reported to the content callback as an empty string.
     */
    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        val placement = json.decodeFromString<TRPlacement>(placementJson)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                contentCallback?.onMinoLinContentShown(placement.tag ?: "")
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.onMinoLinContentShownForPlacement",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    /**
     * As with the shown event, a placement without a tag is reported to onMinoLinContentDismissed
     * as an empty string.
     */
    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        val placement = json.decodeFromString<TRPlacement>(placementJson)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                contentCallback?.onMinoLinContentDismissed(placement.tag ?: "")
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.onMinoLinContentDismissedForPlacement",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    /**
     * If the controller is in the middle of a restart, this error ends it. On the bridge thread,
     * restarting is cleared and the state is set to initialization_failed, and a revive-failure
     * record is then logged. After that, the error goes to onErrorCallback in every case.
     */
    @JavascriptInterface
    fun onMinoLinDidError(error: String) {

        val trError = json.decodeFromString<TRError>(error)

        // Comparing with true makes a null controller count the same as one that is not
        // restarting.
        if (MinoLinSdk.controller?.restarting == true){
            TRLogger.log("restartTimer")
            MinoLinSdk.controller?.run {
                restarting = false
                sdkStateHolder.state = InitState.initialization_failed
            }
            CoroutineScope(Dispatchers.IO).launch {
                ErrorLogCoroutine(
                    message = trError.toString(),
                    throwable = null,
                    tag = "TRJSInterface.onMinoLinDidError",
                    type = "orca_revive",
                    name = "revive_failure"
                )
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                onErrorCallback?.onMinoLinDidError(trError)
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.onMinoLinDidError",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    // Tells the web view host to show the abandon button
    @JavascriptInterface
    fun showAbandonButton(message: String) {
        // The message is unused, and the host receives IdleState.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                webViewCallback?.invoke(IdleState)
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.showAbandonButton",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    // Tells the web view host to show the close button
    @JavascriptInterface
    fun showCloseButton(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The message is unused, and the host receives BackButtonMode.
                webViewCallback?.invoke(BackButtonMode)
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.showCloseButton",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    /**
     * The message is a JSON array of toggles, applied one by one in array order. If decoding
     * fails, no toggle is applied, because the whole list is decoded before the first update. The
     * failure is reported through captureSdkErrorEvent.
     */
    @JavascriptInterface
    fun onSetSdkToggles(message: String)  {
        MinoLinSdk.storeTagOnce()

        try {
            FeatureToggles.json.decodeFromString<List<TRSdkFeatureToggle>>(message).forEach { newToggle ->
                FeatureToggles.update(newToggle)
            }
        } catch (t: Throwable) {
            captureSdkErrorEvent("onSetSdkToggles failed. message = $message  error = ${t.message}")
        }
    }

    // Tells the web view host to close the web view
    @JavascriptInterface
    fun closeWebView(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The message is unused, and the host receives ErrorState.
                webViewCallback?.invoke(ErrorState)
            } catch (t: Throwable) {
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorLogCoroutine(
                        message = "callback failed: ",
                        throwable = t,
                        tag = "TRJSInterface.closeWebView",
                        type = null,
                        name = null
                    )
                }
            }
        }
    }

    /**
     * Only the decoded height is forwarded, as a ResizeState. A payload that fails with
     * SerializationException is dropped, and it is logged only when the log level is DEBUG.
     */
    @JavascriptInterface
    fun updateWebViewDimensions(dimensions: String) {
        val dimObj = try {
            json.decodeFromString<DialogDimensions>(dimensions)
        } catch (e: SerializationException) {
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] JavaScriptInterface", "Failed to parse dimensions: $e", null)
            }
            null
        }

        if (dimObj != null) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    webViewCallback?.invoke(
                        ResizeState(dimObj.height)
                    )
                } catch (t: Throwable) {
                    CoroutineScope(Dispatchers.IO).launch {
                        ErrorLogCoroutine(
                            message = "callback failed: ",
                            throwable = t,
                            tag = "TRJSInterface.updateWebViewDimensions",
                            type = null,
                            name = null
                        )
                    }
                }
            }
        }
    }


    @JavascriptInterface
    fun onSurveysRefreshedForPlacement(message: String) {
        // A literal JSON null decodes to null and is ignored, as is a payload without a placement
        // tag or a call made while no listener is set.
        val payload = json.decodeFromString<TRSurveyRefreshPayload?>(message)
        val placementTag = payload?.placementTag
        // The listener is copied into a local before the check. The coroutine then uses the
        // listener present at call time, even if surveysRefreshedListener is replaced or cleared
        // before it runs.
        val curSurveysRefreshedListener = surveysRefreshedListener

        if (payload != null && placementTag != null && curSurveysRefreshedListener != null) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    curSurveysRefreshedListener.onSurveysRefreshedForPlacement(placementTag)
                } catch (t: Throwable) {
                    CoroutineScope(Dispatchers.IO).launch {
                        ErrorLogCoroutine(
                            message = "callback failed ($placementTag): ",
                            throwable = t,
                            tag = "TRJSInterface.onSurveysRefreshedForPlacement",
                            type = null,
                            name = null
                        )
                    }
                }
            }
        }
    }

}
