/*
 * One payload type carries every lifecycle event, result and error. event names the stage, success
 * decides between the success and fail callbacks, and fields that do not apply stay null.
 */
package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LpTencentFaceEvent (
    open var event: String? = null,
    @JsonNotNull
    open var success: Boolean = false,
    open var isSuccess: Boolean? = null,
    open var orderNo: String? = null,
    open var sign: String? = null,
    open var liveRate: String? = null,
    open var similarity: String? = null,
    open var userImageString: String? = null,
    open var version: String? = null,
    open var error: LpTencentFaceError? = null,
    open var riskInfo: LpTencentFaceRiskInfo? = null
) : UTSObject()
