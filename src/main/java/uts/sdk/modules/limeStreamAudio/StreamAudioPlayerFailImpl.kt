/*
 * Builds a failure from a code, filling in the subject and looking up the message in
 * StreamAudioPlayerErrors.
 */
package uts.sdk.modules.limeStreamAudio

open class StreamAudioPlayerFailImpl : StreamAudioPlayerFail{
	constructor(errCode:Number){
        this.errSubject = UniErrorSubject;
        this.errCode = errCode;
        // Unknown codes leave errMsg empty.
        this.errMsg = StreamAudioPlayerErrors.get(errCode) ?: "";
    }
    /**
	 * 错误主题
	 */
	open lateinit var errSubject: String;
	/**
	 * 错误码
	 */
	override lateinit var errCode: Number;
	/**
	 * 详细错误信息
	 */
	open lateinit var errMsg: String
}
