/*
 * Entry points for starting face verification and reading the SDK version, plus their shared
 * helpers. startVerify checks the options and finds the host activity. On the main thread it
 * builds an SDK bundle and calls the init method for params.mode with a FaceLoginListener. That
 * listener and FaceResultListener then report back through emitEvent, finishSuccess and
 * finishFailure. Each verification event reaches onEvent; only terminal ones also reach success or
 * fail. The JS variants wrap JSON-object callbacks and delegate.
 */
package uts.sdk.modules.LPTencentFace

import android.app.Activity
import android.os.Bundle
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus
import io.dcloud.uts.UTSAndroid

/**
 * Reports the version synchronously through success only; an exception from getSdkVersion
 * propagates to the caller.
 */
val getSDKVersion = fun(options: GetSDKVersionOptions) {
    options.success?.invoke(
        LpTencentFaceEvent(
            event = "version",
            success = true,
            version = WbCloudFaceVerifySdk.getInstance().getSdkVersion()
        )
    )
}

/**
 * Copies code, desc, reason and domain one-to-one into the module's error type.
 */
internal fun normalizeError(error: WbFaceError): LpTencentFaceError {
    return LpTencentFaceError(
        code = error.code,
        desc = error.desc,
        reason = error.reason,
        domain = error.domain
    )
}

internal fun emitEvent(
    options: StartVerifyOptions,
    event: LpTencentFaceEvent
) {
    // This is for intermediate progress only: success and fail are left for the terminal step.
    options.onEvent?.invoke(event)
}

internal fun finishSuccess(
    options: StartVerifyOptions,
    event: LpTencentFaceEvent
) {
    // onEvent runs before the completion callback; finishFailure keeps the same order.
    options.onEvent?.invoke(event)
    options.success?.invoke(event)
}

internal fun finishFailure(
    options: StartVerifyOptions,
    event: LpTencentFaceEvent
) {
    options.onEvent?.invoke(event)
    options.fail?.invoke(event)
}

// Maps the theme option to the SDK colour mode, defaulting to "white".
internal fun resolveTheme(theme: String?): String {
    // Numeric strings are accepted as well: "dark" or "0" give "black", "2" gives "custom", and
    // null or "1" give "white".
    return when (theme) {
        "black", "dark", "0" -> "black"
        "custom", "2" -> "custom"
        else -> "white"
    }
}

/**
 * sdkPlayVoice wins when it is set; otherwise sdkMute is inverted, and with neither set the voice
 * is off. For example, sdkPlayVoice=false with sdkMute=false gives false, while sdkMute=false
 * alone gives true.
 */
internal fun resolvePlayVoice(params: LpTencentFaceStartOptions): Boolean {
    if (params.sdkPlayVoice != null) {
        return params.sdkPlayVoice!!
    }
    if (params.sdkMute != null) {
        return !params.sdkMute!!
    }
    return false
}

/**
 * Packs the start parameters into the Bundle that the init calls read. Optional flags default to
 * false, compareType to "idCard" and apiVersion to "1.0.0"; the mode is always GRADE.
 */
internal fun buildSDKBundle(params: LpTencentFaceStartOptions): Bundle {
    val inputData = WbCloudFaceVerifySdk.InputData(
        /* faceId = */ params.faceId ?: "",
        /* orderNo = */ params.orderNo,
        /* appId = */ params.appId,
        /* apiVersion = */ params.apiVersion ?: "1.0.0",
        /* nonce = */ params.nonce,
        /* userId = */ params.userId,
        /* sign = */ params.sign,
        /* mode = */ FaceVerifyStatus.Mode.GRADE,
        /* keyLicence = */ params.licence
    )

    val bundle = Bundle()
    bundle.putSerializable("inputData", inputData)
    bundle.putString("compareType", params.sdkCompareType ?: "idCard")
    bundle.putString("colorMode", resolveTheme(params.sdkTheme))
    bundle.putBoolean("videoUpload", params.sdkRecordVideo ?: false)
    bundle.putBoolean("videoCheck", params.sdkCheckVideo ?: false)
    bundle.putBoolean("playVoice", resolvePlayVoice(params))
    bundle.putBoolean("isLandscape", params.sdkIsLandscape ?: false)
    bundle.putBoolean("isAbroad", params.sdkIsAbroad ?: false)
    bundle.putBoolean("cameraSwitch", params.sdkCameraSwitch ?: false)
    bundle.putBoolean("isEnableLog", params.sdkIsEnableLog ?: false)
    bundle.putBoolean("isUni", true)
    // uiType is written only when sdkTipsLoc is given: "top" maps to 1 and any other value maps to
    // 0. When sdkTipsLoc is absent, the key is left out.
    if (params.sdkTipsLoc != null) {
        bundle.putInt("uiType", if (params.sdkTipsLoc == "top") 1 else 0)
    }
    params.sdkCustomTipsInDetect?.let { bundle.putString("customerTipsInLive", it) }
    params.sdkCustomTipsInUpload?.let { bundle.putString("customerTipsInUpload", it) }
    params.sdkBottomCustomTips?.let { bundle.putString("customerLongTip", it) }
    return bundle
}

/**
 * Builds the finished event and attaches risk info in both branches when the result has it.
 */
