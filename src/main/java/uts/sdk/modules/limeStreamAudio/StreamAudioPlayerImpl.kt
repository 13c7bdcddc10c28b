/*
 * Streams PCM audio: callers push Base64 or binary chunks, which are queued as ByteBuffers and
 * drained into an AudioTrack in stream mode by a background thread. AudioTrack creation, play,
 * pause, stop and release, and every user callback, are posted to the main dispatcher. The queue,
 * byte counters, finish flag and playState are shared with the player thread. playState steers
 * that thread: in playing it writes chunks and reports progress, in other states it sleeps, and
 * released ends it. Completion needs finishWrite or finishSend and then an empty queue.
 */
package uts.sdk.modules.limeStreamAudio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Base64
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.plus
import io.dcloud.uts.times
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

// 实现

class StreamAudioPlayerImpl : StreamAudioPlayer {

    companion object {
        // 缓冲区放大倍数
        private val MAGNIFICATION: Number = 2;
    }

    /**
     * Used both to build the AudioTrack and as the byte rate base in reportProgress.
     */
    private var sampleRate : Number = 22050;
    private var channelConfig: Number = AudioFormat.CHANNEL_OUT_MONO; // 声道数：默认单声道
    private var audioFormat: Number = AudioFormat.ENCODING_PCM_16BIT; // 采样位数：默认16bit
	@Volatile private var audioTrack: AudioTrack? = null;
	@Volatile private var playState: PlayState = PlayState.idle;
	/**
	 * Unbounded: writers offer from the caller's thread, the player thread polls, and stop clears
	 * it.
	 */
	private var audioQueue: LinkedBlockingQueue<ByteBuffer> = LinkedBlockingQueue<ByteBuffer>();
    /**
     * Set by finishWrite on the caller's thread, and read and reset on the player thread.
     */
    @Volatile private var isFinishSend: Boolean = false; // 是否已发送全数据

	/**
	 * Grows with every write, including while paused or idle, and is reset to 0 by stop and on
	 * completion.
	 */
	private var totalBytes: Number = 0; // 总数据字节
	private var playedBytes: Number = 0; // 已播放字节
	private var volume: Number = 1.0; // 播放音量
	private var playerThread: Thread? = null;

	// 事件回调
	private var onStartedCallback: (() -> Unit)? = null;
	private var onPausedCallback: (() -> Unit)? = null;
	private var onResumedCallback: (() -> Unit)? = null;
	private var onStoppedCallback: (() -> Unit)? = null;
	private var onCompletedCallback: (() -> Unit)? = null;
    private var onErrorCallback: ((error: StreamAudioPlayerFail) -> Unit)? = null;
	private var onProgressCallback: ((currentTime: Number, totalTime: Number) -> Unit)? = null;

    /**
     * The track is built later on the main dispatcher, so audioTrack stays null until then and the
     * ?. calls do nothing meanwhile.
     */
    init {
        UTSAndroid.getDispatcher("main").async({
            initAudioTrack();
        }, null);
    }

