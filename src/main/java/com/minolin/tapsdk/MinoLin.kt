/*
 * Public entry point of the SDK: each call is forwarded to the MinoLinSdk singleton, to
 * ParameterStorage, or to CommandBus as a named command carrying an action object. State lives
 * outside this object and is shared across calls: MinoLinSdk.userIdentifier, sdkStateHolder.state
 * and controller. Show calls first pass canShowContent, then run showContent or showSurvey in a
 * coroutine on a new IO scope, so they return before that work finishes. setUserIdentifier must
 * run before sendUserAttributes, because sending is refused while the stored identifier is empty.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import minolin.bridge.ResetQqDataCallbackAction
import minolin.bridge.RewardListenerAction
import minolin.bridge.SendUserAttributesAction
import minolin.bridge.SetUserIdentifierAction
import minolin.bridge.MinoLinSdk

import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.callback.TRJSInterface
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRSurvey

import app.params.ParameterStorage

import orchestrator.state.InitState
import logging.LogLevel

import core.CommandBus
import logging.LogConfig

import minolin.errors.ErrorMessages

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public object MinoLin {
    /**
     * The default null is not filtered out here; it reaches the "setRewardListener" command
     * wrapped in RewardListenerAction like any other callback.
     */
    public fun setRewardCallback(rewardCallback: TRRewardCallback? = null) {
        CommandBus.send("setRewardListener", RewardListenerAction(rewardCallback))
    }

    public fun setQuickQuestionCallback(quickQuestionCallback: TRQQDataCallback? = null) {
        CommandBus.send("setQuickQuestionListener", ResetQqDataCallbackAction(quickQuestionCallback))
    }

    /**
     * All three initialize overloads pass the same arguments, in the same order, to
     * MinoLinSdk.initialize. They differ only in where the Context comes from: the SDK's stored
     * context, a given Context or an Activity.
     */
    public fun initialize(
        apiToken: String,
        userIdentifier: String,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        // Relies on a context the SDK already holds; does nothing when there is none.
        val appContext: Context? = MinoLinSdk.appContext

        if (appContext != null) {
            MinoLinSdk.initialize(apiToken, userIdentifier, appContext, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
        }
    }

    public fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        MinoLinSdk.initialize(apiToken, userIdentifier, context, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
    }

    public fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ) {
        MinoLinSdk.initialize(apiToken, userIdentifier, activity, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
    }

    /**
     * The in-memory identifier is set first, so a sendUserAttributes call made right after sees
     * it. The value is then persisted and broadcast as the "setUserIdentifier" command.
     */
    public fun setUserIdentifier(userIdentifier: String) {
        MinoLinSdk.userIdentifier = userIdentifier
        ParameterStorage.setUserIdentifier(userIdentifier)
        CommandBus.send("setUserIdentifier", SetUserIdentifierAction(userIdentifier))
    }

    /**
     * The third argument is null here, while the show methods pass "showContentForPlacement" as
     * the caller name.
     */
    fun canShowContentForPlacement(
        tag: String,
        errorCallback: TRErrorCallback
    ): Boolean {
        return MinoLinSdk.canShowContent(tag, errorCallback, null)
    }

    /**
     * Sends the given user attributes, with backslashes and single quotes escaped.
     *
     * Reports an error through [errorCallback] when no user identifier has been set.
     */
    public fun sendUserAttributes(
        userAttributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean? = false,
        errorCallback: TRErrorCallback
    ) {
        var e: Throwable? = null
        // Backslashes and single quotes are escaped after JSON encoding, e.g. {"n":"O'Brien"}
        // becomes {"n":"O\'Brien"}. This runs even when nothing is sent.
        var jsonData: String = MinoLinSdk.escapeJs(JSONObject(userAttributes).toString())
        // Only the empty string is refused here, so setUserIdentifier("") also leads to the error
        // branch.
        if (MinoLinSdk.userIdentifier.isEmpty()) {
            var message = ErrorMessages.getMessage(2)
            // The log is written only when the configured level is exactly DEBUG, compared by
            // identity. The error callback below fires at every level.
            if (LogConfig.level === LogLevel.DEBUG) {
                Log.e("[TR] TRLog", message, e)
            }
            // The callback receives code 1001 with the same message that was logged.
            errorCallback.onMinoLinDidError(TRError(1001, ErrorMessages.getMessage(2)))
        } else {
            // clearPreviousAttributes is forwarded unchanged and may be null, since its type
            // allows it.
            CommandBus.send("sendUserAttributes", SendUserAttributesAction(errorCallback, jsonData, clearPreviousAttributes))
        }
    }

    public fun showContentForPlacement(
        tag: String,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        // This overload cannot take a parent activity, so showContent always receives null for it.
        val optionalParentActivity: Activity? = null
        // The caller name and errorListener are handed to the check. When it returns false, no
        // coroutine is started.
        if (MinoLinSdk.canShowContent(tag, errorListener, "showContentForPlacement")) {
            // Each call creates a fresh scope that is not kept anywhere. The launched showContent
            // runs on an IO dispatcher thread after this method has returned.
            val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                MinoLinSdk.showContent(optionalParentActivity, contentListener, errorListener, tag, customParameters)
            }
        }
    }

    /**
     * Same flow as the overload above, except the caller's optional parent activity is passed
     * through to showContent.
     */
    public fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
        optionalParentActivity: Activity? = null
    ) {
        if (MinoLinSdk.canShowContent(tag, errorCallback, "showContentForPlacement")) {
            val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                MinoLinSdk.showContent(optionalParentActivity, contentCallback, errorCallback, tag, customParameters)
            }
        }
    }

    @Deprecated(
        message = "No longer need application parameter",
        replaceWith = ReplaceWith(
            "showContentForPlacement(tag, contentCallback, customParameters, errorCallback)"
        ),
        level = DeprecationLevel.WARNING
    )
    /**
     * The application argument is never read; the body matches the overload without it.
     */
    @Suppress("UNUSED_PARAMETER")
    public fun showContentForPlacement(
        tag: String,
        application: Application,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        val optionalParentActivity: Activity? = null

        if (MinoLinSdk.canShowContent(tag, errorListener, "showContentForPlacement")) {
            val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                MinoLinSdk.showContent(optionalParentActivity, contentListener, errorListener, tag, customParameters)
            }
        }
    }

    /**
     * Teardown is left entirely to MinoLinSdk.reset.
     */
    public fun quitAndCleanup() {
        MinoLinSdk.reset()
    }

    /**
     * Returns true only in the initialized state, so it is false while the state is initializing.
     * State values are compared by identity.
     */
    public fun isReady(): Boolean {
        return (MinoLinSdk.sdkStateHolder.state === InitState.initialized)
    }

    internal fun isInitializing(): Boolean {
        return (MinoLinSdk.sdkStateHolder.state === InitState.initializing)
    }

    public fun setSurveysRefreshedListener(surveysRefreshedListener: TRSurveysRefreshedListener?) {
        // The listener can only be stored on the controller's JS interface, which is reached
        // through two nullable links.
        val jsInterface: TRJSInterface? = MinoLinSdk.controller?.jsInterface

        // When either the controller or its jsInterface is null, the listener is dropped without
        // any error. The call has to be repeated once they exist.
        if (jsInterface == null) {
            return
        }
        jsInterface.surveysRefreshedListener = surveysRefreshedListener
    }

    public fun hasSurveysForPlacement(placementTag: String, errorListener: TRErrorCallback): Boolean {
        val surveys: List<TRSurvey>? = MinoLinSdk.getSurveysForPlacement(placementTag, errorListener)
        // A null result and an empty list both count as having no surveys.
        if (surveys == null || surveys.isEmpty()) {
            return false
        }
        return true
    }

    public fun getSurveysForPlacement(placementTag: String, errorListener: TRErrorCallback): List<TRSurvey>? {
        return MinoLinSdk.getSurveysForPlacement(placementTag, errorListener)
    }

    public fun showSurveyForPlacement(placementTag: String,
                                      surveyId: String,
                                      customParameters: HashMap<String, Any>? = null,
                                      contentListener: TRContentCallback? = null,
                                      errorListener: TRErrorCallback) {
        // Unlike showContentForPlacement, no canShowContent check comes first: showSurvey is
        // always launched, on a fresh IO scope.
        val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            MinoLinSdk.showSurvey(placementTag, errorListener, contentListener, customParameters, surveyId)
        }
    }
}
