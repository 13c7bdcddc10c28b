/*
 * Contract for a streaming player: callers push audio chunks as raw data or base64, call
 * finishWrite once the stream ends, and control playback. They also register listeners for
 * lifecycle, error and progress events, and dispose releases resources.
 */
package uts.sdk.modules.limeStreamAudio

interface StreamAudioPlayer {
    fun writeData(data:Any);
    fun writeBase64(base64:String);
    /**
     * 写入结束标记，表示音频流已全部写入完成
     */
    fun finishWrite();
    fun play();
    fun pause();
    fun resume();
    fun stop();
    fun setVolume(volume:Number);
    fun setSampleRate(rate:Number);
    fun onStarted(callback:() -> Unit);
    fun onPaused(callback:() -> Unit);
    fun onResumed(callback:() -> Unit);
    fun onStopped(callback:() -> Unit);
    fun onCompleted(callback:() -> Unit);
    fun onError(callback:(error:StreamAudioPlayerFail) -> Unit);
    fun onProgress(callback:(current:Number,total:Number) -> Unit);
    //释放资源
    fun dispose();
}
