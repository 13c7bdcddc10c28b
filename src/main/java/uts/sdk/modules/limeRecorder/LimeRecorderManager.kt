package uts.sdk.modules.limeRecorder

/**
 * Recorder returned by getRecorderManager; each on... call adds a listener and the matching
 * off... call removes all of that kind.
 */
interface LimeRecorderManager {
    fun start();
    fun start(options: LimeRecorderManagerStartOption?);
    fun pause();
    fun resume();
    fun stop();
    fun cancel();
    fun onStart(listener: (LimeGeneralCallbackResult) -> Unit);
    fun offStart();
    fun onPause(listener: (LimeGeneralCallbackResult) -> Unit);
    fun offPause();
    fun onResume(listener: (LimeGeneralCallbackResult) -> Unit);
    fun offResume();
    fun onStop(listener: (LimeRecorderManagerOnStopListenerResult) -> Unit);
    fun offStop();
    fun onCancel(listener: (LimeGeneralCallbackResult) -> Unit);
    fun offCancel();
    fun onError(listener: (LimeGeneralCallbackResult) -> Unit);
    fun offError();
    fun onFrameRecorded(listener: (LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit);
    fun offFrameRecorded();
}