    private fun initAudioTrack() {
		// getMinBufferSize returns a negative error code for an unsupported setup, and doubling
		// keeps it negative (-2 becomes -4), so the check below still catches it.
		val bufferSize: Number = AudioTrack.getMinBufferSize(sampleRate.toInt(), channelConfig.toInt(), audioFormat.toInt()) * MAGNIFICATION;
        console.log("initAudioTrack");
        if (bufferSize <= 0) {
            UTSAndroid.getDispatcher("main").async({
                onErrorCallback?.invoke(createStreamAudioPlayerFail(9000001));
            }, null);
		} else {
			// 初始化AudioTrack
			try {
                // The stored volume is applied right after, so a track rebuilt by setSampleRate
                // keeps the last setVolume value.
                audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate.toInt(), channelConfig.toInt(), audioFormat.toInt(),
					bufferSize.toInt(), AudioTrack.MODE_STREAM);
				// 设置初始音量
                audioTrack?.setStereoVolume(volume.toFloat(), volume.toFloat());
			} catch (e: Throwable) {
				UTSAndroid.getDispatcher("main").async({
                    onErrorCallback?.invoke(createStreamAudioPlayerFail(9000001));
                }, null);
            }
        }
    }

    // 采样率设置
    override fun setSampleRate(rate: Number): Unit {
        // A rate of zero or below only posts error 9000002; the current rate and track are kept.
        if (rate <= 0) {
			UTSAndroid.getDispatcher("main").async({
                onErrorCallback?.invoke(createStreamAudioPlayerFail(9000002));
            }, null);
        } else {
            sampleRate = rate;
			// 重新初始化AudioTrack以应用新采样率
			releaseAudioTrack(false);
            // Release and rebuild are both queued on the main dispatcher, so the old track is
            // released before the new one is built; queued data is kept.
            UTSAndroid.getDispatcher("main").async({
                initAudioTrack();
                // 播放中重建的AudioTrack需要重新开始播放
                if (playState == PlayState.playing) audioTrack?.play();
            }, null);
        }
    }

    // 播放数据写入（Base64）
	override fun writeBase64(data: String): Unit {
		if (playState == PlayState.released) {
            return;
        }
        try {
            // Malformed Base64 makes decode throw, which is reported as error 9000006 and queues
            // nothing.
            val audioData: ByteArray = Base64.decode(data, Base64.NO_WRAP);
            writeData(audioData);
        } catch (e: Throwable) {
            UTSAndroid.getDispatcher("main").async({
                onErrorCallback?.invoke(createStreamAudioPlayerFail(9000006));
            }, null);
        }
    }
    // 播放数据写入（二进制）
	override fun writeData(data: Any): Unit {
		if (playState == PlayState.released) {
            return;
        }
        try {
            var buf: ByteArray;

            // A ByteArray is wrapped as it is, while an ArrayBuffer's remaining bytes are copied;
            // any other type fails the cast and reports 9000006.
            if (data is ByteArray) {
                buf = data;
            } else {
                val byteBuffer = (data as ArrayBuffer).toByteBuffer();
                buf = ByteArray(byteBuffer.remaining());
                byteBuffer.get(buf);
            }
            // 放入数据队列
            val byteBuffer: ByteBuffer = ByteBuffer.wrap(buf);
            audioQueue.offer(byteBuffer);
            totalBytes += buf.size;
        } catch (e: Throwable) {
            UTSAndroid.getDispatcher("main").async({
                onErrorCallback?.invoke(createStreamAudioPlayerFail(9000006));
            }, null);
		}
    }


	// 播放控制
    // 开始播放
    override fun play(): Unit {
		// Works from idle or paused, so it also acts as resume, but without onResumed.
		if (playState == PlayState.released || playState == PlayState.playing) {
			return;
		}
		playState = PlayState.playing;
		console.log("play", audioQueue.size,  audioTrack == null);
		UTSAndroid.getDispatcher("main").async({
            audioTrack?.play();
        }, null);
		// onStarted is posted before the thread starts, so it comes before any progress.
		UTSAndroid.getDispatcher("main").async({
            onStartedCallback?.invoke();
        }, null);
        // Reuses a live thread; after stop or completion the thread keeps looping in its idle
        // sleep, so a later play only has to flip the state.
        startPlayerThread();
    }


    /**
     * The flag only ends playback once the thread later finds the queue empty while playing.
     */
    override fun finishWrite(): Unit {
        isFinishSend = true;
    }
    // 暂停播放
    override fun pause(): Unit {
        // The player thread sees paused and sleeps in 20 ms steps; queued data is kept for resume.
        if (playState != PlayState.playing) {
            return;
        }
		playState = PlayState.paused;
		UTSAndroid.getDispatcher("main").async({
            audioTrack?.pause();
        }, null);
		UTSAndroid.getDispatcher("main").async({
            onPausedCallback?.invoke();
        }, null);
    }
    // 恢复播放
    override fun resume(): Unit {
        if (playState != PlayState.paused) {
            return;
        }
		playState = PlayState.playing;
		UTSAndroid.getDispatcher("main").async({
            audioTrack?.play();
        }, null);
		UTSAndroid.getDispatcher("main").async({
            onResumedCallback?.invoke();
        }, null);
    }
    // 停止播放（清空缓冲区）
    override fun stop(): Unit {
		if (playState == PlayState.idle || playState == PlayState.released) {
			return;
		}
		// Idle is set first so the player thread stops writing before the queue is cleared; flush
		// drops data already in the track buffer.
		playState = PlayState.idle;
		// 停止并清空数据
		audioQueue.clear();
		UTSAndroid.getDispatcher("main").async({
            audioTrack?.flush();
            audioTrack?.pause();
            audioTrack?.stop();
        }, null);

		// 重置计数，新数据需再次finishWrite才会完成
		isFinishSend = false;
		totalBytes = 0;
		playedBytes = 0;
		UTSAndroid.getDispatcher("main").async({
            onStoppedCallback?.invoke();
        }, null);
    }

    // 音量控制（0.0-1.0）
    override fun setVolume(reassignedVolume: Number): Unit {
        var volume: Number = reassignedVolume;
		// Out-of-range input is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
		if (volume < 0.0) volume = 0.0
		else if (volume > 1.0) volume = 1.0;
		this.volume = volume;
		UTSAndroid.getDispatcher("main").async({
            audioTrack?.setStereoVolume(volume.toFloat(), volume.toFloat());
        }, null);
    }


    // 事件监听
    override fun onStarted(callback: () -> Unit): Unit {
        // Each register call replaces the earlier callback, so there is one listener per event.
        onStartedCallback = callback;
    }
    override fun onPaused(callback: () -> Unit): Unit {
        onPausedCallback = callback;
    }
    override fun onResumed(callback: () -> Unit): Unit {
        onResumedCallback = callback;
    }
    override fun onStopped(callback: () -> Unit): Unit {
        onStoppedCallback = callback;
    }
    override fun onCompleted(callback: () -> Unit): Unit {
        onCompletedCallback = callback;
    }
    override fun onError(callback: (error: StreamAudioPlayerFail) -> Unit): Unit {
        onErrorCallback = callback;
    }
    override fun onProgress(callback: (currentTime: Number, totalTime: Number) -> Unit): Unit {
        onProgressCallback = callback;
    }

    // 释放资源
    override fun dispose(): Unit {
        // Setting released makes play and the write methods return at once, and ends the player
        // thread's loop.
        stop();
		releaseAudioTrack(true);
		playState = PlayState.released;

		// 清除回调
		onStartedCallback = null;
		onPausedCallback = null;
		onResumedCallback = null;
		onStoppedCallback = null;
		onCompletedCallback = null;
        onErrorCallback = null;
		onProgressCallback = null;
    }


    /**
	 * 释放AudioTrack
	 */
	private fun releaseAudioTrack(finish: Boolean = false): Unit {
		// The check runs on the main thread after any queued initAudioTrack, so a track that is
		// still being built is released too.
		UTSAndroid.getDispatcher("main").async({
			if (audioTrack != null) {
                audioTrack?.stop();
                if (finish) {
                    playState = PlayState.released;
                }
                audioTrack?.release();
                audioTrack = null;
			}
		}, null);
	}

    /**
	 * 启动播放线程
	 */
	private fun startPlayerThread(): Unit {
		// A thread that has ended, for example after a failed write, is replaced by a new one.
		if (playerThread != null && playerThread!!.isAlive) {
			return;
		}

		// AudioTrack.MODE_STREAM同步播放
		playerThread = Thread(
			object: Runnable {
				override fun run() {
					// The loop ends only once state becomes released or a sleep or write
					// throws, such as on interrupt.
					while (playState != PlayState.released) {
						if (playState == PlayState.playing) {
							// 取出队列数据并写入AudioTrack
							if (audioQueue.size == 0) {
								// 播放完成
								if (isFinishSend) {
									// Completion returns to idle, posts onCompleted and resets the
									// counters; the thread keeps running and sleeps in the idle
									// branch.
									playState = PlayState.idle;
									// 通知播放完成回调
									UTSAndroid.getDispatcher("main").async({
                                        onCompletedCallback?.invoke();
                                    }, null);
                                    isFinishSend = false;
                                    totalBytes = 0;
                                    playedBytes = 0;
								} else {
									try {
										// Polls every 10 ms for more data while the stream is not
										// yet finished.
										Thread.sleep(10); // 避免CPU空转
									} catch (e: Throwable) {
										break;
									}
								}

								continue;
							}

							try {
								// stop() may clear the queue after the size check, so poll() is used
								// and an empty queue goes round the loop again instead of blocking.
								val data: ByteBuffer = audioQueue.poll() ?: continue; // 取出队列头部数据
								// Buffers come from ByteBuffer.wrap, so the backing array is
								// exactly the written chunk; in stream mode write blocks until the
								// bytes are taken, which paces this loop.
								val audioData: ByteArray = data.array();
								audioTrack?.write(audioData, 0, audioData.size);
								// 更新已播放字节
								playedBytes += audioData.size;
								// 上报进度
								reportProgress();
							} catch (e: Throwable) {
								// Any failure ends the thread; the next play starts a new one
								// because isAlive is then false.
								break;
							}
						} else {
							try {
								// 暂停时降低CPU占用
								Thread.sleep(20);
							} catch (e: Throwable) {
								break;
							}
						}
					}
				}
			}
		)

		playerThread!!.start();
	}

    /**
	 * 进度上报（字节转换为毫秒）
	 */
	private fun reportProgress(): Unit {
		// Progress is reported only after data was written and a listener is set; totalBytes of 0
		// would give a total of 0 ms.
		if (totalBytes > 0 && onProgressCallback != null) {
			// 计算：每样本2字节（16PCM单声道，sampleRate单位：Hz=样本/秒）
			val byteRate: Number = sampleRate * 2;  // 字节/秒
			val currentTime: Number = (playedBytes * 1000) / byteRate;
			val totalTime: Number = (totalBytes * 1000) / byteRate;
			UTSAndroid.getDispatcher("main").async({
                onProgressCallback?.invoke(currentTime, totalTime);
            }, null);
		}
	}

    /**
     * Same effect as finishWrite, but it is public and not an interface override.
     */
    public fun finishSend() {
        isFinishSend = true;
    }

}
