/*
 * The three values are exclusive, so exactly one kind counts as open at a time.
 */
package com.minolin.tapsdk

/** Which web view the SDK has open. */
public enum class WebViewTypeOpen {
    NONE,
    SURVEY_WALL,
    INTERSTITIAL
}
