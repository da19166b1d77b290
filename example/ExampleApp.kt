/*
 * Drives ExampleActivity under Robolectric, feeding system properties in as intent extras, and
 * waits for the page to report content opened before acting as the user. OrchestratorPage is reset
 * first so that state from an earlier run cannot count as opened. After the survey completes, back
 * goes to the showing dialog if there is one and to the survey wall activity otherwise. The test
 * then waits for the content to close and settles.
 */
package example

import android.content.Intent
import android.view.KeyEvent
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidHost
import stubs.OrchestratorPage

/**
 * Starts the example app under Robolectric, with the orchestrator page stand-in from stubs/:
 * `mvn test -Dtest=ExampleApp -Dtoken=demo-token -Duser=user-1 -Dplacement=home-interstitial`.
 * Once the content shows, it plays the user: finishes the survey and goes back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        OrchestratorPage.reset()
        // A missing system property puts a null extra, so ExampleActivity falls back to its
        // default for that value.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra("token", System.getProperty("token"))
            .putExtra("user", System.getProperty("user"))
            .putExtra("placement", System.getProperty("placement"))
        AndroidHost.started.add(Robolectric.buildActivity(ExampleActivity::class.java, intent).setup())
        // If nothing opens within the limit, the user steps are skipped and only the final settle
        // runs.
        val shown = AndroidHost.runUntil(10_000) { OrchestratorPage.opened != null }
        println("orchestrator URL parameters: ${OrchestratorPage.parameters}")
        if (shown) {
            AndroidHost.settle()
            OrchestratorPage.completeSurvey()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) {
                dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            } else {
                AndroidHost.activity<TRWebViewActivity>()?.onBackPressed()
            }
            AndroidHost.runUntil { OrchestratorPage.opened == null }
        }
        AndroidHost.settle()
    }
}
