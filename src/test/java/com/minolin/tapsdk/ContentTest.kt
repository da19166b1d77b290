/*
 * Exercises content end to end on Robolectric: after initialize, show asks the page for a
 * placement and the SDK opens either an interstitial dialog or the survey wall activity. Each test
 * checks where the content web view lives and what reached the page. It also checks that the
 * content list records one shown and one dismissed entry per placement. Helpers read the web views
 * from MinoLinSdk.controller, and toolbar buttons are found by the drawable they were created
 * from.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import minolin.bridge.MinoLinSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import orchestrator.state.InitState
import stubs.AndroidHost

/** Content shown by the page: the interstitial dialog, its activity, the survey wall. */
class ContentTest : SdkTest() {
    /**
     * Both !! operators fail the test when no content web view exists, so call this only after
     * show.
     */
    private fun contentView(): WebView = MinoLinSdk.controller!!.tertiaryWebView!!

    /**
     * Picks the toolbar's ImageButton whose drawable came from the given resource; first throws
     * when none matches.
     */
    private fun toolbarButton(toolbar: Toolbar, drawable: Int): ImageButton =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>()
            .first { shadowOf(it.drawable).createdFromResId == drawable }

    /**
     * With a given activity, the dialog shows over it with its window width at 320. Back dismisses
     * it, reports the dismissal and clears webViewDialog.
     */
    @Test
    fun anInterstitialShowsAsADialogOverTheGivenActivity() {
        initialize()
        val activity = AndroidHost.launch(Activity::class.java)
        show("home-interstitial", activity)
        val dialog = dialog()!!
        assertSame(activity, MinoLinSdk.webViewDialog!!.activity)
        assertEquals(listOf("https://content.example/interstitial"), page.windowUrls)
        assertEquals("https://content.example/interstitial", shadowOf(contentView()).lastLoadedUrl)
        // The rotation test expects this portrait width of 320 to become 480 in landscape.
        assertEquals(320, dialog.window!!.attributes.width)
        assertEquals(listOf("shown home-interstitial"), content)
        pressBack(dialog)
        assertFalse(dialog.isShowing)
        assertEquals(listOf("shown home-interstitial", "dismissed home-interstitial"), content)
        assertNull(MinoLinSdk.webViewDialog)
    }

    /**
     * With no activity given, show launches TRDialogActivity as the host. Back ends the dialog,
     * and DialogCallback then destroys that activity.
     */
    @Test
    fun withoutAnActivityTheDialogActivityHostsTheInterstitial() {
        initialize()
        show("home-interstitial")
        val host = AndroidHost.activity<TRDialogActivity>()!!
        assertSame(host, MinoLinSdk.webViewDialog!!.activity)
        pressBack(dialog()!!)
        assertTrue(host.isDestroyed)
        assertEquals(listOf("shown home-interstitial", "dismissed home-interstitial"), content)
    }

    /**
     * Sending the host to the background and back must not break closing. Back still finishes
     * TRDialogActivity and destroys the content web view.
     */
    @Test
    fun closingAfterTheAppCameBackFinishesTheDialogActivity() {
        initialize()
        show("home-interstitial")
        // last with a predicate picks the most recent controller whose activity is the dialog
        // host, skipping earlier activities.
        val host = AndroidHost.started.last { it.get() is TRDialogActivity }
        val webView = contentView()
        // pause, save and stop move the host to the background; restart, start and resume bring it
        // back.
        host.pause().saveInstanceState(Bundle()).stop()
        host.restart().start().resume()
        pressBack(dialog()!!)
        assertTrue(host.get().isDestroyed)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(listOf("shown home-interstitial", "dismissed home-interstitial"), content)
    }

    /**
     * Recreating the publisher's activity moves the kept dialog to the new instance. The web view
     * stays the same and is now rooted in the dialog's window, and no second shown event arrives.
     */
    @Test
    fun aRecreatedHostActivityTakesTheDialogOverWithTheSameContent() {
        initialize()
        AndroidHost.launch(Activity::class.java)
        val host = AndroidHost.started.last()
        show("home-interstitial", host.get())
        val webView = contentView()
        host.recreate()
        AndroidHost.settle()
        assertSame(host.get(), MinoLinSdk.webViewDialog!!.activity)
        assertSame(webView, contentView())
        assertSame(dialog()!!.window!!.decorView, webView.rootView)
        assertEquals(listOf("shown home-interstitial"), content)
        pressBack(dialog()!!)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(listOf("shown home-interstitial", "dismissed home-interstitial"), content)
    }

    /**
     * TRDialogActivity's early return for a kept dialog must prevent a duplicate: exactly one
     * dialog is showing, and it holds the original web view.
     */
    @Test
    fun aRecreatedDialogActivityShowsTheKeptDialogOnce() {
        initialize()
        show("home-interstitial")
        val host = AndroidHost.started.last { it.get() is TRDialogActivity }
        val webView = contentView()
        host.recreate()
        AndroidHost.settle()
        val shown = ShadowDialog.getShownDialogs().filter { it.isShowing }
        assertEquals(1, shown.size)
        assertSame(shown[0].window!!.decorView, webView.rootView)
    }

    /**
     * The content's WebViewClient must claim this legal link by returning true and open it in
     * TRSimpleWebView, so the dialog itself does not navigate.
     */
    @Test
    fun aLegalLinkInTheContentOpensItsOwnPage() {
        initialize()
        show("home-interstitial", AndroidHost.launch(Activity::class.java))
        val legal = Uri.parse("https://www.survey-partner.example/legal/privacy")
        val request = object : WebResourceRequest {
            override fun getUrl() = legal
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(contentView()).webViewClient.shouldOverrideUrlLoading(contentView(), request))
        AndroidHost.settle()
        val legalPage = AndroidHost.activity<TRSimpleWebView>()!!
        // TRSimpleWebView sets its WebView as the content view, so the WebView is child 0 of
        // android.R.id.content.
        val legalView = legalPage.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(legal.toString(), shadowOf(legalView).lastLoadedUrl)
    }

