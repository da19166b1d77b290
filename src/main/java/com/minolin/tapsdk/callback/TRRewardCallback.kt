/*
 * Receives rewards as a list, so one call may deliver several.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

public fun interface TRRewardCallback {
    public fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}
