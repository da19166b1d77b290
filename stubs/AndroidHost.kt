/*
 * STAND-IN for the Android host, not a device: under Robolectric nothing starts the activities the
 * SDK asks for, nor ends the ones that finish. This runs the main looper beside the SDK's
 * background work, starts each activity asked for and destroys each finished one, as Android does.
 */
package stubs

import android.app.Activity
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AndroidHost {
    val started = mutableListOf<ActivityController<out Activity>>()

    /** Runs until [done] holds, or for [timeoutMillis] at most; returns whether it held. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            startAndEndActivities()
            if (done()) return true
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
        return done()
    }

    /** Lets queued and background work settle. */
    fun settle() {
        runUntil(300)
    }

    fun <T : Activity> launch(activityClass: Class<T>): T =
        Robolectric.buildActivity(activityClass).setup().also { started.add(it) }.get()

    private fun startAndEndActivities() {
        val application = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(application).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() takes the new activity straight to resumed, but the launching activity is
            // never paused, unlike Android, which pauses the foreground activity before resuming
            // the new one.
            started.add(Robolectric.buildActivity(activityClass, intent).setup())
        }
        started.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    inline fun <reified T : Activity> activity(): T? =
        started.map { it.get() }.lastOrNull { it is T && !it.isDestroyed } as T?
}
