/*
 * JSON-object form of the version callbacks, which getSDKVersionByJs adapts into
 * GetSDKVersionOptions.
 */
package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetSDKVersionOptionsJSONObject (
    open var success: UTSCallback? = null,
    open var fail: UTSCallback? = null
) : UTSJSONObject()
