/*
 * Drives the public MinoLin calls as an app would and checks both sides of each. The app side is
 * what reaches its callbacks and return values. The page side is what OrchestratorPage received as
 * URL parameters, evaluated scripts or stored attributes. Each test starts from SdkTest's reset
 * and calls initialize() to load the page, then acts and calls AndroidHost.settle() so that
 * main-looper and background work finish before the asserts. Edits to page.data must come before
 * the step that reads them.
 */
package com.minolin.tapsdk

import android.content.Intent
import app.params.ParameterStorage
import com.minolin.tapsdk.models.TRReward
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import minolin.bridge.MinoLinSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AndroidHost

/** The SDK's jobs outside the content views, driven through MinoLin as an app does. */
class MinoLinTest : SdkTest() {
    @Test
    fun initializeLoadsThePageWithDeviceParametersAndReportsReady() {
        assertTrue(initialize())
        assertTrue(MinoLin.isReady())
        assertEquals("demo-token", page.parameters["api_token"])
        assertEquals("user-1", page.parameters["user_identifier"])
        assertEquals(app.packageName, page.parameters["pkg_name"])
        assertEquals("android", page.parameters["sdk_platform"])
        assertEquals("cellular", page.parameters["connection_type"])
        assertTrue(page.parameters.containsKey("display_dimensions"))
        // The first availability call reports no reward callback, because initialize() passed
        // none; later tests look at the last such call instead.
        assertEquals(listOf("setCallbackAvailable('reward', false)"), page.calls("setCallbackAvailable").take(1))
    }

    @Test
    fun anUnknownTokenIsReportedAsAnError() {
        // The page finds no app with this token, so it sends 1004 through onMinoLinDidError and
        // never calls onAppInitialized.
        assertFalse(initialize(token = "unknown"))
        assertEquals(1004, errors.single().code)
        assertFalse(MinoLin.isReady())
    }

    @Test
    fun setUserIdentifierTellsThePage() {
        initialize()
        // The new identifier must reach both the page, through an evaluated setUserIdentifier
        // script, and the stored header parameters.
        MinoLin.setUserIdentifier("user-2")
        AndroidHost.settle()
        assertEquals("user-2", page.userIdentifier)
        assertEquals("user-2", ParameterStorage.getHeaders()["X-User-Identifier"])
    }

