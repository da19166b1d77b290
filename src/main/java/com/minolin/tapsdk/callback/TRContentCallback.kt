/*
 * A host-side listener told, by placement tag, when content appears and disappears.
 */
package com.minolin.tapsdk.callback

public interface TRContentCallback {
    public fun onMinoLinContentShown(placementTag: String)

    public fun onMinoLinContentDismissed(placementTag: String)
}
