/*
 * Logs the command name first. On the main thread the action runs at once, before send returns.
 * From any other thread it is posted to the main looper and runs after send returns.
 */
package core

import android.os.Handler
import android.os.Looper
import logging.TRLogger

/**
 * Runs the SDK's public commands on the main thread, where the controller and its web view live.
 */
object CommandBus {
    fun send(name: String, action: () -> Unit) {
        TRLogger.log("command", name)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}
