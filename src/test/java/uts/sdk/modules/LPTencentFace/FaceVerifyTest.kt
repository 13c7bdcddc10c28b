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
    private val events = ArrayList<LpTencentFaceEvent>()
    private val results = ArrayList<String>()

    @Before
    fun handOverActivity() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @After
    fun takeBackActivity() = UTSAndroid.setUniActivity(null)

    private fun params(mode: String? = null, faceId: String? = null, sign: String = "sign-1") =
        LpTencentFaceStartOptions(mode = mode, appId = "app-1", orderNo = "order-1", userId = "user-1",
            nonce = "nonce-1", sign = sign, faceId = faceId, licence = "licence-1")

    private fun verify(params: LpTencentFaceStartOptions) {
        startVerify(StartVerifyOptions(params = params,
            onEvent = { events.add(it) },
            success = { results.add("success:" + it.event) },
            fail = { results.add("fail:" + it.event) }))
        ShadowLooper.idleMainLooper()
    }

    /** After release the SDK has no login, so a start finishes unsuccessfully. */
    private fun assertReleased() {
        var finished: WbFaceVerifyResult? = null
        WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(UTSAndroid.getUniActivity()!!) { finished = it }
        ShadowLooper.idleMainLooper()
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
        getSDKVersion(GetSDKVersionOptions())
    }

    @Test
    fun everyModeLogsInStartsAndFinishesThenReleases() {
        for (mode in listOf(null, "advance", "plus", "will")) {
            events.clear()
            results.clear()
            verify(params(mode, faceId = "face-1"))
            assertEquals(listOf("init-success", "started", "finished"), events.map { it.event })
            assertTrue(events[2].isSuccess!!)
            assertEquals("order-1", events[2].orderNo)
            assertEquals(listOf("success:finished"), results)
            assertReleased()
        }
    }
}
