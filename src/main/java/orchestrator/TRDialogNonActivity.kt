/*
 * Shows a WebView inside a plain Dialog on an Activity that is held weakly, and sizes and places
 * it from a portrait or landscape TRConfiguration chosen by comparing the system display's height
 * with its width. onCreate picks the configuration and calls createDialog, which gets the WebView
 * from initWebView, wires the key, cancel and touch handlers, and hands off to showDialog to apply
 * the frame to the window attributes. onConfigurationChanged shows the existing dialog again with
 * the other configuration, and onDestroy either releases the WebView or keeps it for a restore,
 * depending on restoreState. The WebView itself is shared global state in
 * MinoLinSdk.controller.tertiaryWebView, which initWebView, detachWebView and onDestroy all read
 * and reset. Failures are logged on an IO scope and end in finishSurvey.
 */
package orchestrator

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.TRError
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import minolin.bridge.FinishCallback
import minolin.bridge.MinoLinSdk
import app.scope.ScopeFactory
import orchestrator.state.BackButtonState
import orchestrator.state.BackButtonMode
import logging.LogLevel
import logging.ErrorLogCoroutine
import logging.LogConfig
import minolin.errors.ErrorMessages

/**
 * Drives one dialog session for one host activity at a time; onFinished runs only from onDestroy,
 * when the host activity ends without the restore flag.
 */
