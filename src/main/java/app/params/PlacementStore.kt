/*
 * Looks placements up by tag in a copy-on-write list. getPlacement returns the first match, so
 * with duplicate tags the earliest one wins. An unknown tag gets a new TRPlacement carrying error
 * code 1003 and no offer, never null.
 */
package app.params

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.models.TRError
import kotlinx.serialization.json.Json
import minolin.errors.ErrorMessages

/**
 * The placements the page has reported, one per tag.
 */
object PlacementStore {
    val placements: MutableList<TRPlacement> = java.util.concurrent.CopyOnWriteArrayList()

    val json = Json {
        ignoreUnknownKeys = true
    }

    /** The stored placement, or one carrying an error when the page has not reported the tag. */
    fun getPlacement(tag: String): TRPlacement =
        placements.firstOrNull { it.tag == tag }
            ?: TRPlacement(tag, TRError(1003, ErrorMessages.getMessage(4)))
}
