package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.UTSObject

/**
 * Device and risk levels and tags copied from the SDK result onto finished events.
 */
open class LpTencentFaceRiskInfo (
    open var deviceInfoLevel: String? = null,
    open var deviceInfoTag: String? = null,
    open var riskInfoLevel: String? = null,
    open var riskInfoTag: String? = null
) : UTSObject()