internal fun normalizeResult(result: WbFaceVerifyResult): LpTencentFaceEvent {
    val riskInfo: LpTencentFaceRiskInfo? = if (result.riskInfo != null) {
        LpTencentFaceRiskInfo(
            deviceInfoLevel = result.riskInfo!!.deviceInfoLevel,
            deviceInfoTag = result.riskInfo!!.deviceInfoTag,
            riskInfoLevel = result.riskInfo!!.riskInfoLevel,
            riskInfoTag = result.riskInfo!!.riskInfoTag
        )
    } else {
        null
    }

    // Only a successful result carries sign and userImageString.
    if (result.isSuccess) {
        val successEvent = LpTencentFaceEvent(
            event = "finished",
            success = true,
            isSuccess = true,
            orderNo = result.orderNo,
            sign = result.sign,
            liveRate = result.liveRate,
            similarity = result.similarity,
            userImageString = result.userImageString
        )
        if (riskInfo != null) {
            successEvent.riskInfo = riskInfo
        }
        return successEvent
    }

    val failureEvent = LpTencentFaceEvent(
        event = "finished",
        success = false,
        isSuccess = false,
        orderNo = result.orderNo,
        liveRate = result.liveRate,
        similarity = result.similarity
    )
    // The error is copied only when the result has one, so a failure event can carry a null error.
    if (result.error != null) {
        failureEvent.error = normalizeError(result.error!!)
    }
    if (riskInfo != null) {
        failureEvent.riskInfo = riskInfo
    }
    return failureEvent
}

/**
 * Called on the main thread by startVerify. "advance", "plus" and "will" select the matching init
 * call; null or any other mode falls back to initSdk.
 */
internal fun startOnMainThread(
    activity: Activity,
    options: StartVerifyOptions
) {
    val params = options.params
    val listener = FaceLoginListener(activity, options)
    val bundle = buildSDKBundle(params)

    if (params.mode == "advance") {
        WbCloudFaceVerifySdk.getInstance().initAdvSdk(activity, bundle, listener)
        return
    }
    if (params.mode == "plus") {
        WbCloudFaceVerifySdk.getInstance().initPlusSdk(activity, bundle, listener)
        return
    }
    if (params.mode == "will") {
        WbCloudFaceVerifySdk.getInstance().initWillSdk(activity, bundle, listener)
        return
    }
    WbCloudFaceVerifySdk.getInstance().initSdk(activity, bundle, listener)
}

/**
 * Validates before touching the SDK. An "advance" request with a null or empty faceId fails with
 * LP_FACE_ID_REQUIRED, and a missing activity fails with LP_ANDROID_ACTIVITY_MISSING. Both
 * failures are reported synchronously; the SDK start itself is queued.
 */
fun startVerify(options: StartVerifyOptions) {
    val params = options.params
    if (params.mode == "advance" && (params.faceId == null || params.faceId!!.isEmpty())) {
        finishFailure(
            options,
            LpTencentFaceEvent(
                event = "invalid-params",
                success = false,
                error = LpTencentFaceError(
                    code = "LP_FACE_ID_REQUIRED",
                    desc = "增强版人脸核身缺少 faceId"
                )
            )
        )
        return
    }

    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        finishFailure(
            options,
            LpTencentFaceEvent(
                event = "native-context-error",
                success = false,
                error = LpTencentFaceError(
                    code = "LP_ANDROID_ACTIVITY_MISSING",
                    desc = "未获取到 Android Activity"
                )
            )
        )
        return
    }

    // Initialise the SDK on the main thread.
    UTSAndroid.getDispatcher("main").async(fun(_) {
        // Anything thrown while building the bundle or calling init releases the SDK and becomes
        // an LP_ANDROID_INIT_EXCEPTION failure, without the exception's message.
        try {
            startOnMainThread(activity, options)
        } catch (error: Throwable) {
            WbCloudFaceVerifySdk.getInstance().release()
            finishFailure(
                options,
                LpTencentFaceEvent(
                    event = "native-exception",
                    success = false,
                    isSuccess = false,
                    error = LpTencentFaceError(
                        code = "LP_ANDROID_INIT_EXCEPTION",
                        desc = "Android SDK 初始化抛出异常"
                    )
                )
            )
        }
    }, null)
}

/**
 * Each JSON callback stays optional, so a missing one is skipped.
 */
fun startVerifyByJs(options: StartVerifyOptionsJSONObject) {
    startVerify(
        StartVerifyOptions(
            params = options.params,
            onEvent = fun(res: LpTencentFaceEvent) {
                options.onEvent?.invoke(res)
            },
            success = fun(res: LpTencentFaceEvent) {
                options.success?.invoke(res)
            },
            fail = fun(err: LpTencentFaceEvent) {
                options.fail?.invoke(err)
            }
        )
    )
}

/**
 * The fail wrapper is built here, but getSDKVersion never calls it.
 */
fun getSDKVersionByJs(options: GetSDKVersionOptionsJSONObject) {
    getSDKVersion(
        GetSDKVersionOptions(
            success = fun(res: LpTencentFaceEvent) {
                options.success?.invoke(res)
            },
            fail = fun(err: LpTencentFaceEvent) {
                options.fail?.invoke(err)
            }
        )
    )
}
