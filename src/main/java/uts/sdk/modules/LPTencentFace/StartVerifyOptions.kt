package uts.sdk.modules.LPTencentFace

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Android call options.
 */
open class StartVerifyOptions (
	@JsonNotNull
	open var params: LpTencentFaceStartOptions,
	open var onEvent: ((event: LpTencentFaceEvent) -> Unit)? = null,
	open var success: ((event: LpTencentFaceEvent) -> Unit)? = null,
	open var fail: ((event: LpTencentFaceEvent) -> Unit)? = null,
) : UTSObject()
