/*
 * Does nothing until a controller exists. Otherwise it swaps the JavaScript interface's reward
 * callback and then tells the Orchestrator, including when the callback is null.
 */
package minolin.bridge

import com.minolin.tapsdk.callback.TRRewardCallback
import orchestrator.Orchestrator

/**
 * Allows the developer to switch the rewardCallback
 */
class RewardListenerAction(val rewardCallback: TRRewardCallback?) :
    () -> Unit {
    override operator fun invoke() {
        val controller = MinoLinSdk.controller ?: return
        controller.jsInterface?.resetRewardCallback(rewardCallback)
        Orchestrator.notifyRewardCallbackAvailability(rewardCallback)
    }
}
