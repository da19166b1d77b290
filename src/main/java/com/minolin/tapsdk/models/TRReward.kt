/*
 * Missing fields decode to null, except reward_amount, which defaults to 0, so an absent amount
 * reads as zero.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TRReward(
    @SerialName("transaction_identifier")
    val transactionIdentifier: String? = null,
    @SerialName("placement_tag")
    val placementTag: String? = null,
    @SerialName("currency_name")
    val currencyName: String? = null,
    @SerialName("reward_amount")
    val rewardAmount: Int = 0
)
