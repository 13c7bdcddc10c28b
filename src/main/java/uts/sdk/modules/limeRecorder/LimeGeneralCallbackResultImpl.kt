/*
 * Concrete errMsg carrier; the constructor sets the lateinit field before any read.
 */
package uts.sdk.modules.limeRecorder

open class LimeGeneralCallbackResultImpl : LimeGeneralCallbackResult {
    constructor(errMsg: String) {
        this.errMsg = errMsg;
    }
    override lateinit var errMsg: String
}
