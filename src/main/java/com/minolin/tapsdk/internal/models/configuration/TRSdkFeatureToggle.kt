/*
 * Both fields are required; decoding fails if name or is_enabled is missing.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRSdkFeatureToggle(
    val name: String,
    @SerialName("is_enabled")
    val isEnabled: Boolean
)
