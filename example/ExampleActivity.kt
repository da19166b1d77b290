/*
 * Starts the SDK from the launching intent's extras, then shows the placement once the SDK is
 * ready. onCreate reads the token, user and placement, and uses a fixed default for any missing
 * extra. The placement is checked and shown only inside the ready callback, so those calls run
 * after initialization. The one errorCallback takes errors from initialize and from every
 * placement call, and rewards are printed one line each.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback

/**
 * A publisher's app: starts the SDK, then shows a placement once the SDK is ready, printing each
 * callback that arrives.
 */
class ExampleActivity : Activity() {
    private val errorCallback = TRErrorCallback { println("error: ${it.code} ${it.description}") }

    private val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) = println("content shown: $placementTag")

        override fun onMinoLinContentDismissed(placementTag: String) = println("content dismissed: $placementTag")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val placement = intent.getStringExtra("placement") ?: "home-interstitial"
        MinoLin.initialize(
            intent.getStringExtra("token") ?: "demo-token",
            intent.getStringExtra("user") ?: "user-1",
            this,
            rewardCallback = { rewards -> rewards.forEach { println("reward: ${it.rewardAmount} ${it.currencyName} (${it.transactionIdentifier})") } },
            errorCallback = errorCallback,
            sdkReadyCallback = {
                println("ready")
                val canShow = MinoLin.canShowContentForPlacement(placement, errorCallback)
                println("placement $placement: can show $canShow, surveys ${MinoLin.getSurveysForPlacement(placement, errorCallback)}")
                if (canShow) {
                    // Here this is the activity, because a lambda keeps the enclosing receiver, so
                    // the content shows over ExampleActivity.
                    MinoLin.showContentForPlacement(placement, contentCallback, null, errorCallback, this)
                }
            }
        )
    }
}
