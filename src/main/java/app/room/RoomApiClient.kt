/*
 * Turns a CreateRoom JSON object into a CreateRoomResponse, building one IceServerConfig per ICE
 * server entry, and logs a summary through LOG, the logger that CreateRoomCall also uses.
 */
package app.room

import app.rtc.LoggerFactory
import org.json.JSONObject

class RoomApiClient {
  fun parseCreateRoomResponse(obj: JSONObject): CreateRoomResponse {
    // A missing id throws a JSONException, so no response is built without one.
    val id = obj.getString("id")
    val audioWelcomeUrl = obj.optString("audioWelcomeUrl", null)

    val iceServers = mutableListOf<IceServerConfig>()
    if (obj.has("iceServers")) {
      val iceServersArray = obj.getJSONArray("iceServers")
      for (i in 0 until iceServersArray.length()) {
        val iceServer = iceServersArray.getJSONObject(i)
        val urls = mutableListOf<String>()
        // Each entry must carry a urls array; a missing one throws and aborts the whole parse.
        val urlsArray = iceServer.getJSONArray("urls")
        for (j in 0 until urlsArray.length()) {
          urls.add(urlsArray.getString(j))
        }
        val username = iceServer.optString("username", null)
        val credential = iceServer.optString("credential", null)
        iceServers.add(IceServerConfig(urls = urls, username = username, credential = credential))
      }
    }

    val result =
      CreateRoomResponse(
        id = id,
        audioWelcomeUrl = audioWelcomeUrl,
        iceServers = iceServers.takeIf { it.isNotEmpty() },
      )
    LOG.info(
      "Parsed CreateRoom response - roomId: $id, hasWelcomeAudio: ${audioWelcomeUrl != null}, iceServers: ${iceServers.size}"
    )
    return result
  }

  companion object {
    val LOG = LoggerFactory.create("RoomApiClient")
  }
}
