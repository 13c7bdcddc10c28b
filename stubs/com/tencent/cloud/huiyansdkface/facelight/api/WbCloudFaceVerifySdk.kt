// Stand-in for the face-verification SDK, which ships only as a vendor AAR (camera plus a remote
// identity service): it lets LPTencentFace run. Answers come from the input, on the main Looper.
package com.tencent.cloud.huiyansdkface.facelight.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus
import java.io.Serializable

class WbCloudFaceVerifySdk private constructor() {
    class InputData(
        val faceId: String,
        val orderNo: String,
        val appId: String,
        val apiVersion: String,
        val nonce: String,
        val userId: String,
        val sign: String,
        val mode: FaceVerifyStatus.Mode,
        val keyLicence: String
    ) : Serializable

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The order logged in with, null until a login succeeds and again after release. */
    private var loggedInOrderNo: String? = null

    fun getSdkVersion(): String = SDK_VERSION

    fun initSdk(context: Context, bundle: Bundle, listener: WbCloudFaceVerifyLoginListener) =
        login(bundle, listener)

    fun initAdvSdk(context: Context, bundle: Bundle, listener: WbCloudFaceVerifyLoginListener) =
        login(bundle, listener)

    fun initPlusSdk(context: Context, bundle: Bundle, listener: WbCloudFaceVerifyLoginListener) =
        login(bundle, listener)

    fun initWillSdk(context: Context, bundle: Bundle, listener: WbCloudFaceVerifyLoginListener) =
        login(bundle, listener)

    /** Logs in with the Bundle's InputData; an empty required field fails, naming the field. */
    private fun login(bundle: Bundle, listener: WbCloudFaceVerifyLoginListener) {
        @Suppress("DEPRECATION")
        val input = bundle.getSerializable("inputData") as InputData?
        val missing = if (input == null) "inputData" else listOf(
            "orderNo" to input.orderNo, "appId" to input.appId, "nonce" to input.nonce,
            "userId" to input.userId, "sign" to input.sign, "keyLicence" to input.keyLicence
        ).firstOrNull { it.second.isEmpty() }?.first
        mainHandler.post {
            if (missing != null) {
                listener.onLoginFailed(WbFaceError(PARAMS_DOMAIN, "missing-field", "传入参数有误",
                    "$missing is empty"))
            } else {
                loggedInOrderNo = input!!.orderNo
                listener.onLoginSuccess()
            }
        }
    }

    /** Returns at once; the result follows on the main Looper for the order logged in with. */
    fun startWbFaceVerifySdk(context: Context, listener: WbCloudFaceVerifyResultListener) {
        val orderNo = loggedInOrderNo
        mainHandler.post {
            listener.onFinish(if (orderNo != null) {
                WbFaceVerifyResult(isSuccess = true, orderNo = orderNo)
            } else {
                WbFaceVerifyResult(isSuccess = false, error = WbFaceError(PARAMS_DOMAIN,
                    "not-logged-in", "未登录", "no login since the last release"))
            })
        }
    }

    fun release() {
        loggedInOrderNo = null
    }

    companion object {
        const val SDK_VERSION = "stand-in-1.0.0"
        const val PARAMS_DOMAIN = "params"
        private val instance = WbCloudFaceVerifySdk()

        @JvmStatic
        fun getInstance(): WbCloudFaceVerifySdk = instance
    }
}
