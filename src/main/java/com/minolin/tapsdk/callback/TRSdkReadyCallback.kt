/*
 * A no-argument callback; ExampleActivity makes its placement calls inside it.
 */
package com.minolin.tapsdk.callback

public fun interface TRSdkReadyCallback {
    public fun onMinoLinSdkReady()
}
