/*
 * Suspending entry that forwards every init argument to MinoLinSdk.initializeInternal, swapping
 * the caller's context for its applicationContext so that no Activity is handed to the SDK
 * singleton.
 */
package minolin.bridge

import android.content.Context
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback

/**
 * Reward and QQ data callbacks and the options may be null and pass through as given; only the
 * error and ready callbacks are required.
 */
suspend fun InitSdkCoroutine(
    apiKey: String,
    userId: String,
    context: Context,
    rewardCallback: TRRewardCallback?,
    errorCallback: TRErrorCallback,
    sdkReadyCallback: TRSdkReadyCallback,
    qqDataCallback: TRQQDataCallback?,
    initOptions: TapInitOptions?
) {
    // preserve application context (not activity context)
    MinoLinSdk.initializeInternal(
        apiKey,
        userId,
        context.applicationContext,
        rewardCallback,
        errorCallback,
        sdkReadyCallback,
        qqDataCallback,
        initOptions
    )
}
