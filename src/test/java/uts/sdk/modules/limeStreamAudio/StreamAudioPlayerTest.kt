/*
 * Drives the streaming PCM player under Robolectric and listens at the speaker, where every
 * AudioTrack write reaches a listener that keeps the bytes, rate and play state. Writes are played
 * off the test thread while listener calls arrive through the main Looper, so the tests wait with
 * runUntil or a short sleep and idle. Progress is in milliseconds, at 44100 bytes per second at
 * the default rate, as the byte counts below show. Private fields are read by reflection for the
 * track and the volume.
 */
package uts.sdk.modules.limeStreamAudio

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import android.util.Base64
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StreamAudioPlayerTest {
    private val played = ByteArrayOutputStream()
    private var playedRate = 0
    private var playedState = 0
    /**
     * Runs for each AudioTrack write; the lock pairs with playedBytes and with the reads in the
     * rate test.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track: AudioTrack, bytes: ByteArray, format: AudioFormat ->
        synchronized(played) {
            played.write(bytes)
            playedRate = format.sampleRate
            playedState = track.playState
        }
    }
    private val events = ArrayList<String>()
    /**
     * Error payloads in order; the tests check their codes.
     */
    private val errors = ArrayList<StreamAudioPlayerFail>()

    @Before
    fun listenToTheSpeaker() = ShadowAudioTrack.addAudioDataListener(speaker)

    @After
    fun stopListening() = ShadowAudioTrack.removeAudioDataListener(speaker)

    private fun playedBytes() = synchronized(played) { played.toByteArray() }

    /**
     * Bytes differ by seed, so a wrong order or a mix of writes shows up in the comparison.
     */
    private fun pcm(size: Int, seed: Int) = ByteArray(size) { (it * 7 + seed).toByte() }

    /** Runs the main Looper until done holds, for at most five seconds. */
    private fun runUntil(done: () -> Boolean) {
        // Each pass idles first, so a condition that is already met needs no sleep; on timeout the
        // events go into the message.
        val end = System.currentTimeMillis() + 5000
        do {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out; events: $events")
    }

    /** A player whose built track is ready, with every listener noting its event. */
    private fun player(): StreamAudioPlayer {
        val player = getStreamAudioPlayer()
        player.onStarted { events.add("started") }
        player.onPaused { events.add("paused") }
        player.onResumed { events.add("resumed") }
        player.onStopped { events.add("stopped") }
        player.onCompleted { events.add("completed") }
        player.onError { errors.add(it) }
        player.onProgress { current, total -> events.add("progress ${current.toDouble()}/${total.toDouble()}") }
        // Lets the posted track build run, so the track exists before any write.
        ShadowLooper.idleMainLooper()
        return player
    }

    private fun pause() {
        // Gives playback time to act before the callbacks are delivered.
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun writtenPcmReachesTheTrackWithProgressThenCompletes() {
        val player = player()
        val first = pcm(22050, 1)
        val second = pcm(22050, 2)
        val third = pcm(44100, 3)
        player.writeData(first)
        player.play()
        // 22050 bytes at 44100 bytes per second is 500 ms, for both current and total.
        runUntil { "progress 500.0/500.0" in events }
        // paused while writing, so that each progress sees whole writes
        player.pause()
        val buffer = ArrayBuffer(second.size)
        buffer.toByteBuffer().put(second)
        player.writeData(buffer)
        player.writeBase64(Base64.encodeToString(third, Base64.NO_WRAP))
        player.finishWrite()
        player.resume()
        runUntil { "completed" in events }

        assertEquals("started", events.first())
        // The total grows to 22050 + 22050 + 44100 = 88200 bytes, or 2000 ms, and the last
        // progress before completed reaches it.
        assertEquals("progress 2000.0/2000.0", events[events.indexOf("completed") - 1])
        assertArrayEquals(first + second + third, playedBytes())

        // After completing, a new stream starts over: 4410 bytes give a total of 100 ms, not 2100.
        player.writeData(pcm(4410, 4))
        player.play()
        player.finishWrite()
        runUntil { events.count { it == "completed" } == 2 }
        assertEquals("progress 100.0/100.0", events[events.size - 2])
    }

    @Test
    fun pauseResumeStopVolumeAndDisposeControlPlayback() {
        val player = player()
        player.play()
        player.pause()
        // Data written while paused is held back until resume.
        player.writeData(pcm(1000, 1))
        pause()
        assertEquals(0, playedBytes().size)
        player.resume()
        runUntil { playedBytes().size == 1000 }

        player.pause()
        player.writeData(pcm(1000, 2))
        // a stream that stop() ends leaves no finishWrite behind for the next one
        player.finishWrite()
        player.stop()
        player.play()
        pause()
        // stop drops the second 1000 bytes, so playing again plays none of them.
        assertEquals(1000, playedBytes().size)
        // 1000 / 44.1 = 22.675736961451246 ms; the stream ended by stop never completes.
        assertEquals(listOf("started", "paused", "resumed", "progress 22.675736961451246/22.675736961451246",
            "paused", "stopped", "started"), events)

        val volume = StreamAudioPlayerImpl::class.java.getDeclaredField("volume").apply { isAccessible = true }
        // setVolume clamps the value into the range 0 to 1.
        player.setVolume(1.5)
        assertEquals(1.0, (volume.get(player) as Number).toDouble(), 0.0)
        player.setVolume(-0.2)
        assertEquals(0.0, (volume.get(player) as Number).toDouble(), 0.0)

        player.dispose()
        pause()
        events.clear()
        // After dispose, writes and play neither sound nor fire events.
        player.writeData(pcm(1000, 3))
        player.play()
        pause()
        assertEquals(1000, playedBytes().size)
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun setSampleRateRebuildsTheTrackAndRejectsNonPositiveRates() {
        // a rate set before the first track is built still releases that track
        val early = getStreamAudioPlayer()
        early.setSampleRate(44100)
        // Runs only the first posted task, which builds the track, so its reference can be read
        // before the rate change runs.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val firstTrack = StreamAudioPlayerImpl::class.java.getDeclaredField("audioTrack")
            .apply { isAccessible = true }.get(early) as AudioTrack
        ShadowLooper.idleMainLooper()
        // The rate change released that first track.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstTrack.state)

        val player = player()
        player.setSampleRate(44100)
        ShadowLooper.idleMainLooper()
        // At 44100 Hz the byte rate doubles to 88200 per second, so these bytes make 1000 ms.
        player.writeData(pcm(88200, 1))
        player.play()
        runUntil { "progress 1000.0/1000.0" in events }
        assertEquals(44100, playedRate)

        // a rate set while playing rebuilds a track that plays
        player.setSampleRate(22050)
        ShadowLooper.idleMainLooper()
        player.writeData(pcm(4410, 2))
        runUntil { synchronized(played) { playedRate == 22050 } }
        // The rebuilt track keeps playing without another play().
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, synchronized(played) { playedState })

        player.setSampleRate(0)
        ShadowLooper.idleMainLooper()
        // A rate of 0 is refused with errCode 9000002.
        assertEquals(9000002, errors.single().errCode)
    }

    @Test
    fun unreadableDataReportsWriteFailure() {
        val player = player()
        // A String is not audio data and the Base64 text is malformed; each gives one write error.
        player.writeData("not audio")
        player.writeBase64("*not base64*")
        ShadowLooper.idleMainLooper()
        assertEquals(2, errors.size)
        for (error in errors) {
            error as StreamAudioPlayerFailImpl
            assertEquals(9000006, error.errCode)
            assertEquals("写入数据失败", error.errMsg)
            assertEquals("lime-stream-audio", error.errSubject)
        }
        // A code with no message of its own yields an empty errMsg.
        assertEquals("", (createStreamAudioPlayerFail(1) as StreamAudioPlayerFailImpl).errMsg)
    }

    @Test
    fun jsProxyDrivesThePlayerAndCallsBackJs() {
        // The bridge turns what getStreamAudioPlayerByJs returns into the proxy instance.
        val proxy = UTSBridge.getJavaScriptClassInstance(getStreamAudioPlayerByJs()) as StreamAudioPlayerByJsProxy
        val started = UTSCallback { events.add("started") }
        proxy.onStartedByJs(started)
        val wrapper = started.fnJS
        proxy.onStartedByJs(started)
        // Registering the same callback twice keeps its first fnJS wrapper.
        assertSame(wrapper, started.fnJS)
        proxy.onCompletedByJs(UTSCallback { events.add("completed") })
        proxy.onProgressByJs(UTSCallback { events.add("progress ${it[0]}/${it[1]}") })
        proxy.onErrorByJs(UTSCallback { errors.add(it[0] as StreamAudioPlayerFail) })
        ShadowLooper.idleMainLooper()

        proxy.writeDataByJs(pcm(44100, 1))
        // A number is not audio data; it gives the single 9000006 error below while the earlier
        // bytes still play.
        proxy.writeDataByJs(42)
        proxy.playByJs()
        proxy.finishWriteByJs()
        runUntil { "completed" in events }
        // Through the bridge, progress arrives as whole numbers, 1000 rather than 1000.0, for the
        // 44100 bytes.
        assertEquals(listOf("started", "progress 1000/1000", "completed"), events)
        assertEquals(9000006, errors.single().errCode)

        var ran = false
        // runByJs runs the callback before it returns.
        MyRunnableByJs(UTSCallback { ran = true }).runByJs()
        assertTrue(ran)
    }
}
