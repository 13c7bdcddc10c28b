package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.UTSObject

/**
 * Error carried by an LpTencentFaceEvent: the module's own codes, or a copy of the SDK's WbFaceError.
 */
open class LpTencentFaceError (
    open var code: String? = null,
    open var desc: String? = null,
    open var reason: String? = null,
    open var domain: String? = null
) : UTSObject()
