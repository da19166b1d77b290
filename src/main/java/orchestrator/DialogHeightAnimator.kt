/*
 * Resizes a dialog window to the height carried by a resize state and pins the window to the
 * bottom start corner. The first resize while dismissEnabled is true clears that flag and animates
 * from the window's current height over 20 ms, with the companion helper rewriting the window
 * attributes on every frame. Later resizes set the height in one step. Each converted height is
 * also saved on the owning dialog wrapper as savedHeight.
 */
package orchestrator

import android.animation.ValueAnimator
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import com.minolin.tapresearchkotlinsdk.R
import orchestrator.state.BackButtonState
import orchestrator.state.ResizeState

internal class DialogHeightAnimator(
    private val webViewDialog: TRDialogNonActivity,
    private val state: BackButtonState,
    private val dialog: Dialog
) {
    fun animate() {
        // Throws if the state is not a ResizeState or if the conversion returns null.
        val newHeight = TRDialogNonActivity.dpToPx((state as ResizeState).height)!!
        webViewDialog.savedHeight = newHeight
        val params = dialog.window?.attributes
        params?.gravity = Gravity.START or Gravity.BOTTOM
        dialog.window?.attributes = params

        if (webViewDialog.dismissEnabled) {
            webViewDialog.dismissEnabled = false
            // A missing window, and so missing attributes, gives a start height of 0.
            val initialHeight = params?.height?:0
            val heightAnimator = ValueAnimator.ofInt(initialHeight, newHeight).apply {
                duration = 20
                addUpdateListener {
                    applyAnimatedHeight(params, dialog.window, it)
                }
            }
            // The window animation style is set only when the window is already at the target
            // height; the animator still runs, between two equal values.
            if (params?.height == newHeight)
                params.windowAnimations = R.style.QuickQuestionsAnimation
            heightAnimator.start()
        }
        else {
            params?.height = newHeight
            dialog.window?.attributes = params
        }
    }

    companion object {
        /**
         * Called on each animation frame: it copies the current animated Int into the height and
         * reassigns the attributes so the window picks up the change.
         */
        fun applyAnimatedHeight(
            params: WindowManager.LayoutParams?,
            window: Window?,
            valueAnimator: ValueAnimator
        ) {
            params?.height = valueAnimator.animatedValue as Int
            window?.attributes = params
        }

    }

}
