package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

/** An interstitial's configurations, one for each orientation. */
@Serializable
data class OfferEventConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null
)
