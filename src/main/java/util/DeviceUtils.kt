/*
 * Reads display sizes in dp from the configuration. isTablet uses the context's smallest width, so
 * 600 dp counts and 599 does not. isLandscapeTablet reads the system resources instead, needs no
 * context, and also requires landscape orientation.
 */
package util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/** Reads the device's display. */
object DeviceUtils {
    private const val TABLET_MIN_WIDTH_DP = 600

    /** The display's width and height in dp, e.g. "411x891". */
    fun displayDimensions(context: Context): String {
        val configuration = context.resources.configuration
        return "${configuration.screenWidthDp}x${configuration.screenHeightDp}"
    }

    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    fun isLandscapeTablet(): Boolean {
        val configuration = Resources.getSystem().configuration
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP &&
            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
