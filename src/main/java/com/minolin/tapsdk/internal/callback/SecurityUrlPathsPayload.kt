/*
 * Decodes the page's url_paths list; if the key is absent, urlPaths stays null.
 */
package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecurityUrlPathsPayload(
    @SerialName("url_paths")
    val urlPaths: List<String>? = null
)
