// Part of the face-verification SDK stand-in (see api/WbCloudFaceVerifySdk.kt).
package com.tencent.cloud.huiyansdkface.facelight.process

class FaceVerifyStatus {
    enum class Mode { GRADE }
}
