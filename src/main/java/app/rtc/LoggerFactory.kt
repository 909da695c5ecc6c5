package app.rtc

/**
 * Factory for creating component-specific Logger instances.
 * Provides a consistent tag prefix for all loggers.
 */
object LoggerFactory {
    fun create(tag: String): Logger {
        // Each tag gets the "Telvarel:" prefix; for example "AudioPlayer" becomes
        // "Telvarel:AudioPlayer".
        return Logger("Telvarel:$tag")
    }
}
