/*
 * Builds per-room subject strings and gzip-compresses text into bytes.
 */
package app.messaging

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object MessageUtils {
    fun buildClientSubject(roomId: String, event: String): String {
        // For room r1 and event join this yields messages.r1.client.join.
        return "messages.$roomId.client.$event"
    }

    fun buildServerWildcard(roomId: String): String {
        return "messages.$roomId.server.>"
    }

    fun gzipCompress(data: String): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream(data.length)
        // The gzip stream must close, which writes its trailer, before the buffer is copied out.
        GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
            gzipOutputStream.write(data.toByteArray())
        }
        val compressed = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return compressed
    }
}
