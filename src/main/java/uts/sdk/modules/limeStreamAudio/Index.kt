/*
 * Entry points: a code-to-message error table, a failure factory, and player factories, one of
 * which hands a proxied player to the JavaScript bridge.
 */
package uts.sdk.modules.limeStreamAudio

import io.dcloud.uts.Map
import io.dcloud.uts.UTSBridge
import io.dcloud.uts._uA

// 错误主题
val UniErrorSubject: String = "lime-stream-audio";

val StreamAudioPlayerErrors: Map<Number, String> = Map(_uA(
	_uA(9000001, "初始化失败"),
	_uA(9000002, "参数错误"),
	_uA(9000003, "播放器未初始化"),
	_uA(9000004, "播放器正在播放"),
	_uA(9000005, "播放器已停止"),
	_uA(9000006, "写入数据失败"),
	_uA(9000007, "不支持的格式")
));

fun createStreamAudioPlayerFail(errCode : Number):StreamAudioPlayerFail{
    return StreamAudioPlayerFailImpl(errCode);
}

//获取音频播放器
fun getStreamAudioPlayer():StreamAudioPlayer{
    return StreamAudioPlayerImpl();
}
/**
 * Wraps a fresh player in StreamAudioPlayerByJsProxy and returns the Int handle that UTSBridge
 * registers for it.
 */
fun getStreamAudioPlayerByJs():Int{
	val ins = getStreamAudioPlayer();
	return UTSBridge.registerJavaScriptClassInstance(StreamAudioPlayerByJsProxy(ins));
}