    /**
     * The wall loads its URL, sends the page a redirect call and shows a toolbar titled Surveys.
     * Reload reloads once, and back closes the wall and clears secondaryWebView.
     */
    @Test
    fun theSurveyWallOpensWithItsToolbarReloadsAndCloses() {
        initialize()
        show("survey-wall")
        val wall = AndroidHost.activity<TRWebViewActivity>()!!
        val webView = MinoLinSdk.controller!!.secondaryWebView!!
        assertEquals("https://content.example/wall", shadowOf(webView).lastLoadedUrl)
        // The expected call carries the text 'null' for the last two arguments.
        assertEquals("handleSurveyWallRedirect('https://content.example/wall', 'null', 'null')", page.calls("handleSurveyWallRedirect").last())
        // The toolbar is expected as the first child of the web view's parent.
        val toolbar = (webView.parent as android.view.ViewGroup).getChildAt(0) as Toolbar
        assertEquals("Surveys", toolbar.title)
        toolbarButton(toolbar, R.drawable.ic_reload_black_24dp).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        toolbarButton(toolbar, R.drawable.baseline_arrow_back_black_18).performClick()
        AndroidHost.runUntil { wall.isDestroyed }
        assertEquals(listOf("shown survey-wall", "dismissed survey-wall"), content)
        assertNull(MinoLinSdk.controller!!.secondaryWebView)
    }

    /**
     * A background-and-back cycle must not detach the wall's web view: back still destroys it and
     * clears secondaryWebView.
     */
    @Test
    fun closingTheSurveyWallAfterTheAppCameBackDestroysItsWebView() {
        initialize()
        show("survey-wall")
        val wall = AndroidHost.started.last { it.get() is TRWebViewActivity }
        val webView = MinoLinSdk.controller!!.secondaryWebView!!
        wall.pause().saveInstanceState(Bundle()).stop()
        wall.restart().start().resume()
        wall.get().onBackPressed()
        AndroidHost.runUntil { wall.get().isDestroyed }
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(MinoLinSdk.controller!!.secondaryWebView)
    }

    /**
     * showSurveyForPlacement passes the survey id as the third argument of the page's
     * showContentForPlacement, with null as the second, and opens the wall on that survey.
     */
    @Test
    fun showSurveyForPlacementOpensThatSurvey() {
        initialize()
        MinoLin.showSurveyForPlacement("survey-wall", "s-102", null, contentCallback, errorCallback)
        // Waits for the first content event, then settles so the wall activity exists before it is
        // looked up.
        AndroidHost.runUntil { content.isNotEmpty() }
        AndroidHost.settle()
        assertEquals(listOf("showContentForPlacement('survey-wall', null, 's-102')"), page.calls("showContentForPlacement"))
        assertEquals(listOf("https://content.example/wall?survey=s-102"), page.windowUrls)
        assertTrue(AndroidHost.activity<TRWebViewActivity>() != null)
    }

    /**
     * With portrait_lock enabled, the wall requests portrait. With /wall set as a security path,
     * the wall URL's path matches it in UrlChecker's prefix test, so reload does not run.
     */
    @Test
    fun thePortraitLockAndASecurityPathHoldTheSurveyWall() {
        initialize()
        page.setToggle("portrait_lock", true)
        page.setSecurityUrlPaths("/wall")
        show("survey-wall")
        val wall = AndroidHost.activity<TRWebViewActivity>()!!
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wall.requestedOrientation)
        val webView = MinoLinSdk.controller!!.secondaryWebView!!
        val toolbar = (webView.parent as android.view.ViewGroup).getChildAt(0) as Toolbar
        toolbarButton(toolbar, R.drawable.ic_reload_black_24dp).performClick()
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }

    @Test
    @Suppress("DEPRECATION")
    fun appLifecycleReachesThePageAndTheDialogFollowsARotation() {
        initialize()
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // This trim level is the one expected to produce a single outOfMemoryWarning call on the
        // page.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        AndroidHost.settle()
        assertEquals(1, page.calls("appDidBecomeActive").size)
        assertEquals(1, page.calls("appDidEnterBackground").size)
        assertEquals(1, page.calls("outOfMemoryWarning").size)

        show("home-interstitial", AndroidHost.launch(Activity::class.java))
        // setQualifiers changes the configuration, but the app learns of it only through
        // onConfigurationChanged, which leads to the 480 width.
        RuntimeEnvironment.setQualifiers("+land")
        app.onConfigurationChanged(app.resources.configuration)
        AndroidHost.settle()
        assertEquals(480, dialog()!!.window!!.attributes.width)
    }

    /**
     * After the page crashes, the next command revives it, marked by is_revive set to 1, and
     * replays setUserIdentifier. The SDK stays initialized.
     */
    @Test
    fun aFailedHealthCheckRevivesThePageAndReplaysTheCall() {
        initialize()
        page.crash()
        MinoLin.setUserIdentifier("user-2")
        AndroidHost.runUntil { page.userIdentifier == "user-2" }
        assertEquals("1", page.parameters["is_revive"])
        assertEquals("user-2", page.userIdentifier)
        // the restart timer was cancelled by the revive
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(InitState.initialized, MinoLinSdk.sdkStateHolder.state)
    }
}
