package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A quick-question message from the page; its payload goes to the TRQQDataCallback. */
@Serializable
public data class QuickQuestion(
    val type: String,
    val payload: JsonElement
)
