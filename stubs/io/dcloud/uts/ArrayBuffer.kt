// Stand-in for the host app runtime's JS ArrayBuffer (see UTSObject.kt).
package io.dcloud.uts

import java.nio.ByteBuffer

/** JS ArrayBuffer: a fixed block of bytes, zero-filled when made by size. */
open class ArrayBuffer(size: Int) {
    private val bytes = ByteArray(size)

    /** A view of all the bytes, from position 0; writes through it change the buffer. */
    fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
}
