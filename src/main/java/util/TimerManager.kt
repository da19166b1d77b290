/*
 * Both methods synchronize on the object, and start cancels any timer with the same name before
 * posting the new one.
 */
package util

import android.os.Handler
import android.os.Looper

/**
 * Named one-shot timers: each runs its action once on the main thread after the delay, unless it
 * is cancelled first. Starting a name again replaces its timer.
 */
object TimerManager {
    const val DELAY_MILLIS = 20_000L

    private val handler = Handler(Looper.getMainLooper())
    private val timers = HashMap<String, Runnable>()

    @Synchronized
    fun start(name: String, action: () -> Unit) {
        cancel(name)
        val runnable = Runnable {
            // The runnable drops its own entry under the same lock before the action runs. The
            // action may therefore start its name again, and a cancel after the timer fires finds
            // nothing.
            synchronized(this) { timers.remove(name) }
            action()
        }
        timers[name] = runnable
        handler.postDelayed(runnable, DELAY_MILLIS)
    }

    @Synchronized
    fun cancel(name: String) {
        timers.remove(name)?.let { handler.removeCallbacks(it) }
    }
}
