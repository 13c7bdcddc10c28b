package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.app.Application
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uts.sdk.modules.LPTencentFace.GetSDKVersionOptions
import uts.sdk.modules.LPTencentFace.LpTencentFaceEvent
import uts.sdk.modules.LPTencentFace.LpTencentFaceStartOptions
import uts.sdk.modules.LPTencentFace.StartVerifyOptions
import uts.sdk.modules.LPTencentFace.getSDKVersion
import uts.sdk.modules.LPTencentFace.startVerify
import uts.sdk.modules.limeRecorder.LimeRecorderManagerStartOption
import uts.sdk.modules.limeRecorder.getRecorderManager
import uts.sdk.modules.limeStreamAudio.StreamAudioPlayerFailImpl
import uts.sdk.modules.limeStreamAudio.getStreamAudioPlayer

/**
 * The program's start: plays the host app's part for the three modules under Robolectric, which
 * stands in for Android, and prints every callback it gets. Not a test: it asserts nothing.
 * Run it with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private var ended = 0

    /** Runs the main Looper, where the modules post their callbacks, until `flows` have ended. */
    private fun runUntilEnded(flows: Int, atLeastMillis: Long = 0) {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < 10000 && (ended < flows || System.currentTimeMillis() - start < atLeastMillis)) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun face(name: String) = fun(event: LpTencentFaceEvent) {
        println("face $name: ${event.event} success=${event.success} orderNo=${event.orderNo} " +
            "version=${event.version} error=${event.error?.code}")
    }

    @Test
    fun run() {
        // The host: an activity handed to the runtime, the microphone permission allowed, a microphone.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        shadowOf(activity.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ToneMicrophone().install()

        // A page: face verification.
        getSDKVersion(GetSDKVersionOptions(success = face("getSDKVersion success")))
        startVerify(StartVerifyOptions(
            params = LpTencentFaceStartOptions(appId = "demo-app", orderNo = "order-0001", userId = "user-1",
                nonce = "nonce-1", sign = "sign-1", licence = "licence-1"),
            onEvent = face("onEvent"),
            success = { face("success")(it); ended++ },
            fail = { face("fail")(it); ended++ }))
        runUntilEnded(1)

        // A page: the streaming PCM player, a tone written once as bytes and once as Base64.
        val player = getStreamAudioPlayer()
        player.onStarted { println("player onStarted") }
        player.onProgress { current, total -> println("player onProgress: $current ms of $total ms") }
        player.onCompleted { println("player onCompleted"); ended++ }
        player.onError { println("player onError: ${(it as StreamAudioPlayerFailImpl).errMsg}"); ended++ }
        ShadowLooper.idleMainLooper()
        val tone = ToneMicrophone.tone(0, 22050)
        player.writeData(tone)
        player.writeBase64(Base64.encodeToString(tone, Base64.NO_WRAP))
        player.play()
        player.finishWrite()
        runUntilEnded(2)
        player.dispose()

        // A page: about a second of WAV recording in 8 KB frames.
        val recorder = getRecorderManager()
        recorder.onStart { println("recorder onStart: ${it.errMsg}") }
        recorder.onFrameRecorded {
            println("recorder onFrameRecorded: ${Base64.decode(it.frameBufferBase64, Base64.NO_WRAP).size} bytes, isLastFrame=${it.isLastFrame}")
        }
        recorder.onStop {
            println("recorder onStop: ${it.tempFilePath}, ${it.fileSize} bytes, ${it.duration} s")
            ended++
        }
        recorder.onError { println("recorder onError: ${it.errMsg}"); ended++ }
        recorder.start(LimeRecorderManagerStartOption(format = "wav", sampleRate = 16000, numberOfChannels = 1, frameSize = 8))
        runUntilEnded(2, atLeastMillis = 1000)
        recorder.stop()
        runUntilEnded(3)
    }
}
