/*
 * What onStop listeners receive: the recording's length, byte size and file path.
 */
package uts.sdk.modules.limeRecorder

interface LimeRecorderManagerOnStopListenerResult {
    /**
     * 录音时长（秒）
     */
    var duration: Number
    /**
     * 文件大小（字节）
     */
    var fileSize: Number
    /**
     * 录音文件路径
     */
    var tempFilePath: String
}
