/*
 * LogConfig.level starts at NONE, so nothing is logged until it is set to DEBUG.
 */
package logging

/** The page's log level indexes these values. */
enum class LogLevel {
    NONE,
    DEBUG
}

object LogConfig {
    var level: LogLevel = LogLevel.NONE
}
