/*
 * Decodes a placement's tag with an optional error and offer. The surveys are reached through
 * offer.surveys, and any absent key stays null.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.Serializable

@Serializable
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null
)

@Serializable
data class TROffer(
    val surveys: List<TRSurvey>? = null
)
