package uts.sdk.modules.limeRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One frame of recorded audio, base64; the frame sent at stop has isLastFrame true.
 */
open class LimeRecorderManagerOnFrameRecordedListenerResult (
    @JsonNotNull
    open var frameBufferBase64: String,
    @JsonNotNull
    open var isLastFrame: Boolean = false
) : UTSObject()
