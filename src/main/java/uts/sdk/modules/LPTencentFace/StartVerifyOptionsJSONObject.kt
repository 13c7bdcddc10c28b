/*
 * Carries startVerify options as a UTSJSONObject: the params payload plus optional UTSCallback
 * handlers for events, success and failure.
 */
package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Android JSON callback object for `startVerify`.
 */
open class StartVerifyOptionsJSONObject : UTSJSONObject() {
	/**
	 * Being lateinit, reading params before it is assigned throws
	 * UninitializedPropertyAccessException.
	 */
	open lateinit var params: LpTencentFaceStartOptions
	open var onEvent: UTSCallback? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
