/*
 * Handles the result of the face SDK login that startOnMainThread starts. On success it reports
 * init-success, opens the verification flow with a FaceResultListener, then reports started. On
 * failure it releases the SDK and ends the flow through the fail callback.
 */
package uts.sdk.modules.LPTencentFace

import android.app.Activity
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError

class FaceLoginListener(
    private val activity: Activity,
    private val options: StartVerifyOptions
) : WbCloudFaceVerifyLoginListener {
    override fun onLoginSuccess() {
        emitEvent(
            options,
            LpTencentFaceEvent(event = "init-success", success = true)
        )
        WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(
            activity,
            FaceResultListener(options)
        )
        emitEvent(
            options,
            LpTencentFaceEvent(event = "started", success = true)
        )
    }

    override fun onLoginFailed(error: WbFaceError) {
        // The SDK is released before fail runs, matching the other failure paths.
        WbCloudFaceVerifySdk.getInstance().release()
        finishFailure(
            options,
            LpTencentFaceEvent(
                event = "login-failed",
                success = false,
                isSuccess = false,
                error = normalizeError(error)
            )
        )
    }
}
