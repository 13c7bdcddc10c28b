/*
 * Plain holder for the stop result; the constructor fills all three lateinit fields, so none is
 * read uninitialized.
 */
package uts.sdk.modules.limeRecorder

open class LimeRecorderManagerOnStopListenerResultImpl : LimeRecorderManagerOnStopListenerResult {
    constructor(duration: Number, fileSize: Number, tempFilePath: String) {
        this.duration = duration;
        this.fileSize = fileSize;
        this.tempFilePath = tempFilePath;
    }
    override lateinit var duration: Number
    override lateinit var fileSize: Number
    override lateinit var tempFilePath: String
}
