/*
 * Receives the tag of the placement whose surveys were refreshed, and can be written as a lambda.
 */
package com.minolin.tapsdk.callback

public fun interface TRSurveysRefreshedListener {
    public fun onSurveysRefreshedForPlacement(placementTag: String)
}
