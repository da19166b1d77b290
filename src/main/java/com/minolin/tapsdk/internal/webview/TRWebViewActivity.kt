/*
 * Shows a survey wall in a secondary WebView inside a full-screen activity, with a toolbar above
 * it, driven by a JSON configuration passed in the intent extra "configuration". onCreate decodes
 * that configuration and obtains the WebView. After a recreation it reuses the controller's
 * secondaryWebView; otherwise it builds a new one and hands it to the controller's pending
 * WebViewTransport message. It then builds the toolbar, applies the frame and corner settings, and
 * stacks the toolbar and WebView in a vertical LinearLayout. The SDK's controller is shared state:
 * the activity stores the WebView, a PendingCallback and the pending message there, and clears
 * them in onDestroy. The restoring flag, set in onSaveInstanceState and read by obtainWebView and
 * onDestroy, decides whether the WebView survives a recreation or is destroyed.
 */
package com.minolin.tapsdk.internal.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toolbar
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import minolin.bridge.MinoLinSdk
import minolin.errors.ErrorMessages

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.callback.TRSurveyInterface
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.TRError

import orchestrator.state.BackButtonMode
import orchestrator.state.BackButtonState
import orchestrator.state.EventType
import logging.LogLevel

import app.params.FeatureToggles
import app.params.ParameterStorage

import app.scope.ScopeFactory.createIoScope

import util.DeviceUtils
import logging.ErrorLogCoroutine
import logging.LogConfig
import logging.TRLogger

import orchestrator.EvaluationCallback
import orchestrator.OrcaWebViewClient
import orchestrator.PendingCallback
import orchestrator.SurveyInterfaceCallback
import orchestrator.UrlChecker

import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Needs the "configuration" extra. Without it, config stays uninitialized and the first read of it
 * inside onCreate's try block throws; that is caught, reported as error 3000, and the activity
 * finishes.
 */
@Suppress("TooManyFunctions")
class TRWebViewActivity : Activity() {
    private lateinit var config: TRConfiguration
    /**
     * Stays null until onCreate gets past the toolbar setup, and is then BackButtonMode. onDestroy
     * sends closeSurveyWall() only when it equals BackButtonMode, so an activity whose setup
     * failed earlier does not send it.
     */
    private var state: BackButtonState? = null
    /**
     * ignoreUnknownKeys lets the configuration JSON carry fields that TRConfiguration does not
     * declare without failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * True between onSaveInstanceState and the next obtainWebView, or the next onResume when the
     * activity is not recreated. While it is set, onDestroy keeps the shared secondaryWebView alive
     * so the recreated activity can reuse it.
     */
    private var restoring = false

    /**
     * A no-op until onCreate swaps in the controller's showContentErrorCallback, if there is one.
     * It is invoked only from onCreate's catch block.
     */
    private var errorCallback = TRErrorCallback { }

    // Held as Any so the class does not reference OnBackInvokedCallback below API 33
    private var backInvokedCallback: Any? = null

    /**
     * Used both to register with TRLogger and as part of the debug log tag in onResume.
     */
    private val logTag = "TRLog_WVA"

    /**
     * Does nothing when the configuration has no navigationBar, which leaves an empty Toolbar with
     * no close, reload or rotate buttons. Color.parseColor throws on a malformed colour string;
     * that propagates to onCreate's try block.
     */
    private fun setupToolbar(
        toolbar: Toolbar,
        webView: WebView,
    ) {
        val navigationBarConfig = config.navigationBar
        if (navigationBarConfig != null) {
            //region Toolbar base layout
            toolbar.title = navigationBarConfig.title
            toolbar.background = ColorDrawable(
                Color.parseColor(navigationBarConfig.backgroundColor),
            )
            toolbar.navigationIcon = ContextCompat.getDrawable(
                this,
                R.drawable.baseline_arrow_back_black_18,
            )
            //endregion
            //region Toolbar close button
            toolbar.setNavigationOnClickListener { _: View? ->
                onCloseClicked(webView)
            }
            //endregion
            //region Reload button
            val ctx = toolbar.context
            val iconDrawable: Drawable? = ContextCompat.getDrawable(ctx, R.drawable.ic_reload_black_24dp)
            val reloadButton = ImageButton(toolbar.context).apply {
                setImageDrawable(iconDrawable)
                setBackgroundColor(Color.TRANSPARENT)
            }

            // Both buttons use Gravity.END, with margins converted from dp to pixels and truncated
            // by toInt(). At density 2.0, the reload button's 16dp becomes 32px and the rotate
            // button's 28dp becomes 56px.
            val params = Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.END,
            )
            params.marginEnd = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                reloadButton.context.resources.displayMetrics,
            ).toInt()

