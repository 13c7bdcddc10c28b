// Part of the face-verification SDK stand-in (see api/WbCloudFaceVerifySdk.kt).
package com.tencent.cloud.huiyansdkface.facelight.api.result

class WbFaceVerifyResult(
    var isSuccess: Boolean = false,
    var orderNo: String? = null,
    var sign: String? = null,
    var liveRate: String? = null,
    var similarity: String? = null,
    var userImageString: String? = null,
    var error: WbFaceError? = null,
    var riskInfo: RiskInfo? = null
) {
    class RiskInfo(
        var deviceInfoLevel: String? = null,
        var deviceInfoTag: String? = null,
        var riskInfoLevel: String? = null,
        var riskInfoTag: String? = null
    )
}
