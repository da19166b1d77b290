/*
 * Joins message, type and name with spaces, skipping nulls, and logs the result at error priority
 * under "[TR] " plus the tag, but only when the level is DEBUG.
 */
package logging

import android.util.Log

/**
 * Logs an SDK failure, with the metric it counts towards, to logcat at DEBUG level.
 */
suspend fun ErrorLogCoroutine(
    tag: String,
    message: String,
    throwable: Throwable? = null,
    type: String? = null,
    name: String? = null
) {
    if (LogConfig.level == LogLevel.DEBUG) {
        Log.e("[TR] $tag", listOfNotNull(message, type, name).joinToString(" "), throwable)
    }
}
