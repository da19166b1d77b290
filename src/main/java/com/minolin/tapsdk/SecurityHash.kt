package com.minolin.tapsdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A security hash the page stores for a placement. */
@Serializable
public data class SecurityHash(
    @SerialName("placement_tag")
    val placementTag: String? = null,
    val hash: String? = null
)
