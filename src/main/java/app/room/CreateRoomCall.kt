package app.room

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Calls the CreateRoom API and returns the parsed CreateRoomResponse.
 *
 * Failures are logged and rethrown; a non-200 response throws an Exception
 * carrying the status code and the error body.
 */
class CreateRoomCall(
  private val publicKey: String,
  private val client: RoomApiClient,
  private val roomApiUrl: String,
) {
  private val _log = RoomApiClient.LOG

  /**
   * Blocking network I/O runs on the caller's thread; the function never suspends itself.
   */
  suspend operator fun invoke(): CreateRoomResponse {
    _log.info("Creating room with publicKey: $publicKey")
    var connection: HttpURLConnection? = null
    try {
      val url = URL("$roomApiUrl/rooms.v1.RoomService/CreateRoom")
      connection = url.openConnection() as HttpURLConnection
      connection.apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
        connectTimeout = 10000
        readTimeout = 10000
        doOutput = true
        doInput = true
      }

      // Build JSON request body
      val jsonBody = JSONObject().apply { put("publicKey", publicKey) }

      // Send request
      OutputStreamWriter(connection.outputStream).use { writer ->
        writer.write(jsonBody.toString())
        writer.flush()
      }

      // Reading responseCode sends the request and waits for the status line.
      val responseCode = connection.responseCode
      Log.d(_log.tag, "CreateRoom API response code: $responseCode")

      // Only 200 counts as success; any other status, including other 2xx, goes to the error
      // branch.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        // Read response
        val response =
          BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use {
            it.readText()
          }

        // The body carries ICE server credentials, so only its size is logged
        Log.d(_log.tag, "CreateRoom API response received (${response.length} chars)")

        val json = JSONObject(response)
        return client.parseCreateRoomResponse(json)
      } else {
        // errorStream can be null when the server sent no body, hence the fallback text.
        val error =
          connection.errorStream?.let {
            BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
          } ?: "Unknown error"
        throw Exception("CreateRoom API failed with code $responseCode: $error")
      }
    } catch (e: Exception) {
      // Every failure, including the non-200 exception thrown above, is logged once here and
      // rethrown unchanged.
      Log.e(_log.tag, "Failed to create room", e)
      throw e
    } finally {
      // Runs on success and failure alike, so the connection is released even after a throw.
      connection?.disconnect()
    }
  }
}
