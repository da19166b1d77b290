/*
 * Keeps the latest toggle for each name. update removes every entry with the same name before
 * adding, so a repeated name replaces the old entry instead of duplicating it.
 */
package app.params

import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import kotlinx.serialization.json.Json

/**
 * The SDK feature toggles the page has set, one per name.
 */
object FeatureToggles {
    val toggles: MutableList<TRSdkFeatureToggle> = java.util.concurrent.CopyOnWriteArrayList()

    val json = Json {
        ignoreUnknownKeys = true
    }

    fun update(toggle: TRSdkFeatureToggle) {
        toggles.removeAll { it.name == toggle.name }
        toggles.add(toggle)
    }
}
