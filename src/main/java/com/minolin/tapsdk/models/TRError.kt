/*
 * code and description are both required when decoding from JSON.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
public data class TRError(
    val code: Int,
    val description: String
)
