/*
 * Decodes the page's init message; each field stays null when its key is absent.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRInitPayload(
    @SerialName("user_identifier")
    val userIdentifier: String? = null,
    @SerialName("log_level")
    val logLevel: Int? = null
)
