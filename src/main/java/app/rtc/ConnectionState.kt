package app.rtc

/** States of a voice session, as the overlay shows them. */
enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    LISTENING,
    SPEAKING,
    /**
     * A lost connection also ends here, with the text Disconnected.
     */
    ERROR,
    DISCONNECTED,
}
