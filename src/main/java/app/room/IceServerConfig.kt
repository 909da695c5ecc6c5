/*
 * Describes one ICE server: its URLs plus optional username and credential.
 */
package app.room

data class IceServerConfig(val urls: List<String>, val username: String?, val credential: String?)
