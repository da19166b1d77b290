/*
 * Matches placements whose tag equals the tag of the given placement.
 */
package app.params

import com.minolin.tapsdk.internal.models.TRPlacement

class PlacementTagFilter(val placement: TRPlacement) : (TRPlacement) -> Boolean {
    override fun invoke(p: TRPlacement): Boolean {
        return p.tag == placement.tag
    }
}
