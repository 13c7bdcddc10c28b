package uts.sdk.modules.limeRecorder

import android.util.Base64
import java.nio.ByteBuffer

object Base64Utils {
    /**
     * The buffer's remaining bytes as NO_WRAP base64; the buffer's position is left where it was.
     */
    fun byteBufferToBase64(buffer: ByteBuffer): String {
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
