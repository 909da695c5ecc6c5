package app.rtc

import android.util.Log

/**
 * Logging helper bound to a single tag.
 *
 * Usage:
 *   val log = LoggerFactory.create("ComponentName")
 *   Logger.info(log, "message")
 *   Logger.debug(log, "debug message")
 *   Logger.error(log, "error message")
 */
class Logger(val tag: String) {
    /**
     * Static helpers take the Logger explicitly; the instance methods below write under this tag.
     */
    companion object {
        fun debug(logger: Logger, message: String) {
            Log.d(logger.tag, message)
        }

        fun info(logger: Logger, message: String) {
            Log.i(logger.tag, message)
        }

        fun error(logger: Logger, message: String) {
            Log.e(logger.tag, message)
        }
    }

    fun v(message: String) {
        Log.v(tag, message)
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun info(message: String) {
        Log.i(tag, message)
    }

    fun error(message: String, e: Exception? = null) {
        Log.e(tag, message, e)
    }

    /**
     * Passing e also logs its stack trace; without it only the message is written.
     */
    fun warn(message: String, e: Exception? = null) {
        if (e != null) {
            Log.w(tag, message, e)
        } else {
            Log.w(tag, message)
        }
    }
}
