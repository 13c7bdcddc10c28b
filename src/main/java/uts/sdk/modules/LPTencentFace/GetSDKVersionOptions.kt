/*
 * Callbacks for getSDKVersion, which calls only success, never fail.
 */
package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.UTSObject

open class GetSDKVersionOptions (
    open var success: ((res: LpTencentFaceEvent) -> Unit)? = null,
    open var fail: ((err: LpTencentFaceEvent) -> Unit)? = null
) : UTSObject()
