/*
 * Failure type whose only required member is the numeric error code.
 */
package uts.sdk.modules.limeStreamAudio

interface StreamAudioPlayerFail {
    /**
     * 错误码
     */
    var errCode: Number
}
