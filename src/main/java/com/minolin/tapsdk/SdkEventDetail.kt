package com.minolin.tapsdk

/** An SDK event reported to the page through captureSdkEvent. */
public data class SdkEventDetail(
    val message: String,
    val className: String
)
