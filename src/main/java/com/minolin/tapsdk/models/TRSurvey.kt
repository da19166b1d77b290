/*
 * survey_identifier is required and decoding fails without it; length, reward amount and currency
 * may be absent and stay null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TRSurvey(
    @SerialName("survey_identifier")
    val surveyIdentifier: String,
    @SerialName("length_in_minutes")
    val lengthInMinutes: Int? = null,
    @SerialName("reward_amount")
    val rewardAmount: Int? = null,
    @SerialName("currency_name")
    val currencyName: String? = null
)
