package app.rtc

data class TrackObject(
    val location: String,
    val mid: String,
    val trackName: String,
) {
    // Tracks described here are always local ones.
    constructor(mid: String, trackName: String) : this("local", mid, trackName)
}
