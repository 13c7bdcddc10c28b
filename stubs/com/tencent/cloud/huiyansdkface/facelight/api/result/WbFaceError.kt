// Part of the face-verification SDK stand-in (see api/WbCloudFaceVerifySdk.kt).
package com.tencent.cloud.huiyansdkface.facelight.api.result

class WbFaceError(
    var domain: String? = null,
    var code: String? = null,
    var desc: String? = null,
    var reason: String? = null
)
