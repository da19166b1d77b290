/*
 * Positions a frame on tablets only, using density-independent units derived from the system
 * display metrics; other devices leave the frame untouched. The frame is centred horizontally, and
 * y is taken from the landscape or portrait tablet offset. A frame under 100 units high whose y
 * lies below mid-screen is then moved down to 90% of the screen height.
 */
package orchestrator

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import com.minolin.tapsdk.internal.models.configuration.Frame
import util.DeviceUtils

internal abstract class FramePositioner {

    companion object {
        fun positionFrame(
            context: Activity,
            frame: Frame,
            landscapeTablet: Float?,
            portraitTablet: Float?
        ) {
            if (DeviceUtils.isTablet(context)) {
                // Center the frame horizontally
                val screenWidth =
                    (Resources.getSystem().displayMetrics.widthPixels / Resources.getSystem().displayMetrics.density).toInt()
                // A null width counts as 0; for example, an 800-unit-wide screen and a
                // 600-unit-wide frame give x = 100.
                frame.x = (screenWidth - (frame.width ?: 0f)) / 2f

                // Every case except a landscape tablet receives portraitTablet, whether or not the
                // orientation is portrait; y becomes null if the chosen offset is null.
                frame.y =
                    if (DeviceUtils.isLandscapeTablet()) landscapeTablet
                    else if (Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_PORTRAIT) portraitTablet
                    else portraitTablet

                // Short frames in the lower half of the screen are moved near the bottom.
                if (frame.x != null && frame.y != null && frame.width != null && frame.height != null) {
                    // Calculate the dimensions in DP units
                    val screenHeight = Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density

                    // Example: with a screen height of 1000 units, a frame 80 high at y = 600
                    // passes both tests because 600 > 500, so y becomes 900.
                    if (frame.height!! < 100f && frame.y!! > (screenHeight / 2)) {
                        frame.y = Resources.getSystem().displayMetrics.heightPixels * .90f / Resources.getSystem().displayMetrics.density
                    }
                }
            }
        }
    }
}