            reloadButton.layoutParams = params

            reloadButton.setOnClickListener {
                onReloadClicked(webView)
            }
            //endregion

            //region Orientation button
            val rotateIcon = ContextCompat.getDrawable(
                toolbar.context,
                R.drawable.mobile_devices_rotate,
            )

            rotateIcon?.setTint(Color.BLACK)
            val rotateButton = ImageButton(toolbar.context).apply {
                setImageDrawable(rotateIcon)
                setBackgroundColor(Color.TRANSPARENT)
            }
            val rotateButtonLayoutParams = Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.END,
            )
            rotateButtonLayoutParams.marginEnd = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                28f,
                rotateButton.context.resources.displayMetrics,
            ).toInt()
            rotateButton.layoutParams = rotateButtonLayoutParams

            rotateButton.setOnClickListener {
                onRotateClicked()
            }
            // The id lets onConfigurationChanged find the rotate button again through
            // findViewById.
            rotateButton.id = R.id.tr_rotate_button_id
            //endregion

            toolbar.addView(reloadButton)
            toolbar.addView(rotateButton)
            // If the boolean resource lookup throws, the device counts as not large-screen and the
            // rotate button stays visible.
            val isLargeScreenDevice = try {
                resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (_: Throwable) {
                false
            }
            if (isLargeScreenDevice) {
                rotateButton.visibility = View.GONE
            }
        }
    }

    /**
     * Detaches the current shared view first, because a View that still has a parent cannot be
     * added to the new container. When restoring, it returns the kept view as is, without rewiring
     * its client or JavaScript interface. If the controller is null, no view is created and the
     * final `!!` throws, which onCreate's catch turns into error 3000.
     */
    private fun obtainWebView(): WebView {
        detachWebView()

        if (restoring) {
            restoring = false
            return MinoLinSdk.controller?.secondaryWebView!!
        }

        MinoLinSdk.controller?.let {
            val webView = WebView(this)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // The page reaches TRSurveyInterface under the JavaScript name "Android".
            webView.addJavascriptInterface(
                TRSurveyInterface(SurveyInterfaceCallback(this, webView)),
                "Android",
            )
            // Setting the new view on the message's WebViewTransport and sending the message is
            // how WebView takes a view for a new window. When the message has no target, an error
            // event is captured instead, and the view is still installed as secondaryWebView.
            val msg = MinoLinSdk.controller?.pendingMessage
            val transport = msg?.obj as WebView.WebViewTransport?
            transport?.webView = webView
            if (msg?.target != null) {
                msg.sendToTarget()
            } else {
                val eventDetail = SdkEventDetail("WebViewTransport - Target Was Null", className = "TRWebViewActivity")
                MinoLinSdk.controller?.captureSdkEvent(eventDetail, EventType.ERROR, true)
            }
            webView.webViewClient = OrcaWebViewClient(this)
            it.secondaryWebView = webView
        }
        return MinoLinSdk.controller?.secondaryWebView!!
    }

    /**
     * Frame values are scaled by the system display density. With width 320 at density 3.0, the
     * width becomes 960px. A missing width or height falls back to MATCH_PARENT, and missing x or
     * y gives a margin of 0. The vertical scrollbar ends up enabled only when scrolling == 1; the
     * horizontal one is always enabled.
     */
    private fun configureWebView(webView: WebView) {
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        webView.isVerticalScrollBarEnabled = config.webview?.scrolling == 1
        val factor = Resources.getSystem().displayMetrics.density
        val width = config.webview?.frame?.width?.times(factor)?.toInt()
            ?: ViewGroup.LayoutParams.MATCH_PARENT

        val height = config.webview?.frame?.height?.times(factor)?.toInt()
            ?: ViewGroup.LayoutParams.MATCH_PARENT
        webView.layoutParams = RelativeLayout.LayoutParams(width, height).apply {
            leftMargin = config.webview?.frame?.x?.times(factor)?.toInt() ?: 0
            topMargin = config.webview?.frame?.y?.times(factor)?.toInt() ?: 0
        }

        config.webview?.layer?.let { layer ->
            val drawable = GradientDrawable()
            // The corner radius is used as raw pixels, without the density factor applied to the
            // frame.
            layer.cornerRadius?.let { drawable.cornerRadius = it.toFloat() }
            webView.background = drawable
        }
    }

    /**
     * Since onCreate always sets BackButtonMode, the close icon asks the page to close the wall;
     * the abandon dialog is shown only if state holds any other value.
     */
    private fun onCloseClicked(webView: WebView) {
        val controller = MinoLinSdk.controller

        if (state == BackButtonMode) {
            controller?.evaluateJavascript("closeSurveyWall()")
        } else {
            showAbandonDialog(webView)
        }
    }

    /**
     * Reloads only when UrlChecker.check returns null for the current URL; any non-null result
     * leaves the page untouched.
     */
    private fun onReloadClicked(webView: WebView) {
        if (UrlChecker.check(webView, webView.url) != null) return
        webView.reload()
    }

    /**
     * On tablets the return inside the if-expression leaves the method without changing anything.
     * Otherwise it toggles: portrait requests landscape, and any other orientation requests
     * portrait.
     */
    private fun onRotateClicked() {
        var newOrientation = if (DeviceUtils.isTablet(this)) {
            return
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        this.requestedOrientation = newOrientation
    }

    /**
     * The title, message and button labels all come from navigationBar.abandonNavItem, and each
     * becomes null when that part is missing. The window background is set after show(), so
     * dialog.window is in place and the toolbar colour replaces the theme's background.
     */
    private fun showAbandonDialog(webView: WebView) {
        val dialog: Dialog
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)

        builder.setTitle(config.navigationBar?.abandonNavItem?.title)
        builder.setMessage(
            config.navigationBar?.abandonNavItem?.abandonModal?.message,
        )
        builder.setPositiveButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle,
        ) { _: DialogInterface?, _: Int ->
            onAbandonConfirmed(webView)
        }

        builder.setNegativeButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle,
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        dialog = builder.create()
        dialog.show()
        val navigationBar = config.navigationBar
        val window = dialog.window
        if (navigationBar != null && window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor(navigationBar.backgroundColor)))
        }
    }

    /**
     * The result of abandonSurvey() goes to an EvaluationCallback bound to the same WebView that
     * the dialog was opened for.
     */
    private fun onAbandonConfirmed(webView: WebView) {
        MinoLinSdk.controller?.evaluateJavascript(
            "abandonSurvey()",
            EvaluationCallback(webView),
        )
    }

    /**
     * When the view has no parent, the cast to ViewGroup throws and the catch turns the call into
     * a no-op, so detaching an unattached view is harmless.
     */
    private fun detachWebView() {
        MinoLinSdk.controller?.secondaryWebView?.let {
            try {
                (it.parent as ViewGroup).removeView(it)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Order matters here. restoring is read from the bundle before obtainWebView consumes it,
     * errorCallback is chosen before the try block that may report through it, and a null
     * controller finishes the activity before the configuration or WebView is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and later route back gestures through OnBackInvokedDispatcher; older versions
        // reach handleBackInvoked through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback = OnBackInvokedCallback { handleBackInvoked() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backInvokedCallback as OnBackInvokedCallback,
            )
        }

        TRLogger.register(logTag, this)
        savedInstanceState?.let {
            restoring = it.getBoolean("restore", false)
        }
        errorCallback = TRErrorCallback { }

        val controller = MinoLinSdk.controller

        val customCallback = controller?.showContentErrorCallback
        if (controller != null && customCallback != null) {
            errorCallback = customCallback
        }
        if (controller == null) {
            finish()
            return
        }

        val toolbar = Toolbar(this)

        val jconfig = intent.extras?.getString("configuration")
        jconfig?.let {
            config = json.decodeFromString<TRConfiguration>(it)
        }
        try {
            val webview = obtainWebView()

            // Setup Toolbar
            setupToolbar(toolbar, webview)
            // Always BackButtonMode here, so back and close go to the survey-wall paths.
            state = BackButtonMode

            // The controller keeps this PendingCallback until onDestroy clears it.
            controller.pendingCallback = PendingCallback(this)
            configureWebView(webview)

            // container
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            // The insets listener is attached before setContentView, so it applies when the
            // container is first laid out.
            setupWindowInsets(container)
            container.addView(toolbar)
            container.addView(webview)

            setContentView(container)
            val isLargeScreenDevice = try {
                resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (_: Throwable) {
                false
            }
            // The portrait lock applies only off large screens and only when a toggle named
            // "portrait_lock" exists and is enabled. Posting it to the WebView's queue makes the
            // orientation request run after onCreate returns.
            if (!isLargeScreenDevice && FeatureToggles.toggles.firstOrNull { it.name == "portrait_lock" }?.isEnabled == true) {
                webview.post { lockPortrait() }
            }
            // Marks the survey wall as open; onDestroy resets this to NONE.
            MinoLinSdk.webViewType = WebViewTypeOpen.SURVEY_WALL
        } catch (t: Throwable) {
            // The throwable is logged on an IO coroutine scope, while the error callback and
            // finish() run at once on the calling thread.
            createIoScope("TRWebViewActivity.onCreate", "tag", "Exception occurred: ", "message").launch {
                ErrorLogCoroutine(
                    tag = "TRWebViewActivity.onCreate",
                    message = "Exception occurred: ",
                    throwable = t,
                )
            }
            errorCallback.onMinoLinDidError(TRError(3000, ErrorMessages.getMessage(9)))
            finish()
        }
    }

    private fun lockPortrait() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Finishes when the controller or its secondaryWebView is gone, so the activity never stays
     * resumed without a view to show.
     */
    override fun onResume() {
        super.onResume()
        // A save without recreation: this activity goes on, so a later close destroys the view.
        restoring = false
        if (MinoLinSdk.controller == null || MinoLinSdk.controller?.secondaryWebView == null) {
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] $logTag", "onResume() orchestrator null.  exit survey wall.", null)
            }
            finish()
        }
    }

    /**
     * Skips the superclass call so the system's default finish does not run; handleBackInvoked
     * decides what back means instead.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        handleBackInvoked()
    }

    /**
     * closeSurveyWall() is sent on every destroy where state is BackButtonMode, including a
     * recreation that follows onSaveInstanceState.
     */
    override fun onDestroy() {
        super.onDestroy()

        val controller = MinoLinSdk.controller

        if (state == BackButtonMode && controller != null) {
            controller.evaluateJavascript("closeSurveyWall()")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                backInvokedCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it as OnBackInvokedCallback) }
            } catch (_: Throwable) {
            }
        }

        // The view is detached on every destroy, whether it is about to be destroyed or kept for
        // the next instance, so it never stays inside this activity's hierarchy.
        detachWebView()

        // Destroys and clears the shared view only when no recreation is expected. When restoring,
        // it is kept for obtainWebView in the next onCreate.
        if (!restoring) {
            val webView = MinoLinSdk.controller?.secondaryWebView
            if (webView != null) {
                try {
                    webView.destroy()
                } catch (_: Exception) {
                }
            }
            MinoLinSdk.controller?.secondaryWebView = null
        }
        // The pending callback and message are cleared whether or not the view is kept.
        MinoLinSdk.controller?.pendingCallback = null
        MinoLinSdk.controller?.pendingMessage = null
        MinoLinSdk.webViewType = WebViewTypeOpen.NONE
    }

    /**
     * The "restore" flag in the bundle reaches the recreated activity's onCreate, while the field
     * keeps this instance's onDestroy from destroying the view.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("restore", true)
        restoring = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // When there is no navigationBar, the rotate button does not exist, and the catch swallows
        // the exception thrown by `!!`.
        try {
            val button = findViewById<View>(R.id.tr_rotate_button_id)
            button!!.visibility = if (DeviceUtils.isTablet(this)) View.GONE else View.VISIBLE
        } catch (_: Throwable) {}
    }

    /**
     * In BackButtonMode, back only finishes the activity, and onDestroy then sends
     * closeSurveyWall(). In any other state it shows the abandon dialog for the shared WebView, or
     * does nothing when that view is gone.
     */
    private fun handleBackInvoked() {
        if (state == BackButtonMode) {
            finish()
        } else {
            MinoLinSdk.controller?.secondaryWebView?.let { showAbandonDialog(it) }
        }
    }

    /**
     * On API 28 and later, it reports to ParameterStorage whether the insets carry a display
     * cutout. On API 35 and later, it sets the container's margins to the system bar insets, so a
     * 63px status bar gives a topMargin of 63.
     */
    fun setupWindowInsets(container: LinearLayout) {
        ViewCompat.setOnApplyWindowInsetsListener(container) { v: View, windowInsets: WindowInsetsCompat ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    ParameterStorage.reportNotch(this, (windowInsets.displayCutout != null))
                } catch (_: Throwable) {}
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Retrieve the system bar insets as an Insets object
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val params = v.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = insets.top
                params.leftMargin = insets.left
                params.bottomMargin = insets.bottom
                params.rightMargin = insets.right
                v.layoutParams = params
            }
            // Consume the insets so no further listeners process them
            WindowInsetsCompat.CONSUMED
        }
    }

    companion object {
        private var activeInstances = 0
    }
}
