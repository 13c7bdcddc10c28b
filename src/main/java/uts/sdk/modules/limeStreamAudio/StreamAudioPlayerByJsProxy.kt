/*
 * Exposes a StreamAudioPlayer to JavaScript: each ByJs method forwards to the wrapped instance
 * unchanged. Listener registrations first turn the incoming UTSCallback into a Kotlin function of
 * the matching shape. That wrapper is cached on the callback's fnJS field, so one callback object
 * maps to one function.
 */
package uts.sdk.modules.limeStreamAudio

import io.dcloud.uts.UTSCallback

open class StreamAudioPlayerByJsProxy {
	/**
	 * Set once by the constructor; every ByJs method reads it.
	 */
	open lateinit var __instance:StreamAudioPlayer;
	constructor(ins: StreamAudioPlayer){
		this.__instance = ins;
	}
	open fun writeDataByJs(data:Any){
		this.__instance.writeData(data);
	}
	open fun writeBase64ByJs(base64:String){
		this.__instance.writeBase64(base64);
	}
	open fun finishWriteByJs(){
		this.__instance.finishWrite();
	}
	open fun playByJs(){
		this.__instance.play();
	}
	open fun pauseByJs(){
		this.__instance.pause();
	}
	open fun resumeByJs(){
		this.__instance.resume();
	}
	open fun stopByJs(){
		this.__instance.stop();
	}
	open fun setVolumeByJs(volume:Number){
		this.__instance.setVolume(volume);
	}
	open fun setSampleRateByJs(rate:Number){
		this.__instance.setSampleRate(rate);
	}
	open fun onStartedByJs(callback:UTSCallback){
		// If fnJS is null, a wrapper that calls invoke is created and stored there; later
		// registrations of the same callback reuse it. The cast needs the cached value to take no
		// arguments.
		this.__instance.onStarted((callback.fnJS ?: run {
			callback.fnJS = fun() {
				callback.invoke();
			};
			callback.fnJS;
		}) as () -> Unit);
	}
	open fun onPausedByJs(callback:UTSCallback){
		this.__instance.onPaused((callback.fnJS ?: run {
			callback.fnJS = fun() {
				callback.invoke();
			};
			callback.fnJS;
		}) as () -> Unit);
	}
	open fun onResumedByJs(callback:UTSCallback){
		this.__instance.onResumed((callback.fnJS ?: run {
			callback.fnJS = fun() {
				callback.invoke();
			};
			callback.fnJS;
		}) as () -> Unit);
	}
	open fun onStoppedByJs(callback:UTSCallback){
		this.__instance.onStopped((callback.fnJS ?: run {
			callback.fnJS = fun() {
				callback.invoke();
			};
			callback.fnJS;
		}) as () -> Unit);
	}
	open fun onCompletedByJs(callback:UTSCallback){
		this.__instance.onCompleted((callback.fnJS ?: run {
			callback.fnJS = fun() {
				callback.invoke();
			};
			callback.fnJS;
		}) as () -> Unit);
	}
	open fun onErrorByJs(callback:UTSCallback){
		this.__instance.onError((callback.fnJS ?: run{
			// Forwards the failure object as the single argument to JavaScript.
			callback.fnJS = fun(fail:StreamAudioPlayerFail) {
				callback.invoke(fail);
			}
			callback.fnJS;
		}) as (error:StreamAudioPlayerFail) -> Unit);
	}
	open fun onProgressByJs(callback:UTSCallback){
		this.__instance.onProgress((callback.fnJS ?: run{
			// Passes both progress numbers straight through, in the order current then total.
			callback.fnJS = fun(cachedSize:Number,totalSize:Number) {
				callback.invoke(cachedSize,totalSize);
			}
			callback.fnJS;
		}) as (current:Number,total:Number) -> Unit);
	}
	open fun disposeByJs(){
		this.__instance.dispose();
	}
}
