/*
 * Drives the recorder from getRecorderManager under Robolectric, with ToneMicrophone as the audio
 * source and RECORD_AUDIO granted before each test. Sleeping lets the recorder read paced audio in
 * real time, and idling the main Looper delivers the listener calls into events and stopped. The
 * tests compare written files and frames byte for byte with what the microphone handed out. They
 * read the MediaRecorder path through a private field and cover pause, resume, cancel, the off
 * calls and a denied permission.
 */
package uts.sdk.modules.limeRecorder

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.MediaRecorder
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uts.sdk.modules.ToneMicrophone

@RunWith(RobolectricTestRunner::class)
class RecorderManagerTest {
    /**
     * One microphone per test instance; its given buffer grows across starts, so a test that
     * records twice takes an offset first.
     */
    private val microphone = ToneMicrophone()
    private lateinit var activity: Activity
    private val events = ArrayList<String>()
    /**
     * The last stop result; each stop overwrites it.
     */
    private var stopped: LimeRecorderManagerOnStopListenerResult? = null

    @Before
    fun handOverActivityAndMicrophone() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        microphone.install()
        grant()
    }

    @After
    fun takeBackActivity() = UTSAndroid.setUniActivity(null)

    /**
     * Also called after a denial, to show the same manager can start again.
     */
    private fun grant() = shadowOf(activity.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** A manager with a listener of every kind that notes the event. */
    private fun manager(): LimeRecorderManager {
        // onFrameRecorded is left out here; the frame test adds its own listener.
        val manager = getRecorderManager()
        manager.onStart { events.add("start") }
        manager.onPause { events.add("pause") }
        manager.onResume { events.add("resume") }
        manager.onCancel { events.add("cancel") }
        manager.onError { events.add("error:" + it.errMsg) }
        manager.onStop { events.add("stop"); stopped = it }
        return manager
    }

    private fun record(millis: Long) {
        // ToneMicrophone sleeps as long as the audio it hands out lasts, so this sleep roughly
        // sets how much audio is recorded.
        Thread.sleep(millis)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Little-endian 32-bit read, the byte order of the WAV header fields checked below.
     */
    private fun int(file: ByteArray, at: Int) = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(at)

    @Test
    fun wavHoldsAHeaderAndExactlyTheRecordedSamples() {
        val manager = manager()
        manager.start(LimeRecorderManagerStartOption(format = "wav", sampleRate = 16000, numberOfChannels = 1))
        record(300)
        manager.stop()
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("start", "stop"), events)
        val file = File(stopped!!.tempFilePath)
        val cache = File(UTSAndroid.getAppCachePath()!!)
        // Files go into a www directory beside the app cache directory.
        assertEquals(File(cache.parentFile, "www"), file.parentFile)
        assertTrue(file.name.endsWith(".wav"))
        val bytes = file.readBytes()
        assertEquals(bytes.size.toLong(), stopped!!.fileSize)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size is the file size minus its 8-byte header; byte 22 holds the channels, 24
        // the rate, and 40 the data size, which is everything after the 44-byte header.
        assertEquals(bytes.size - 8, int(bytes, 4))
        assertEquals(16000, int(bytes, 24))
        assertEquals(1, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(22).toInt())
        assertEquals(bytes.size - 44, int(bytes, 40))
        // The data after the header must equal every byte the microphone gave, with none lost or
        // added.
        assertArrayEquals(microphone.given.toByteArray(), bytes.copyOfRange(44, bytes.size))
        // About 300 ms were recorded; the range allows for timing slack.
        assertTrue(stopped!!.duration.toDouble() in 0.25..1.5)
    }

    @Test
    fun pcmHoldsOnlyTheSamplesAndTwoChannelsRecordStereo() {
        val manager = manager()
        manager.start(LimeRecorderManagerStartOption(format = "pcm", sampleRate = 16000, numberOfChannels = 2))
        record(200)
        manager.stop()
        // The AudioRecord itself was opened with two channels, and the pcm file is the raw samples
        // with no header.
        assertEquals(2, microphone.channelCount)
        assertArrayEquals(microphone.given.toByteArray(), File(stopped!!.tempFilePath).readBytes())
    }

    @Test
    fun aacRecordsThroughMediaRecorderWithTheOptions() {
        val manager = manager()
        // With no format given, the MediaRecorder path is taken, and its settings are read from
        // the private mediaRecorder field.
        manager.start(LimeRecorderManagerStartOption(sampleRate = 44100, numberOfChannels = 1, encodeBitRate = 96000))
        val field = RecorderManagerImpl::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }
        val recorder = shadowOf(field.get(manager) as MediaRecorder)
        assertEquals(44100, recorder.audioSamplingRate)
        assertEquals(1, recorder.audioChannels)
        assertEquals(96000, recorder.audioEncodingBitRate)
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.audioEncoder)
        // Only one start event is expected overall, so this second start() while recording adds
        // none.
        manager.start()
        record(100)
        manager.stop()
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("start", "stop"), events)
        assertTrue(stopped!!.tempFilePath.endsWith(".aac"))
        // The .aac file is expected to be empty here.
        assertEquals(0L, stopped!!.fileSize)
    }

    @Test
    fun durationLeavesOutPausedTimeOnBothPaths() {
        for (format in listOf("wav", "aac")) {
            val manager = manager()
            // Only the format is given, so the default rate and channels apply.
            manager.start(LimeRecorderManagerStartOption(format = format))
            record(200)
            manager.pause()
            // The 1000 ms pause must not count: about 400 ms of wav and 200 ms of aac are
            // recorded, which falls between 0.15 and 0.9 s.
            record(1000)
            if (format == "wav") {
                // start() on a paused wav recording resumes it and fires resume, not start.
                manager.start()
                record(200)
            }
            manager.stop()
            val duration = stopped!!.duration.toDouble()
            assertTrue("$format: $duration", duration >= 0.15 && duration < 0.9)
        }
        // The aac round stops while paused, so it shows no resume.
        assertEquals(listOf("start", "pause", "resume", "stop", "start", "pause", "stop"), events)
    }

    @Test
    fun framesCarryEverySampleAndTheLastFrameTheRest() {
        // frameSize 1 KB sends a frame every two 640-byte reads; 100 KB leaves all for the last frame.
        for ((frameSize, disableFileOutput) in listOf(1 to false, 100 to true)) {
            val frames = ArrayList<LimeRecorderManagerOnFrameRecordedListenerResult>()
            val manager = manager()
            // Locked because frames may be delivered off the test thread.
            manager.onFrameRecorded { synchronized(frames) { frames.add(it) } }
            // Bytes given in the previous round are skipped when comparing.
            val before = microphone.given.size()
            manager.start(LimeRecorderManagerStartOption(format = "pcm", sampleRate = 16000, frameSize = frameSize,
                disableFileOutput = disableFileOutput))
            record(300)
            manager.stop()
            ShadowLooper.idleMainLooper()

            val joined = ByteArrayOutputStream()
            // A stable sort on isLastFrame keeps arrival order and moves the last frame to the
            // end.
            for (frame in frames.sortedBy { it.isLastFrame }) {
                val bytes = Base64.decode(frame.frameBufferBase64, Base64.NO_WRAP)
                // Every frame but the last holds at least frameSize KB, which is 1024 bytes here.
                assertTrue(frame.isLastFrame || bytes.size >= 1024)
                joined.write(bytes)
            }
            val given = microphone.given.toByteArray()
            assertArrayEquals(given.copyOfRange(before, given.size), joined.toByteArray())
            if (disableFileOutput) {
                // With 100 KB and no file output, the 300 ms (about 9600 bytes at 16000 Hz, 32000
                // bytes per second) all arrive in the last frame, and the reported size is 0.
                assertTrue(frames.single().isLastFrame)
                assertEquals(0L, stopped!!.fileSize)
            } else {
                // At 1 KB, about 9600 bytes make several 1280-byte frames of two 640-byte reads
                // each.
                assertTrue(frames.size > 2)
            }
        }
    }

    @Test
    fun cancelDeletesTheFileAndOffRemovesListeners() {
        val manager = manager()
        manager.start(LimeRecorderManagerStartOption(format = "wav"))
        record(100)
        // The single file in www is the one this recording writes.
        val file = File(File(UTSAndroid.getAppCachePath()!!).parentFile, "www").listFiles()!!.single()
        manager.cancel()
        assertFalse(file.exists())

        // onError stays registered and the rest are removed, so the second run below must add
        // nothing to events.
        manager.offStart()
        manager.offPause()
        manager.offResume()
        manager.offCancel()
        manager.offStop()
        manager.start(LimeRecorderManagerStartOption(format = "wav"))
        manager.pause()
        manager.resume()
        manager.stop()
        manager.start(LimeRecorderManagerStartOption(format = "wav"))
        manager.cancel()
        ShadowLooper.idleMainLooper()
        // Only the first recording's start and cancel remain.
        assertEquals(listOf("start", "cancel"), events)
    }

    @Test
    fun deniedPermissionReportsAnErrorAndLeavesTheManagerIdle() {
        shadowOf(activity.application as Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val manager = manager()
        manager.start(LimeRecorderManagerStartOption(format = "wav"))
        ShadowLooper.idleMainLooper()
        // A denied permission gives the error "权限不足" and no start event.
        assertEquals(listOf("error:权限不足"), events)

        grant()
        manager.start(LimeRecorderManagerStartOption(format = "wav"))
        record(100)
        manager.stop()
        // After granting, the same manager records normally, so the failed start left it idle.
        assertEquals(listOf("error:权限不足", "start", "stop"), events)
    }
}
