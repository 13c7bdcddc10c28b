package uts.sdk.modules

import android.media.AudioRecord
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/**
 * A microphone for Robolectric's AudioRecord: a 440 Hz tone of 16-bit samples, handed out 20 ms
 * at a time and paced like a real device. given holds every byte it handed out.
 */
class ToneMicrophone : ShadowAudioRecord.AudioRecordSourceProvider {
    val given = ByteArrayOutputStream()
    var channelCount = 0

    override fun get(audioRecord: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        channelCount = audioRecord.channelCount
        val byteRate = audioRecord.sampleRate * audioRecord.channelCount * 2
        var offset = 0
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                val chunk = tone(offset, minOf(sizeInBytes, byteRate / 50))
                offset += chunk.size
                Thread.sleep(chunk.size * 1000L / byteRate)
                buffer.duplicate().apply { clear() }.put(chunk)
                given.write(chunk)
                return chunk.size
            }
        }
    }

    fun install() = ShadowAudioRecord.setSourceProvider(this)

    companion object {
        /** size bytes of the tone (at 16000 Hz), starting offset bytes in. */
        fun tone(offset: Int, size: Int): ByteArray {
            val samples = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until size / 2) {
                samples.putShort((sin(2 * PI * 440 * (offset / 2 + i) / 16000) * 8000).toInt().toShort())
            }
            return samples.array()
        }
    }
}
