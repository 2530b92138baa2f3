/*
 * Random-access byte storage with a known length, read and written at byte offsets.
 */
package my.jalvotix.shared.traffic

import java.io.IOException

interface TrafficFile {
    val length: Long
    fun read(position: Long, size: Int): ByteArray

    @Throws(IOException::class)
    fun write(position: Long, bytes: ByteArray)
}
