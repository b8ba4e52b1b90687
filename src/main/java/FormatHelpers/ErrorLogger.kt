package FormatHelpers

import com.zenvalin.aprsclient.AppLogger

/** Logs a failure as one error line, "<prefix><message>", through the app's logger. */
object ErrorLogger {
    fun logPrefixed(prefix: String, message: String?, logger: AppLogger, tag: String) =
        logger.e(tag, prefix + message)

    fun logError(prefix: String, message: String?, logger: AppLogger, tag: String) =
        logger.e(tag, prefix + message)
}