    @Test
    fun sendUserAttributesReachesThePage() {
        initialize()
        // The apostrophe, double quotes and newline test escaping into the single-quoted script
        // argument, which the page's parser undoes; the Int must come back as a number.
        MinoLin.sendUserAttributes(hashMapOf("name" to "O'Brien", "nick" to "\"Bo\"\n", "age" to 40), false, errorCallback)
        AndroidHost.settle()
        assertEquals("O'Brien", page.attributes.getString("name"))
        assertEquals("\"Bo\"\n", page.attributes.getString("nick"))
        assertEquals(40, page.attributes.getInt("age"))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun sendUserAttributesWithoutAUserIdentifierReports1001() {
        // There is no initialize() here, so there is no user identifier, and the attributes must
        // be refused with 1001 before any script reaches the page.
        MinoLin.sendUserAttributes(hashMapOf("name" to "Ann"), false, errorCallback)
        AndroidHost.settle()
        assertEquals(1001, errors.single().code)
        assertTrue(page.calls("sendUserAttributes").isEmpty())
    }

    @Test
    fun initOptionsSendTheirAttributesWhenThePageIsReady() {
        initialize(options = TapInitOptions(hashMapOf("tier" to "gold"), true))
        // The options' attributes go out as a JSON string plus the replace flag once the page is
        // ready, with no further call from the test.
        assertEquals(listOf("sendUserAttributes('{\"tier\":\"gold\"}', true)"), page.calls("sendUserAttributes"))
    }

    @Test
    fun rewardsReachTheRewardCallbackSetLater() {
        initialize()
        val rewards = mutableListOf<TRReward>()
        MinoLin.setRewardCallback { rewards += it }
        AndroidHost.settle()
        // last(), because the reward-false call from initialize() comes first.
        assertEquals("setCallbackAvailable('reward', true)", page.calls("setCallbackAvailable").last())
        // a reward field the SDK doesn't know is skipped
        page.data.getJSONArray("apps").getJSONObject(0).getJSONArray("placements").getJSONObject(0)
            .getJSONObject("reward").put("expires_at", "2027-01-01")
        show("home-interstitial", AndroidHost.launch(android.app.Activity::class.java))
        // completeSurvey() only sets a flag; the page grants the reward when the content is
        // dismissed, which the back press brings about, so without the press rewards would stay
        // empty.
        page.completeSurvey()
        pressBack(dialog()!!)
        assertEquals(25, rewards.single().rewardAmount)
        assertEquals("home-interstitial", rewards.single().placementTag)
    }

    @Test
    fun quickQuestionDataReachesItsCallback() {
        initialize()
        val received = mutableListOf<JsonElement>()
        MinoLin.setQuickQuestionCallback { received += it }
        AndroidHost.settle()
        assertEquals("setCallbackAvailable('qq_data', true)", page.calls("setCallbackAvailable").last())
        // The page wraps this payload as a quick_questions message, and the callback receives the
        // payload alone, so its question field is read directly.
        page.sendQuickQuestion(JSONObject().put("question", "Coffee or tea?"))
        AndroidHost.settle()
        assertEquals("Coffee or tea?", received.single().jsonObject["question"]!!.jsonPrimitive.content)
    }

    @Test
    fun placementsReportedByThePageDecideWhatCanBeShown() {
        initialize()
        // Only placements the page reported ready can be shown: the paused one was reported
        // unavailable, and the one never reported gives its own code, with errors recorded in call
        // order.
        assertTrue(MinoLin.canShowContentForPlacement("home-interstitial", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement("paused-placement", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement("never-reported", errorCallback))
        assertEquals(listOf(1006, 1003), errors.map { it.code })
    }

    @Test
    fun surveysForAPlacementAreListedAndTheImpressionSent() {
        initialize()
        // The wall's surveys come from the offer the page reported for it; the non-null assertion
        // expects a list, not an error.
        val surveys = MinoLin.getSurveysForPlacement("survey-wall", errorCallback)!!
        assertEquals(listOf("s-101", "s-102"), surveys.map { it.surveyIdentifier })
        assertTrue(MinoLin.hasSurveysForPlacement("survey-wall", errorCallback))
        assertFalse(MinoLin.hasSurveysForPlacement("home-interstitial", errorCallback))
        AndroidHost.settle()
        assertEquals("onGetSurveysImpression('survey-wall')", page.calls("onGetSurveysImpression").first())
    }

    @Test
    fun theSurveysRefreshedListenerHearsOfItsPlacement() {
        initialize()
        val refreshed = mutableListOf<String>()
        MinoLin.setSurveysRefreshedListener { refreshed += it }
        page.refreshSurveys("survey-wall")
        AndroidHost.settle()
        assertEquals(listOf("survey-wall"), refreshed)
    }

    @Test
    fun quitAndCleanupStopsTheSdk() {
        initialize()
        // The view is captured before cleanup, because afterwards the controller is null and the
        // view could no longer be reached.
        val orchestratorView = MinoLinSdk.controller!!.orcaWebView!!
        MinoLin.quitAndCleanup()
        assertFalse(MinoLin.isReady())
        assertNull(MinoLinSdk.controller)
        assertTrue(org.robolectric.Shadows.shadowOf(orchestratorView).wasDestroyCalled())
        // After cleanup the SDK is not started, so the check fails with 6000, the only error in
        // this test.
        assertFalse(MinoLin.canShowContentForPlacement("home-interstitial", errorCallback))
        assertEquals(6000, errors.single().code)
    }

    @Test
    fun headersCarryTheStoredParametersUnderTheirHeaderNames() {
        initialize()
        val headers = ParameterStorage.getHeaders()
        assertEquals("demo-token", headers["X-Api-Token"])
        assertEquals("user-1", headers["X-User-Identifier"])
        assertEquals(app.packageName, headers["X-Pkg-Name"])
        // kept URL-encoded for the URL, decoded for the header
        assertTrue(headers["X-User-Agent"]!!.contains(" "))
        assertFalse(headers.containsKey("api_token"))
        // one headset receiver, however often the parameters and headers are read
        ParameterStorage.getHeaders()
        assertTrue(shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG) } <= 1)
    }
}
