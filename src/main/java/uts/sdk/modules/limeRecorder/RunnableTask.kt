package uts.sdk.modules.limeRecorder

/**
 * The recorder's name for limeStreamAudio's MyRunnable: runs a lambda on the thread that runs it.
 */
typealias RunnableTask = uts.sdk.modules.limeStreamAudio.MyRunnable
