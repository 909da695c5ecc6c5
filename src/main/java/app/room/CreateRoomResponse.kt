/*
 * Holds a created room's id, optional welcome audio URL and ICE servers.
 */
package app.room

data class CreateRoomResponse(
  val id: String,
  val audioWelcomeUrl: String?,
  val iceServers: List<IceServerConfig>?,
)