class TRDialogNonActivity(
    val onFinished: FinishCallback,
) {

    /**
     * Assigned in createDialog; finishSurvey and onDestroy check isInitialized before touching it.
     */
    lateinit var dialog: Dialog
    /**
     * Minus one means no height is saved; otherwise showDialog, when called from a configuration
     * change, uses this pixel height instead of the frame height and anchors the window
     * bottom-start.
     */
    var savedHeight: Int = -1
    /**
     * Set to BackButtonMode in createDialog; onBackKey compares against it to choose between
     * ending at once and asking through the abandon modal.
     */
    lateinit var backButtonState: BackButtonState
    /**
     * Both configurations are cleared by the cancel listener, so a later showDialog with onConfig
     * true finds null and reports the error.
     */
    var portraitConfiguration: TRConfiguration? = null
    var landscapeConfiguration: TRConfiguration? = null
    /**
     * Passed as both scale arguments to FramePositioner.positionFrame on every showDialog.
     */
    var frameScale: Float = 0f
    // set by a touch on the content, so the next resize animates
    var dismissEnabled: Boolean = false

    // replaced in onCreate
    var errorCallback: TRErrorCallback = TRErrorCallback { }
    var isActive: Boolean = true

    /**
     * Read from the "restore" key of the saved state in onCreate; it makes onDestroy dismiss
     * instead of cancel and keep the WebView, and initWebView consumes it once.
     */
    var restoreState: Boolean = false
    var sdkStateText: String = ""
    var activityRef: WeakReference<Activity>? = null
    /**
     * Null both before any onCreate and after the activity has been collected, so every use goes
     * through a null check.
     */
    val activity: Activity?
        get() {
            val ref = activityRef ?: return null
            return ref.get()
        }

    /**
     * With no saved state, a second activity calling in while the first still lives returns here
     * and leaves the dialog where it is; only a bundle with the "restore" key moves it.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        try {
            val currentActivity = this.activity
            if (currentActivity != null && currentActivity != activity) {
                // another activity already hosts the dialog; only take over when restoring
                if (savedInstanceState == null || savedInstanceState.containsKey("restore").not()) {
                    return
                }
            }
            activityRef = WeakReference(activity)
            if (savedInstanceState != null) {
                // A missing key reads as false, so a bundle without "restore" still clears any
                // earlier flag.
                restoreState = savedInstanceState.getBoolean("restore", false)
            }
            errorCallback = TRErrorCallback { }
            // Starts from a no-op callback so that an absent controller still leaves a callable
            // errorCallback.
            errorCallback = MinoLinSdk.controller?.errorCallback ?: errorCallback
            this.activity?.let {
                // System metrics describe the whole display, not the activity window; for example
                // 1080 by 2340 is portrait, and a square display also counts as portrait.
                val metrics = Resources.getSystem().displayMetrics
                createDialog(
                    errorCallback,
                    if (metrics.heightPixels >= metrics.widthPixels) portraitConfiguration else landscapeConfiguration
                )
            }
            MinoLinSdk.webViewType = WebViewTypeOpen.INTERSTITIAL
        } catch (e: Throwable) {
            val tag = "TRDialogNonActivity.onCreate"
            val message = "Exception occurred: "
            ScopeFactory.createIoScope(tag, "tag", message, "message").launch {
                ErrorLogCoroutine(tag, message, e, null, null)
            }
            finishSurvey()
        }
    }

    /**
     * Dismissing instead of cancelling leaves the cancel listener unfired, so both configurations
     * survive and the JavaScript close is not sent before the dialog is shown again.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        if (this::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
        activity?.let {
            val metrics = Resources.getSystem().displayMetrics
            if (metrics.heightPixels >= metrics.widthPixels) {
                // onConfig true makes a null configuration end the survey, and it reuses
                // savedHeight when one is set.
                showDialog(dialog, portraitConfiguration, errorCallback, true)
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                    if (this::dialog.isInitialized && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
                showDialog(dialog, landscapeConfiguration, errorCallback, true)
            }
        }
    }

    fun onDestroy(activity: Activity) {
        val currentActivity = this.activity
        // Only the activity that hosts the dialog tears it down; any other activity falls through
        // to the global reset below.
        if (currentActivity != null && currentActivity == activity) {
            if (this::dialog.isInitialized && dialog.isShowing) {
                // dismiss skips the cancel listener, so a restore keeps the configurations; cancel
                // runs it, which sends closeDialog() and clears them.
                if (restoreState) {
                    dialog.dismiss()
                } else {
                    dialog.cancel()
                }
            }
            // The WebView is taken out of the dying activity's hierarchy before it is destroyed,
            // or before it is kept for the recreated activity.
            detachWebView()
            if (restoreState.not()) {
                val webController = MinoLinSdk.controller
                val webView = webController?.tertiaryWebView
                if (webController != null && webView != null) {
                    try {
                        webView.destroy()
                    } catch (e: Exception) {
                        // the webView could not be destroyed; it is released below anyway
                    }
                }
                MinoLinSdk.controller?.tertiaryWebView = null
                // Runs only after the shared WebView reference is cleared, so the finish callback
                // never sees the old view.
                onFinished.invoke()
            } else {
                // Returning here skips the global reset below, so the pending restore keeps its
                // webViewType and dialog reference.
                return
            }
        }
        // These globals are reset even when another activity is being destroyed; a restore of
        // this dialog's own activity keeps them, so the recreated activity takes the dialog over.
        MinoLinSdk.webViewType = WebViewTypeOpen.NONE
        MinoLinSdk.webViewDialog = null
    }

    /**
     * The WebView is built and the handler is registered as the controller's pendingCallback
     * before the content view is added; showDialog then runs with onConfig false, so a null
     * configuration is reported by this method after the call rather than inside it.
     */
    fun createDialog(
        errorCallback: TRErrorCallback,
        configuration: TRConfiguration?,
    ) {
        activity?.let { it ->
            try {
                dialog = Dialog(it)
                val webView = initWebView()
                backButtonState = BackButtonMode
                val handler = WebViewStateHandler(this@TRDialogNonActivity, dialog)
                val webController = MinoLinSdk.controller
                if (webController != null) {
                    webController.pendingCallback = handler
                }
                setKeyListener(dialog, configuration)
                dialog.addContentView(webView, createWebLayoutParams(webView, configuration))
            } catch (e: Throwable) {
                val tag = "TRDialogNonActivity.createDialog"
                val message = "Exception occurred: "
                ScopeFactory.createIoScope(tag, "tag", message, "message").launch {
                    ErrorLogCoroutine(tag, message, e, null, null)
                }
                finishSurvey()
                // Returning stops showDialog from touching a dialog whose content was never set.
                return
            }
            showDialog(dialog, configuration, errorCallback, false)
            // Only the value 1 lets an outside touch cancel the dialog, which runs the cancel
            // listener below.
            if (configuration?.view?.allowsTouchPassthrough == 1) {
                dialog.setCanceledOnTouchOutside(true)
            } else {
                dialog.setCanceledOnTouchOutside(false)
            }
            dialog.setOnCancelListener { di ->
                MinoLinSdk.controller?.evaluateJavascript("closeDialog()")
                portraitConfiguration = null
                landscapeConfiguration = null
            }
            // Here showDialog has already returned without showing, so this is where a missing
            // configuration is reported and the survey ends.
            if (configuration == null) {
                MinoLinSdk.controller?.evaluateJavascript("closeDialog()")
                errorCallback.onMinoLinDidError(
                    TRError(
                        3000,
                        ErrorMessages.getMessage(9)
                    )
                )
                finishSurvey()
                return
            }
            dialog.window?.let {
                it.setWindowAnimations(R.style.DialogAnimation)
                // A view alpha that is absent gives 0, which means no dimming behind the dialog.
                val alpha = configuration.view?.alpha ?: 0f
                it.setDimAmount(alpha)
            }
        }
    }

    /**
     * Works from a copy of the current window attributes; a missing frame, width or height reports
     * error 3000 and returns before the window is changed or shown.
     */
    fun showDialog(
        dialog: Dialog,
        configuration: TRConfiguration?,
        errorCallback: TRErrorCallback,
        onConfig: Boolean
    ) {
        if (configuration == null) {
            if (onConfig) {
                MinoLinSdk.controller?.evaluateJavascript("closeDialog()")
                errorCallback.onMinoLinDidError(
                    TRError(
                        3000,
                        ErrorMessages.getMessage(9)
                    )
                )
                finishSurvey()
            }
            return
        }
        val frame = configuration.webview?.frame
        val dialogWindow = dialog.window
        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialogWindow?.attributes)
            windowAnimations = R.style.QuickQuestionsAnimation
            // Top-start gravity makes x and y offsets from the top-left corner; with a saved
            // height on a configuration change the window is anchored to the bottom instead.
            gravity = if (onConfig && savedHeight != -1) {
                Gravity.BOTTOM or Gravity.START
            } else {
                Gravity.TOP or Gravity.START
            }
            activity?.let {
                if (frame != null) {
                    FramePositioner.positionFrame(it, frame, frameScale, frameScale)
                }
            }
            if (frame != null) {
                val width = frame.width
                if (width != null) {
                    // apply is inline, so each return in this block leaves showDialog itself. For
                    // example, a width of 320dp at density 2.75 gives 880 pixels.
                    this.width = dpToPx(width)!!
                } else {
                    errorCallback.onMinoLinDidError(
                        TRError(
                            3000,
                            ErrorMessages.getMessage(9)
                        )
                    )
                    return
                }
                val height = frame.height
                if (height != null) {
                    this.height = if (onConfig && savedHeight != -1) {
                        savedHeight
                    } else {
                        dpToPx(height)!!
                    }
                } else {
                    errorCallback.onMinoLinDidError(
                        TRError(
                            3000,
                            ErrorMessages.getMessage(9)
                        )
                    )
                    return
                }
                // A missing x or y places the window at offset 0 on that axis.
                x = dpToPx(frame.x) ?: 0
                y = dpToPx(frame.y) ?: 0
            } else {
                errorCallback.onMinoLinDidError(
                    TRError(
                        3000,
                        ErrorMessages.getMessage(9)
                    )
                )
                return
            }
        }
        dialogWindow?.let {
            it.attributes = lp
            val background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Eight radii mean four corners, each with an x and a y radius of 20 pixels.
                cornerRadii = FloatArray(8) { 20f }
                setColor(Color.TRANSPARENT)
            }
            it.setBackgroundDrawable(background)
        }
        dialog.show()
    }

    fun setKeyListener(
        dialog: Dialog,
        configuration: TRConfiguration?,
    ) {
        // The configuration is captured now, so the abandon modal keeps using the one passed to
        // createDialog even after a rotation.
        dialog.setOnKeyListener { di, keyCode, event ->
            onBackKey(configuration, di, keyCode, event)
        }
    }

    fun onBackKey(
        configuration: TRConfiguration?,
        di: DialogInterface,
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // Only key-up acts, so one press triggers once; consuming it keeps the Dialog's default
        // back handling from cancelling. Key-down returns false and passes on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (backButtonState == BackButtonMode) {
                finishSurvey()
                MinoLinSdk.controller?.evaluateJavascript("closeDialog()")
            } else {
                showAbandonDialog(configuration)
            }
            return true
        }
        return false
    }

    /**
     * Every text comes from navigationBar.abandonNavItem and may be null. Confirm sends
     * abandonSurvey() to the page, and the negative button ends the survey directly.
     */
    fun showAbandonDialog(configuration: TRConfiguration?) {
        activity?.let {
            val builder = AlertDialog.Builder(it, android.R.style.Theme_Material_Light_Dialog)
            builder.setTitle(configuration?.navigationBar?.abandonNavItem?.title)
            builder.setMessage(configuration?.navigationBar?.abandonNavItem?.abandonModal?.message)
            builder.setPositiveButton(configuration?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { dialog, which ->
                MinoLinSdk.controller?.evaluateJavascript("abandonSurvey()")
            }
            builder.setNegativeButton(configuration?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { di, which ->
                finishSurvey()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
            val navigationBar = configuration?.navigationBar
            if (configuration != null && navigationBar != null) {
                try {
                    // The colour is applied after show() so that the window exists; parseColor
                    // throws on a string it cannot read, which is caught and logged only at DEBUG
                    // level.
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(navigationBar.backgroundColor)))
                } catch (e: Exception) {
                    val message = "showAbandonDialog() could not set background drawable: $e"
                    if (LogConfig.level == LogLevel.DEBUG) {
                        Log.e("[TR] TRLog_NDA", message, null)
                    }
                }
            }
        }
    }

    /**
     * The WebView is detached first because a view can have only one parent, and addContentView
     * would otherwise throw.
     */
    fun initWebView(): WebView {
        detachWebView()
        // restoreState is consumed once. The webView kept by onDestroy is reused, so the
        // controller must still hold it or the !! throws.
        if (restoreState) {
            restoreState = false
            return MinoLinSdk.controller?.tertiaryWebView!!
        }
        val webViewMessage = MinoLinSdk.controller?.pendingMessage
        val transport = webViewMessage?.obj
        // finishSurvey is called, but creation goes on, so a WebView is still returned to
        // createDialog.
        if (webViewMessage == null || transport == null) {
            val tag = "TRDialogNonActivity.initWebView"
            val message = "webViewMessage or its object is null"
            ScopeFactory.createIoScope(tag, "tag", message, "message").launch {
                ErrorLogCoroutine(tag, message, null, null, null)
            }
            finishSurvey()
        }
        val currentActivity = activity
        val webController = MinoLinSdk.controller
        if (currentActivity != null && webController != null) {
            val webView = WebView(currentActivity).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                setBackgroundColor(Color.TRANSPARENT)
            }
            if (webViewMessage != null && transport != null) {
                try {
                    // The cast throws if the message object is not a transport, and the catch
                    // below ends the survey. Setting the transport's webView and sending the
                    // message hands the new view to whoever is waiting on the pending message.
                    transport as WebView.WebViewTransport
                    transport.webView = webView
                    webViewMessage.sendToTarget()
                } catch (e: Throwable) {
                    val tag = "TRDialogNonActivity.initWebView"
                    val message = "webView transport failed"
                    ScopeFactory.createIoScope(tag, "tag", message, "message").launch {
                        ErrorLogCoroutine(tag, message, e, null, null)
                    }
                    finishSurvey()
                }
            }
            webView.webViewClient = SurveyWallWebViewClient(this@TRDialogNonActivity)
            // Stored globally so that onDestroy, detachWebView and a later restore can find the
            // same instance.
            webController.tertiaryWebView = webView
        }
        return MinoLinSdk.controller?.tertiaryWebView!!
    }

    fun createWebLayoutParams(
        webView: WebView,
        configuration: TRConfiguration?,
    ): ViewGroup.LayoutParams {
        // Horizontal scrolling stays enabled; vertical scrolling is on only when the configured
        // scrolling equals 1, and a missing value counts as 0.
        webView.apply {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            val scrollEnabled = configuration?.webview?.scrolling ?: 0
            isVerticalScrollBarEnabled = scrollEnabled == 1
            // MATCH_PARENT makes the page fill the window that showDialog sizes from the frame.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setOnTouchListener { v, event -> onWebViewTouch(v, event) }
        }
        return webView.layoutParams
    }

    /**
     * Only ACTION_DOWN posts a TouchEventTask to the controller; returning false lets the WebView
     * still receive the whole gesture.
     */
    fun onWebViewTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val webController = MinoLinSdk.controller
            if (webController != null) {
                webController.post(TouchEventTask(view, this, webController))
            }
        }
        return false
    }

    /**
     * cancel runs the cancel listener, so closeDialog() is sent and the configurations are cleared
     * before DismissCoroutine runs on the main thread.
     */
    fun finishSurvey() {
        if (this::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
        }
        CoroutineScope(Dispatchers.Main).launch {
            DismissCoroutine(this@TRDialogNonActivity).run()
        }
    }

    companion object {
        /**
         * Uses the system density, not the activity's, and truncates toward zero; for example
         * 10.3dp at 1.5 gives 15.45 and so 15. Null input gives null.
         */
        fun dpToPx(dp: Float?): Int? {
            val density = Resources.getSystem().displayMetrics.density
            return dp?.times(density)?.toInt()
        }

        /**
         * A view with no parent fails the cast inside the try, so this is a no-op when the WebView
         * is not attached.
         */
        fun detachWebView() {
            val webController = MinoLinSdk.controller
            val webView = webController?.tertiaryWebView
            if (webController != null && webView != null) {
                try {
                    (webView.parent as ViewGroup).removeView(webView)
                } catch (e: Exception) {
                    // the global webView has no parent
                }
            }
        }
    }
}
