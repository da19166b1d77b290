/*
 * log writes the message alone when detail is empty and "message: detail" otherwise, so
 * log("command", "show") writes "command: show". register logs "tag -> ClassName".
 */
package logging

import android.util.Log

/**
 * The SDK's debug log: written to logcat at DEBUG level only.
 */
object TRLogger {
    fun log(message: String, detail: String = "") {
        if (LogConfig.level == LogLevel.DEBUG) {
            Log.d("[TR] TRLog", if (detail.isEmpty()) message else "$message: $detail")
        }
    }

    /** Notes the class that logs under the tag. */
    fun register(tag: String, owner: Any) {
        log("register", "$tag -> ${owner.javaClass.simpleName}")
    }
}
