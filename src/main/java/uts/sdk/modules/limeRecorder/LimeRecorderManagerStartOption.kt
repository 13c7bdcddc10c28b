package uts.sdk.modules.limeRecorder

import io.dcloud.uts.UTSObject

/**
 * Options of start: "wav" and "pcm" record through AudioRecord, any other format through
 * MediaRecorder; frameSize is in KB.
 */
open class LimeRecorderManagerStartOption (
    open var format: String? = null,
    open var sampleRate: Number? = null,
    open var numberOfChannels: Number? = null,
    open var encodeBitRate: Number? = null,
    open var frameSize: Number? = null,
    open var audioSource: String? = null,
    open var disableFileOutput: Boolean? = null
) : UTSObject()
