/*
 * Decodes placement_tag; when the key is absent, placementTag stays null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TRSurveyRefreshPayload(
    @SerialName("placement_tag")
    val placementTag: String? = null
)
