/*
 * Result handed to most recorder listeners, holding only an error message.
 */
package uts.sdk.modules.limeRecorder

interface LimeGeneralCallbackResult {
    /**
     * 错误信息
     */
    var errMsg: String
}
