package uts.sdk.modules.limeRecorder

//获取录音管理器
fun getRecorderManager():LimeRecorderManager{
    // Each call builds a fresh manager with its own listeners.
    return RecorderManagerImpl();
}
