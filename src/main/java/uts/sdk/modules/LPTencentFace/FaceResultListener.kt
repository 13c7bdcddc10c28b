/*
 * Turns the SDK's final verification result into a finished event and releases the SDK. It then
 * sends the event to success or fail based on its success flag; onEvent receives it in both cases.
 */
package uts.sdk.modules.LPTencentFace

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult

class FaceResultListener(private val options: StartVerifyOptions) : WbCloudFaceVerifyResultListener {
    override fun onFinish(result: WbFaceVerifyResult) {
        val event = normalizeResult(result)
        WbCloudFaceVerifySdk.getInstance().release()
        if (event.success) {
            finishSuccess(options, event)
            return
        }
        finishFailure(options, event)
    }
}
