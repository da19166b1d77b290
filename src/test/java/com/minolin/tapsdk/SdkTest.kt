/*
 * Base class for the SDK tests. It resets every shared singleton before each test and offers
 * helpers that call the SDK as an app would, then pump the main looper through AndroidHost until
 * the page and SDK answer. JUnit builds a new instance for each test, so the lists and counters
 * here start empty each time. page and the SDK objects are shared and rely on resetSdk().
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.view.KeyEvent
import app.params.FeatureToggles
import app.params.PlacementStore
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.TRError
import logging.LogConfig
import logging.LogLevel
import minolin.bridge.MinoLinSdk
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidHost
import stubs.OrchestratorPage

/** Starts each test from a clean SDK and a fresh page stand-in, as an app would use them. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val page = OrchestratorPage
    val errors = mutableListOf<TRError>()
    val errorCallback = TRErrorCallback { errors += it }
    var ready = 0
    val content = mutableListOf<String>()
    val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) {
            content += "shown $placementTag"
        }

        override fun onMinoLinContentDismissed(placementTag: String) {
            content += "dismissed $placementTag"
        }
    }

    @Before
    fun resetSdk() {
        MinoLin.quitAndCleanup()
        MinoLinSdk.webViewDialog = null
        MinoLinSdk.securityUrlPaths = null
        PlacementStore.placements.clear()
        FeatureToggles.toggles.clear()
        LogConfig.level = LogLevel.NONE
        // Rereads the data file, so edits a test made to page.data don't carry into the next test.
        OrchestratorPage.reset()
        AndroidHost.started.clear()
    }

    fun initialize(
        token: String = "demo-token",
        user: String = "user-1",
        rewardCallback: TRRewardCallback? = null,
        qqDataCallback: TRQQDataCallback? = null,
        options: TapInitOptions? = null
    ): Boolean {
        MinoLin.initialize(token, user, app, rewardCallback, errorCallback, { ready++ }, qqDataCallback, options)
        // Stops on ready, on an error, or once an unreachable page has been asked for, because
        // that page never answers and waiting would run the full 10 seconds.
        AndroidHost.runUntil(10_000) { ready > 0 || errors.isNotEmpty() || !page.reachable && page.requests.isNotEmpty() }
        AndroidHost.settle()
        return ready > 0
    }

    /** Shows the placement and waits until the page has opened it and the SDK settled. */
    fun show(tag: String, activity: Activity? = null) {
        MinoLin.showContentForPlacement(tag, contentCallback, null, errorCallback, activity)
        // Waits for the shown callback or an error, whichever comes first.
        AndroidHost.runUntil { content.isNotEmpty() || errors.isNotEmpty() }
        AndroidHost.settle()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun pressBack(dialog: Dialog) {
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        AndroidHost.settle()
    }
}
