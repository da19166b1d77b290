/*
 * Covers the rules behind the public calls. These are refusals before start and while offline,
 * initialization from another thread, and timeouts with failures reported once. They also include
 * replacement of page-sent placements, toggles and hashes, the dialog's back key and sizing, and
 * escaping on the way to the page. The helpers advance the main looper's clock for timeouts and
 * edit the page's live data in place before the page reads it.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager
import app.params.FeatureToggles
import app.params.PlacementStore
import com.minolin.tapsdk.models.TRError
import java.time.Duration
import logging.LogConfig
import logging.LogLevel
import minolin.bridge.MinoLinSdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import orchestrator.state.InitState
import stubs.AndroidHost

/** The rules and error paths the jobs rest on. */
class RulesTest : SdkTest() {
    /**
     * Moves the main looper's clock forward, so delayed messages such as timeouts run, then lets
     * the work they start settle.
     */
    private fun passTime(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        AndroidHost.settle()
    }

    /**
     * Returns the live JSONObject inside page.data, so edits change what the page reports next;
     * first() throws if the tag is absent.
     */
    private fun placementData(tag: String) =
        page.data.getJSONArray("apps").getJSONObject(0).getJSONArray("placements").let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("tag") == tag }
        }

    @Test
    fun canShowContentRefusesWhileNotReadyAndWhenOffline() {
        assertFalse(MinoLin.canShowContentForPlacement("home-interstitial", errorCallback))
        assertEquals(6000, errors.last().code)
        assertTrue(errors.last().description.endsWith("-> [not_started_yet]"))
        initialize()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // With no active network the SDK counts as offline, and the refusal changes to 1005.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(MinoLin.canShowContentForPlacement("home-interstitial", errorCallback))
        assertEquals(1005, errors.last().code)
    }

    @Test
    fun initializeFromABackgroundThreadCarriesOnOnTheMainThread() {
        // The thread ends before the looper runs, so work the call posts to the main thread waits
        // until runUntil idles it.
        val caller = Thread { MinoLin.initialize("demo-token", "user-1", app, null, errorCallback, { ready++ }) }
        caller.start()
        caller.join()
        assertTrue(AndroidHost.runUntil { ready > 0 })
        assertTrue(MinoLin.isReady())
    }

    @Test
    fun anUnansweredInitializationTimesOut() {
        page.reachable = false
        // The unreachable page records the load but never answers, so nothing fails until the
        // clock passes the timeout; 21 seconds is enough for the 1002 expected here.
        initialize()
        assertTrue(errors.isEmpty())
        passTime(21)
        assertEquals(1002, errors.single().code)
        assertEquals(InitState.initialization_failed, MinoLinSdk.sdkStateHolder.state)
    }

    @Test
    fun initFailuresAreReportedOnceAnd6011IsHidden() {
        page.reachable = false
        initialize()
        // Worked case: 6011 moves the state to failed without calling errorCallback, and the later
        // 1002 is dropped because a failure was already reported, so errors stays empty.
        MinoLinSdk.onInitFailed(TRError(6011, "hidden"))
        MinoLinSdk.onInitFailed(TRError(1002, "second"))
        AndroidHost.settle()
        assertTrue(errors.isEmpty())
        assertEquals(InitState.initialization_failed, MinoLinSdk.sdkStateHolder.state)
    }

    @Test
    fun aReviveThatNeverAnswersEndsInFailure() {
        initialize()
        // After crash() every script returns null; the identifier change then makes the SDK reload
        // the page, seen as a second request, which the unreachable page leaves unanswered.
        page.crash()
        page.reachable = false
        MinoLin.setUserIdentifier("user-2")
        AndroidHost.runUntil { page.requests.size == 2 }
        assertEquals(InitState.initializing, MinoLinSdk.sdkStateHolder.state)
        passTime(21)
        assertEquals(InitState.initialization_failed, MinoLinSdk.sdkStateHolder.state)
    }

    @Test
    fun placementsAreReplacedByTag() {
        initialize()
        placementData("survey-wall").put("surveys", JSONArray().put(JSONObject().put("survey_identifier", "s-200")))
        placementData("home-interstitial").put("error", JSONObject().put("code", 1006).put("description", "Paused"))
        // The second report replaces both entries by tag: one survey-wall entry with the new
        // survey, and home-interstitial now unavailable.
        page.reportPlacements()
        assertEquals(1, PlacementStore.placements.count { it.tag == "survey-wall" })
        assertEquals(listOf("s-200"), MinoLin.getSurveysForPlacement("survey-wall", errorCallback)!!.map { it.surveyIdentifier })
        assertFalse(MinoLin.canShowContentForPlacement("home-interstitial", errorCallback))
        assertEquals(1006, errors.single().code)
    }

    @Test
    fun thePageSettingsReplaceEarlierOnes() {
        page.data.getJSONArray("apps").getJSONObject(0).put("log_level", -1)
        initialize()
        assertEquals(LogLevel.DEBUG, LogConfig.level)
        page.setToggle("portrait_lock", true)
        page.setToggle("portrait_lock", false)
        // Two messages for the same toggle leave a single entry that holds the later value; hashes
        // below follow the same rule.
        assertEquals(listOf(false), FeatureToggles.toggles.filter { it.name == "portrait_lock" }.map { it.isEnabled })
        page.storeSecurityHash("survey-wall", "h1")
        page.storeSecurityHash("survey-wall", "h2")
        assertEquals(SecurityHash("survey-wall", "h2"), MinoLinSdk.securityHashes["survey-wall"])
    }

    @Test
    fun thePageStatesDriveTheDialogsBackKeyAndSize() {
        initialize()
        show("home-interstitial", AndroidHost.launch(Activity::class.java))
        val dialog = dialog()!!
        // While the abandon button is shown, back keeps the dialog open and raises an alert dialog
        // instead; once the close button is shown, back dismisses it.
        page.showAbandonButton()
        AndroidHost.settle()
        pressBack(dialog)
        assertTrue(dialog.isShowing)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        page.showCloseButton()
        page.resize(300f)
        AndroidHost.settle()
        assertEquals(300, dialog.window!!.attributes.height)
        pressBack(dialog)
        assertFalse(dialog.isShowing)
        assertEquals(listOf("shown home-interstitial", "dismissed home-interstitial"), content)
    }

    @Test
    fun aTouchLetsTheNextResizeAnimate() {
        initialize()
        show("home-interstitial", AndroidHost.launch(Activity::class.java))
        val dialogHost = MinoLinSdk.webViewDialog!!
        val view = MinoLinSdk.controller!!.tertiaryWebView!!
        // A touch sets the dialog host's dismissEnabled flag, and the next page resize clears it
        // again.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        AndroidHost.settle()
        assertTrue(dialogHost.dismissEnabled)
        page.resize(200f)
        AndroidHost.settle()
        assertFalse(dialogHost.dismissEnabled)
    }

    @Test
    fun urlParameterValuesKeepTheirSpecialCharacters() {
        // The page splits the fragment on & and = before decoding, so unencoded values would
        // break: user a&b=c would read as a plus a stray key b.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("AT&T")
        initialize(user = "a&b=c")
        assertEquals("a&b=c", page.parameters["user_identifier"])
        assertEquals("AT&T", page.parameters["carrier"])
    }

    @Test
    fun quotesAndBackslashesSurviveTheTripToThePage() {
        // The Kotlin text is it's \ mine, with one backslash; the script must carry 'it\'s \\
        // mine', escaping the quote and doubling the backslash, and the page's parser turns it
        // back.
        val tag = "it's \\ mine"
        placementData("home-interstitial").put("tag", tag)
        initialize()
        show(tag, AndroidHost.launch(Activity::class.java))
        assertEquals(listOf("showContentForPlacement('it\\'s \\\\ mine', null)"), page.calls("showContentForPlacement"))
        assertEquals(listOf("shown $tag"), content)
        MinoLin.setUserIdentifier("o'neil")
        AndroidHost.settle()
        assertEquals("o'neil", page.userIdentifier)
    }
}
