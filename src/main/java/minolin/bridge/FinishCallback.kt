package minolin.bridge

/**
 * Called when the interstitial dialog has finished.
 */
interface FinishCallback : () -> Unit
