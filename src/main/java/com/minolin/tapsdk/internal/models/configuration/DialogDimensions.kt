/*
 * height has no default, so decoding fails if the JSON lacks it.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class DialogDimensions(
    val height: Float
)
