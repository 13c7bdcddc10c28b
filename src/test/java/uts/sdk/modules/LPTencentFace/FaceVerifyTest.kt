/*
 * Checks the face module's public calls against the SDK under Robolectric, with an activity handed
 * over before each test and taken back after it. startVerify and startVerifyByJs deliver through
 * the main Looper, so each call is followed by idling it before the collected events and results
 * are read. buildSDKBundle and FaceResultListener are checked directly, without a start. A
 * finished verification is expected to release the SDK, which assertReleased proves by seeing a
 * fresh start fail for want of a login.
 */
package uts.sdk.modules.LPTencentFace

import android.app.Activity
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FaceVerifyTest {
    /**
     * Every onEvent payload, in arrival order; the tests read error codes and fields from it.
     */
    private val events = ArrayList<LpTencentFaceEvent>()
    /**
     * Which final callback ran, as "success:" or "fail:" plus the event name or order number.
     */
    private val results = ArrayList<String>()

    @Before
    fun handOverActivity() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Clearing the activity keeps a test that removes or relies on it from affecting the next one.
     */
    @After
    fun takeBackActivity() = UTSAndroid.setUniActivity(null)

    /**
     * The empty-sign and missing-faceId cases below go through these defaults, and mode null
     * leaves the mode unset.
     */
    private fun params(mode: String? = null, faceId: String? = null, sign: String = "sign-1") =
        LpTencentFaceStartOptions(mode = mode, appId = "app-1", orderNo = "order-1", userId = "user-1",
            nonce = "nonce-1", sign = sign, faceId = faceId, licence = "licence-1")

    private fun verify(params: LpTencentFaceStartOptions) {
        startVerify(StartVerifyOptions(params = params,
            onEvent = { events.add(it) },
            success = { results.add("success:" + it.event) },
            fail = { results.add("fail:" + it.event) }))
        // The callbacks are posted to the main Looper, so without this idle both lists would still
        // be empty.
        ShadowLooper.idleMainLooper()
    }

    /** After release the SDK has no login, so a start finishes unsuccessfully. */
    private fun assertReleased() {
        var finished: WbFaceVerifyResult? = null
        WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(UTSAndroid.getUniActivity()!!) { finished = it }
        ShadowLooper.idleMainLooper()
        // finished stays null if the SDK never calls back, so the !! fails the test instead of
        // letting it pass quietly.
        assertFalse(finished!!.isSuccess)
    }

    @Test
    fun getSDKVersionReportsTheSdkVersionInBothForms() {
        var version: LpTencentFaceEvent? = null
        getSDKVersion(GetSDKVersionOptions(success = { version = it }))
        assertEquals("version", version!!.event)
        assertEquals(WbCloudFaceVerifySdk.getInstance().getSdkVersion(), version!!.version)

        var jsVersion: Any? = null
        getSDKVersionByJs(GetSDKVersionOptionsJSONObject(success = UTSCallback { jsVersion = it[0] }))
        assertEquals(WbCloudFaceVerifySdk.getInstance().getSdkVersion(), (jsVersion as LpTencentFaceEvent).version)
        // Without a success callback the call must still return without throwing.
        getSDKVersion(GetSDKVersionOptions())
    }

    @Test
    fun everyModeLogsInStartsAndFinishesThenReleases() {
        // null leaves mode unset; every mode gets a faceId, which advance needs, as the
        // missing-faceId test shows.
        for (mode in listOf(null, "advance", "plus", "will")) {
            events.clear()
            results.clear()
            verify(params(mode, faceId = "face-1"))
            // events[2] is the finished event, whose isSuccess and orderNo are checked next.
            assertEquals(listOf("init-success", "started", "finished"), events.map { it.event })
            assertTrue(events[2].isSuccess!!)
            assertEquals("order-1", events[2].orderNo)
            assertEquals(listOf("success:finished"), results)
            assertReleased()
        }
    }

    @Test
    fun jsFormReachesTheJsCallbacks() {
        val options = StartVerifyOptionsJSONObject()
        options.params = params()
        options.onEvent = UTSCallback { results.add("event:" + (it[0] as LpTencentFaceEvent).event) }
        options.success = UTSCallback { results.add("success:" + (it[0] as LpTencentFaceEvent).orderNo) }
        startVerifyByJs(options)
        ShadowLooper.idleMainLooper()
        // No fail callback is set here; success receives the order number after the three events.
        assertEquals(listOf("event:init-success", "event:started", "event:finished", "success:order-1"), results)
    }

    @Test
    fun missingFaceIdOrActivityFailsBeforeTheSdk() {
        // An empty faceId and an absent one are both refused in advance mode, before the SDK is
        // reached.
        verify(params("advance", faceId = ""))
        verify(params("advance"))
        UTSAndroid.setUniActivity(null)
        // With no activity even the default mode fails, with its own event and code.
        verify(params())
        assertEquals(listOf("fail:invalid-params", "fail:invalid-params", "fail:native-context-error"), results)
        assertEquals(listOf("LP_FACE_ID_REQUIRED", "LP_FACE_ID_REQUIRED", "LP_ANDROID_ACTIVITY_MISSING"),
            events.map { it.error!!.code })
    }

    @Test
    fun refusedLoginAndThrowingInitFailAndRelease() {
        // An empty sign makes the SDK refuse the login; the error's reason names the field and its
        // code is missing-field.
        verify(params(sign = ""))
        assertEquals(listOf("login-failed"), events.map { it.event })
        assertEquals(listOf("fail:login-failed"), results)
        assertTrue(events[0].error!!.reason!!.contains("sign"))
        assertEquals("missing-field", events[0].error!!.code)

        events.clear()
        results.clear()
        // Reading sdkTheme throws, and the start is expected to turn that into a native-exception
        // failure and still release the SDK.
        verify(object : LpTencentFaceStartOptions(appId = "app-1", orderNo = "order-1", userId = "user-1",
            nonce = "nonce-1", sign = "sign-1", licence = "licence-1") {
            override var sdkTheme: String?
                get() = throw IllegalStateException("broken params")
                set(value) {}
        })
        assertEquals(listOf("fail:native-exception"), results)
        assertEquals("LP_ANDROID_INIT_EXCEPTION", events.single().error!!.code)
        assertReleased()
    }

    @Test
    fun sdkBundleFollowsItsRules() {
        // Theme to colorMode: null and any unknown name such as blue give white; black, dark and 0
        // give black; custom and 2 give custom.
        val themes = mapOf(null to "white", "black" to "black", "dark" to "black", "0" to "black",
            "custom" to "custom", "2" to "custom", "blue" to "white")
        for ((theme, colorMode) in themes) {
            assertEquals(colorMode, buildSDKBundle(params().apply { sdkTheme = theme }).getString("colorMode"))
        }
        val plain = buildSDKBundle(params())
        // Voice is off unless sdkMute is false, and sdkPlayVoice false turns it off again.
        assertFalse(plain.getBoolean("playVoice"))
        assertTrue(plain.getBoolean("isUni"))
        // uiType and the tip keys are absent until their options are set; top maps to 1 and bottom
        // to 0.
        assertFalse(plain.containsKey("uiType"))
        assertFalse(plain.containsKey("customerTipsInLive"))
        assertEquals("idCard", plain.getString("compareType"))
        val inputData = plain.getSerializable("inputData") as WbCloudFaceVerifySdk.InputData
        // A null faceId reaches the SDK as an empty string, alongside the fixed apiVersion and the
        // licence as keyLicence.
        assertEquals("", inputData.faceId)
        assertEquals("1.0.0", inputData.apiVersion)
        assertEquals("licence-1", inputData.keyLicence)

        assertTrue(buildSDKBundle(params().apply { sdkMute = false }).getBoolean("playVoice"))
        assertFalse(buildSDKBundle(params().apply { sdkMute = false; sdkPlayVoice = false }).getBoolean("playVoice"))
        assertEquals(1, buildSDKBundle(params().apply { sdkTipsLoc = "top" }).getInt("uiType"))
        assertEquals(0, buildSDKBundle(params().apply { sdkTipsLoc = "bottom" }).getInt("uiType"))
        val tips = buildSDKBundle(params().apply {
            sdkCustomTipsInDetect = "detect"; sdkCustomTipsInUpload = "upload"; sdkBottomCustomTips = "bottom"
        })
        assertEquals(listOf("detect", "upload", "bottom"),
            listOf("customerTipsInLive", "customerTipsInUpload", "customerLongTip").map { tips.getString(it) })
    }

    @Test
    fun failedResultFinishesWithErrorAndRiskInfoButNoSign() {
        val error = WbFaceError(domain = "d", code = "c", desc = "no face", reason = "r")
        val riskInfo = WbFaceVerifyResult.RiskInfo(deviceInfoLevel = "1", riskInfoTag = "tag")
        val options = StartVerifyOptions(params = params(), onEvent = { events.add(it) },
            fail = { results.add("fail:" + it.event) })
        // onFinish is called directly with SDK results, so no login or activity is involved.
        FaceResultListener(options).onFinish(WbFaceVerifyResult(isSuccess = false, orderNo = "order-1",
            sign = "sign", userImageString = "image", error = error, riskInfo = riskInfo))
        FaceResultListener(options).onFinish(WbFaceVerifyResult(isSuccess = false))

        assertEquals(listOf("fail:finished", "fail:finished"), results)
        val failed = events[0]
        assertFalse(failed.success)
        assertEquals(false, failed.isSuccess)
        // On failure, sign and userImageString are dropped, while the error's four fields and the
        // risk info are copied; riskInfo fields that were never set stay null.
        assertNull(failed.sign)
        assertNull(failed.userImageString)
        assertEquals(listOf("d", "c", "no face", "r"),
            failed.error!!.let { listOf(it.domain, it.code, it.desc, it.reason) })
        assertEquals(listOf("1", null, null, "tag"), failed.riskInfo!!.let {
            listOf(it.deviceInfoLevel, it.deviceInfoTag, it.riskInfoLevel, it.riskInfoTag)
        })
        // A failed result with no error or risk info leaves both null in the event rather than
        // empty objects.
        assertNull(events[1].error)
        assertNull(events[1].riskInfo)
    }
}
