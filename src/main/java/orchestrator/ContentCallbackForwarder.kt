/*
 * Relays content shown and dismissed events, with their placement tag, to the orchestrator's
 * content callback read at each call; events are dropped while that callback is null.
 */
package orchestrator

import com.minolin.tapsdk.callback.TRContentCallback

internal class ContentCallbackForwarder(
    private val orchestrator: Orchestrator
): TRContentCallback {
    override fun onMinoLinContentShown(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentShown(placementTag)
    }

    override fun onMinoLinContentDismissed(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentDismissed(placementTag)
    }
}
