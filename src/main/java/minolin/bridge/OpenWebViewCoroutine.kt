package minolin.bridge

import android.content.Intent
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

suspend fun OpenWebViewCoroutine() {

    // without a webview setting and unless the navigation bar is hidden, the content is shown directly
    if (MinoLinSdk.configuration?.webview == null &&
        MinoLinSdk.configuration?.navigationBar?.show != 0) {

        MinoLinSdk.showContent()

    } else {
        // Kept on MinoLinSdk so the intent outlives this call.
        MinoLinSdk.pendingIntent =
            Intent(MinoLinSdk.appContext, TRWebViewActivity::class.java)
                .putExtra("configuration", MinoLinSdk.configurationJson)

        // Required because startActivity is called on the application context, not an activity.
        MinoLinSdk.pendingIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        MinoLinSdk.appContext?.startActivity(MinoLinSdk.pendingIntent)
    }
}
