/*
 * Records audio on Android through one of two engines, picked by the requested format. For "wav"
 * and "pcm", an AudioRecord is read on a background thread that writes raw 16-bit PCM to a file
 * (with a WAV header patched at stop) and can also hand base64 chunks to frame listeners; other
 * formats go to MediaRecorder, which writes AAC. The volatile isRecording and isPaused flags are
 * the only link between the calling thread and the recording thread: clearing isRecording ends the
 * read loop, and stop and cancel join the thread before releasing the recorder. Calls follow
 * start, then any number of pause and resume pairs, then stop or cancel; a start while paused acts
 * as resume. Each event keeps its own listener array, and Bluetooth SCO is started in the
 * background when available and turned off at stop or cancel.
 */
package uts.sdk.modules.limeRecorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts._uA
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.times

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds at most one AudioRecord and one MediaRecorder at a time. Each off method replaces its
 * listener array with a new empty one, so listeners can only be removed all together.
 */
class RecorderManagerImpl:LimeRecorderManager{

   // 录音文件
   private var outputFile: File? = null
   // 输出文件路径
   private var outputFilePath = ""
   // WAV文件输出流
   private var outputStream: FileOutputStream? = null
   // 帧大小
   private var frameSize: Number? = null

   // 音频录制
   private var audioRecord: AudioRecord? = null
   // 录音线程
   private var recordingThread: Thread? = null

   // MedioRecord 录音实例
   private var mediaRecorder: MediaRecorder? = null

   // 是否正在录音
   @Volatile private  var isRecording:Boolean = false

   // 是否暂停了录制
   @Volatile private  var isPaused:Boolean = false
   // 录音开始的时间，用于计算录音时长
   private  var startTime:Number  = 0
   
   // 最后一次触发恢复的时间，暂停重启时触发
   private var resumeTime:Number = 0
   
   // 最后一次暂停开始的时间
   private var pauseStartTime:Number = 0

   // 暂停时长（累计）
   private  var pauseDuration:Number = 0


   /**
    * init assigns this before any other member can run, so the lateinit is always set when the SCO
    * methods use it.
    */
   private lateinit var mAudioManager: AudioManager;
   
   // 监听录音结束事件的回调集合
   private var onStopCallback: UTSArray<(LimeRecorderManagerOnStopListenerResult) -> Unit> = UTSArray()
   
   // 监听录音错误事件的回调集合
   private var onErrorCallback: UTSArray<(LimeGeneralCallbackResult) -> Unit> = UTSArray()
   
   // 监听录音取消事件的回调集合
   private  var onCancelCallback: UTSArray<(LimeGeneralCallbackResult) -> Unit> = UTSArray()
   
   // 监听已录制完指定帧大小的录音文件的回调集合
   private var onFrameRecordedCallback: UTSArray<(LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit> = UTSArray()
   
   // 监听录音开始事件的回调集合
   private var onStartCallback: UTSArray<(LimeGeneralCallbackResult) -> Unit> = UTSArray()
   
   // 监听录音恢复事件的回调集合
   private var onResumeCallback: UTSArray<(LimeGeneralCallbackResult) -> Unit> = UTSArray()

   // 监听录音暂停事件的回调集合
   private var onPauseCallback: UTSArray<(LimeGeneralCallbackResult) -> Unit> = UTSArray()
   
   // 初始化变量用于跟踪缓冲区中的累积数据
   private var accumulatedBufferSize:Number = 0
   // 自上一帧以来累积的音频数据
   private val accumulatedBuffer = java.io.ByteArrayOutputStream()

    init{
        // The app context is force-unwrapped, so constructing the manager throws a
        // NullPointerException when no context is available.
        val context = UTSAndroid.getAppContext()!!
        this.mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager;
        
    }

    
    /**
     * 在UI主线程中执行回调（任意类型）
     * @param callback 要执行的回调函数
     */
    private fun runOnUiThread(callback: (() -> Unit)) {
        try {
            // Posts the callback to the main dispatcher and returns without waiting, so listeners
            // run on the UI thread after the calling method has finished.
            UTSAndroid.getDispatcher("main").async({ _ ->
                callback()
            }, null)
        } catch (e: Throwable) {
            // If scheduling itself throws, the callback runs at once on the current thread, which
            // may be the recording thread.
            console.error("Run on UI thread error:", e)
            // 如果异步执行失败，尝试直接执行（降级方案）
            callback()
        }
    }
    
    /**
     * Wraps the runtime RECORD_AUDIO request in a promise. It resolves with true only when the
     * grant callback reports allRight; every other outcome rejects with a list taken from one of
     * the two callbacks.
     */
    private fun checkSelfPermission():UTSPromise<Boolean>{
        var permissions = _uA(
            "android.permission.RECORD_AUDIO"
        )
        return UTSPromise(fun(resolve: (res:Boolean)->kotlin.Unit, reject: (err:Any?)-> kotlin.Unit){

            UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissions, fun(allRight, grantedList){
                if (allRight) {
                    // 授权成功
                    resolve(true)
                } else {
                    // The rejection value is the grant callback's second argument. start's catch
                    // only checks whether a rejection is a Throwable, so any list ends up as the
                    // generic permission message.
                    reject(grantedList)
                }

            }, fun(_, deniedList){
                reject(deniedList)
            })
        })
    }
    
    /**
     * 将 LimeRecorderManagerStartOptionAudioSource 转换为 Android MediaRecorder.AudioSource
     * @param audioSource 音频源
     * @returns Android MediaRecorder.AudioSource 常量
     */
    private fun getAudioSource(audioSource: String?):Int{
        // auto, buildInMic, mic, headsetMic, null and any unknown string all map to MIC, so only
        // camcorder, voice_recognition and voice_communication change the source.
        when (audioSource) {
            "auto" -> return MediaRecorder.AudioSource.MIC
            "buildInMic" -> return MediaRecorder.AudioSource.MIC
            "mic" -> return MediaRecorder.AudioSource.MIC
            "headsetMic" -> return MediaRecorder.AudioSource.MIC
            "camcorder" -> return MediaRecorder.AudioSource.CAMCORDER
            "voice_recognition" -> return MediaRecorder.AudioSource.VOICE_RECOGNITION
            "voice_communication" -> return MediaRecorder.AudioSource.VOICE_COMMUNICATION
            else -> return MediaRecorder.AudioSource.MIC
        }

    }
    


    /**
     * 调度错误回调
     * @param errMsg 错误信息
     */
    private fun errorDispatcher( errMsg:String) {
        // One result object is built and passed to each error listener in registration order, on
        // the caller's thread; calls from the recording thread go through runOnUiThread first.
        var callbackResult = LimeGeneralCallbackResultImpl(
            errMsg
        )

        for (callback in this.onErrorCallback) {
            callback(callbackResult)
        }
    }


    /**
     * 写入WAV文件头
     * @param output 输出流
     * @param sampleRate 采样率
     * @param channels 声道数
     * @param bitDepth 位深度
     */
    private fun writeWavHeader(output: FileOutputStream, sampleRate: Int, channels: Int, bitDepth: Int) {
        // Builds the standard 44-byte PCM WAV header with the RIFF size and the data size left at
        // zero; updateWavHeader patches them at offsets 4 and 40 once stop knows the file length.
        // Example: 16000 Hz mono 16-bit gives a byte rate of 16000*1*16/8 = 32000 and a block
        // align of 2.
        val header = ByteBuffer.allocate(44)
        // WAV integer fields are little-endian; a ByteBuffer is big-endian unless told otherwise.
        header.order(ByteOrder.LITTLE_ENDIAN)

        // RIFF header
        header.put("RIFF".toByteArray())
        // This RIFF size sits at byte offset 4, where updateWavHeader seeks.
        header.putInt(0) // 文件大小，稍后更新
        header.put("WAVE".toByteArray())

        // fmt chunk
        header.put("fmt ".toByteArray())
        header.putInt(16) // fmt chunk大小
        header.putShort(1) // 音频格式（1=PCM）
        header.putShort(channels.toShort()) // 声道数
        header.putInt(sampleRate) // 采样率
        header.putInt(sampleRate * channels * bitDepth / 8) // 字节率
        header.putShort((channels * bitDepth / 8).toShort()) // 块对齐
        header.putShort(bitDepth.toShort()) // 位深度

        // data chunk
        header.put("data".toByteArray())
        // This data size sits at byte offset 40, the second position updateWavHeader overwrites.
        header.putInt(0) // 数据大小，稍后更新

        output.write(header.array())
    }

    /**
     * 更新WAV文件头中的大小信息
     * @param wavFile WAV文件
     */
    private fun updateWavHeader(wavFile: File) {
        // The file length is narrowed to Int, so lengths above Int.MAX_VALUE wrap. A file of 44
        // bytes or less holds no samples, and its zero sizes are kept.
        val fileSize = wavFile.length().toInt()
        if (fileSize <= 44) return

        // One 8-byte little-endian buffer serves both fields, and only its first 4 bytes are
        // written each time.
        val header = ByteBuffer.allocate(8)
        header.order(ByteOrder.LITTLE_ENDIAN)

        val raf = RandomAccessFile(wavFile, "rw")
        
        // 更新文件大小
        raf.seek(4)
        // The RIFF size leaves out the 8 bytes of "RIFF" plus the size field. Example: a
        // 32044-byte file stores 32036 here and 32000 as its data size.
        header.putInt(fileSize - 8)
        raf.write(header.array(), 0, 4)

        // 更新数据大小
        raf.seek(40)
        // clear moves the position back to 0, so the next putInt overwrites bytes 0 to 3 instead
        // of landing at bytes 4 to 7.
        header.clear()
        header.putInt(fileSize - 44)
        raf.write(header.array(), 0, 4)

        raf.close()
    }

    /**
     * Copies a raw 16-bit PCM file into a new WAV file behind a 44-byte header built by hand. All
     * sizes come from the PCM length up front, so nothing is patched afterwards. Errors are only
     * logged.
     */
    private fun pcmToWav(pcmFilePath:String, wavFilePath:String, channels:Int, sampleRate:Int) {
        val pcmFile = File(pcmFilePath)
        val wavFile = File(wavFilePath)

        try {
            val fis = FileInputStream(pcmFile)
            val fos = FileOutputStream(wavFile)

            val pcmLength = pcmFile.length().toInt()
            // The RIFF size counts the data plus the 36 header bytes after the size field.
            // Example: 32000 bytes of PCM gives 32036.
            val totalLength = pcmLength + 36 // PCM data length + header length

            val bitsPerSample = 16
            // Example: 44100 Hz stereo gives 44100*2*16/8 = 176400 bytes per second.
            val byteRate = sampleRate * channels * bitsPerSample / 8


            // WAV file header
            val header = byteArrayOf(
                "R".charCodeAt(0)!!.toByte(),
                "I".charCodeAt(0)!!.toByte(),
                "F".charCodeAt(0)!!.toByte(),
                "F".charCodeAt(0)!!.toByte(),

                (totalLength and 0xff).toByte(),
                ((totalLength shr 8) and 0xff).toByte(),
                ((totalLength shr 16) and 0xff).toByte(),
                ((totalLength shr 24) and 0xff).toByte(),

                "W".charCodeAt(0)!!.toByte(),
                "A".charCodeAt(0)!!.toByte(),
                "V".charCodeAt(0)!!.toByte(),
                "E".charCodeAt(0)!!.toByte(),
                "f".charCodeAt(0)!!.toByte(),
                "m".charCodeAt(0)!!.toByte(),
                "t".charCodeAt(0)!!.toByte(),
                " ".charCodeAt(0)!!.toByte(),

                16,
                0,
                0,
                0,  // Sub-chunk size for fmt (16 for PCM)
                1,
                0,  // Audio format (1 = PCM)
                channels.toByte(),
                0,  // Number of channels

                (sampleRate and 0xff).toByte(),
                ((sampleRate shr 8) and 0xff).toByte(),
                ((sampleRate shr 16) and 0xff).toByte(),
                ((sampleRate shr 24) and 0xff).toByte(),

                (byteRate and 0xff).toByte(),
                ((byteRate shr 8) and 0xff).toByte(),
                ((byteRate shr 16) and 0xff).toByte(),
                ((byteRate shr 24) and 0xff).toByte(),

                (channels * bitsPerSample / 8).toByte(),
                0,  // Block align

                bitsPerSample.toByte(),
                0,
                "d".charCodeAt(0)!!.toByte(),
                "a".charCodeAt(0)!!.toByte(),
                "t".charCodeAt(0)!!.toByte(),
                "a".charCodeAt(0)!!.toByte(),

                (pcmLength and 0xff).toByte(),
                ((pcmLength shr 8) and 0xff).toByte(),
                ((pcmLength shr 16) and 0xff).toByte(),
                ((pcmLength shr 24) and 0xff).toByte()
            )

            // Write WAV header to the output stream
            fos.write(header, 0, header.size)

            // Write PCM data from input stream to output stream
            val buffer = ByteArray(1024);
            // read returns -1 at end of file, which fails the count > 0 test and ends the copy.
            var count = fis.read(buffer);

            while (count > 0) {
                fos.write(buffer, 0, count)
                count = fis.read(buffer)
            }

            fis.close()
            fos.close()
        } catch (error: Throwable) {
            // No error listener is called here; the failure only reaches the log.
            console.log("error", error)
        }
    }
    /**
     * 将PCM数据写入文件并处理回调（支持暂停/恢复）
     * @param bufferSize 缓冲区大小
     */
    private fun writeAudioDataToFile(bufferSize: Int) {
        // Runs on recordingThread and returns at once if no AudioRecord exists.
        if (this.audioRecord == null) {
            return
        }

        // AudioRecord.read(ByteBuffer, Int) needs a direct buffer, so samples land here first and
        // are copied into the heap array audioData. That array feeds both the file and the frame
        // accumulator. Each read asks for bufferSizeInBytes, which is twice the minimum buffer
        // size.
        val buffer = ByteBuffer.allocateDirect(bufferSize)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val audioData = ByteArray(bufferSize)
        try {
            // stop and doCancel clear isRecording from another thread, which ends this loop. They
            // then join this thread before releasing audioRecord.
            while (isRecording && audioRecord != null) {
                if (!isPaused) {
                    buffer.clear()
                    // A null audioRecord counts as 0 bytes, and the loop then re-checks its
                    // condition.
                    val bytesRead = audioRecord?.read(buffer, bufferSize) ?: 0
                    
                    // ERROR_INVALID_OPERATION skips this pass. Other negative error codes fail the
                    // bytesRead > 0 test and are dropped the same way.
                    if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        continue
                    }
                    
                    if (bytesRead > 0) {
                        // 将数据从ByteBuffer复制到ByteArray
                        buffer.position(0)
                        buffer.limit(bytesRead)
                        buffer.get(audioData, 0, bytesRead)

                        // 写入文件
                        outputStream?.write(audioData, 0, bytesRead)


                        // 处理帧大小回调
                        val frameSizeValue = frameSize
                        // Frames are collected only when frameSize was set at start and at least
                        // one frame listener is registered; bytes read while neither holds are not
                        // kept for a frame.
                        if (frameSizeValue != null && onFrameRecordedCallback.length > 0) {
                            // 累积数据，只有当累积数据达到frameSize的1024倍时才触发回调
                            accumulatedBufferSize += bytesRead
                            accumulatedBuffer.write(audioData, 0, bytesRead)
                            // frameSize counts units of 1024 bytes. Example: frameSize 4 gives a
                            // target of 4096; if each read returns 1280 bytes, the frame fires on
                            // the fourth read with 5120 bytes, so a frame can be larger than the
                            // target.
                            val targetSize = frameSizeValue * 1024
                            
                            // The frame carries every byte read since the frame before.
                            if (accumulatedBufferSize >= targetSize) {
                                // 取出自上一帧以来累积的数据
                                val frameBuffer = ByteBuffer.wrap(accumulatedBuffer.toByteArray())
                                
                                // 使用Base64Utils将ByteBuffer转换为Base64字符串
                                val base64String = Base64Utils.byteBufferToBase64(frameBuffer)
                                
                                // The base64 string already holds a copy of the frame, so the
                                // reset below cannot change what the posted listeners receive.
                                val frameResult = LimeRecorderManagerOnFrameRecordedListenerResult(
                                    isLastFrame =false,
                                    frameBufferBase64 = base64String,
                                )
                                // Regular frames reach listeners asynchronously on the UI thread,
                                // while the recording thread goes on reading.
                                runOnUiThread {
                                    for (callback in this.onFrameRecordedCallback) {
                                        callback(frameResult)
                                    }
                                }
                                // 触发回调后重置累积数据
                                accumulatedBufferSize = 0
                                accumulatedBuffer.reset()
                            }
                        }
                    }
                } else {
                    // 暂停时短暂休眠
                    Thread.sleep(50)
                }
            }
            
            // After stop or cancel ends the loop, any bytes below the target go out as one frame
            // marked last. If the accumulator is empty, no last frame is sent.
            if (frameSize != null && onFrameRecordedCallback.length > 0 && accumulatedBufferSize > 0) {
                // The last frame carries the bytes read since the frame before.
                val base64String = Base64.encodeToString(accumulatedBuffer.toByteArray(), Base64.NO_WRAP);

                val frameResult = LimeRecorderManagerOnFrameRecordedListenerResult(
                    frameBufferBase64 = base64String,
                    isLastFrame = true,
                )
                // Unlike regular frames, these listeners run directly on the recording thread, and
                // stop and doCancel stay blocked in join until they return.
                for (callback in this.onFrameRecordedCallback) {
                    callback(frameResult)
                }
            }
        } catch (error: Throwable) {
            // 录音线程中的异常（如写文件失败）通过错误回调上报
            runOnUiThread { this.errorDispatcher(JSON.stringify(error)) }
        }
        
    }


    /**
     * 开始录音（使用MediaRecorder）
     * @param options 录音配置
     */
    private fun startMediaRecorderRecording(options: LimeRecorderManagerStartOption?) {
        // 蓝牙SCO可用时启用蓝牙录制模式
        if(this.mAudioManager.isBluetoothScoAvailableOffCall()){
            // SCO setup runs on its own thread and is not awaited, so recording starts right away,
            // possibly before SCO routing is active.
            this.setupBluetoothScoAsync()
        }

        // The format only picks the file extension; the recorder below always writes AAC in an
        // ADTS stream, whatever this string is.
        val format:String = options?.format ?: "aac"
        // A cache path ending in /cache or /temp, with or without a final slash, is rewritten to
        // end in /www/.
        val directoryPath = UTSAndroid.getAppCachePath()?.replace(UTSRegExp("\\/(cache|temp)\\/?\$",""), "/www/") ?: ""

        // 创建目录
        val documentsDir =  File(directoryPath)
        if (!documentsDir.exists()) {
            // mkdir creates only the last path element, and its false result is ignored.
            documentsDir.mkdir()
        }

        // The UTS plus joins the epoch-millisecond number and the extension into the file name.
        val fileName:String = Date.now() + "." + format
        outputFile = File(directoryPath, fileName)
        
        
        outputFilePath =outputFile!!.absolutePath

        // 初始化MediaRecorder
        if (mediaRecorder == null) {
            // From API 31 (S) the context-taking constructor is used. The activity is
            // force-unwrapped, so a missing activity throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaRecorder = MediaRecorder(UTSAndroid.getUniActivity()!!)
            } else {
                mediaRecorder = MediaRecorder()
            }
        }

        // A recorder still held from earlier is reused; stop and doCancel release and null it, so
        // a new one is usually built.
        val recorder = mediaRecorder!!

        // 设置音频源
        recorder.setAudioSource(getAudioSource(options?.audioSource))
        
        // 设置输出格式（AAC ADTS）
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
        
        // 设置音频编码器（AAC）
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        
        // 设置输出文件
        recorder.setOutputFile(outputFilePath)
        
        // 设置采样率
        recorder.setAudioSamplingRate((options?.sampleRate ?: 8000).toInt())
        
        // 设置声道数
        recorder.setAudioChannels((options?.numberOfChannels ?: 2).toInt())
        
        // 设置编码比特率
        recorder.setAudioEncodingBitRate((options?.encodeBitRate ?: 48000).toInt())

        // The setters above follow MediaRecorder's required order (source, then format, then
        // encoder and file), and prepare must come before start. A throw from any of these leaves
        // the then-handler in start, whose catch releases the recorder and reports the error. The
        // defaults are 8000 Hz, 2 channels and 48000 bit/s.
        recorder.prepare()
        recorder.start()

        // isRecording is set only after start succeeds, so a throw above leaves the manager idle.
        isRecording = true
        startTime = Date.now()

        // 触发开始回调
        runOnUiThread(fun() {
            val callbackResult = LimeGeneralCallbackResultImpl(
                "开始"
            )
            for (callback in this.onStartCallback) {
                callback(callbackResult)
            }
        })
    }

     /**
     * 开始录音（使用AudioRecord）
     * @param options 录音配置
     */
    private fun startAudioRecordRecording(options: LimeRecorderManagerStartOption?) {
        // 蓝牙SCO可用时启用蓝牙录制模式
        if(this.mAudioManager.isBluetoothScoAvailableOffCall()){
            this.setupBluetoothScoAsync()
        }
        
        // start sends only "wav" and "pcm" here, so this default is not used on that path.
        val format:String = options?.format ?: "aac"
        
        // 创建输出文件
        val disableFileOutput = options?.disableFileOutput ?: false
        // With disableFileOutput, no file or stream is created, audio reaches only frame
        // listeners, and outputFile and outputFilePath are left as they were.
        if (!disableFileOutput) {
            val directoryPath = UTSAndroid.getAppCachePath()?.replace(UTSRegExp("\\/(cache|temp)\\/?\$",""), "/www/") ?: ""
                
            // 创建目录
            val documentsDir =  File(directoryPath)
            if (!documentsDir.exists()) {
                documentsDir.mkdir()
            }

            val fileName:String = Date.now() + "." + format
            outputFile = File(directoryPath, fileName)
            outputFilePath =outputFile!!.absolutePath
        }

        // AudioRecord参数计算
        val sampleRate = (options?.sampleRate ?: 16000).toInt()
        // Only a channel count of exactly 2 selects stereo; every other value records mono.
        val channelConfig = if ((options?.numberOfChannels ?: 1) == 2) {
            AudioFormat.CHANNEL_IN_STEREO
        } else {
            AudioFormat.CHANNEL_IN_MONO
        }
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        // getMinBufferSize returns a negative error code for unsupported combinations. The minimum
        // is doubled, and the same byte count sizes each read. Example: a 1280-byte minimum gives
        // 2560-byte reads.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        val bufferSizeInBytes = bufferSize * 2

        // 创建AudioRecord
        this.audioRecord = AudioRecord(
            options?.audioSource?.let { getAudioSource(it) } ?: MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSizeInBytes
        )

        // 创建输出流
        if (!disableFileOutput) {
            // A "pcm" file holds raw samples with no header; only "wav" gets the 44-byte
            // placeholder.
            outputStream = FileOutputStream(outputFile!!)

            // 写入WAV头部（如果是WAV格式）
            if (format == "wav") {
                writeWavHeader(
                    outputStream!!, 
                    sampleRate, 
                    (options?.numberOfChannels ?: 1).toInt(), 
                    16
                )
            }
        }

        // 开始录音
        audioRecord?.startRecording()
        // isRecording must be true before the thread starts, because the loop exits as soon as it
        // reads false.
        isRecording = true
        startTime = Date.now()

        // 初始化帧大小和累积缓冲区大小
        frameSize = options?.frameSize
        // Clears leftovers from an earlier recording so the first frame counts only this
        // recording's bytes.
        accumulatedBufferSize = 0
        accumulatedBuffer.reset()

        // 触发开始回调
        runOnUiThread(fun() {
            val callbackResult = LimeGeneralCallbackResultImpl(
                "开始"
            )
            for (callback in this.onStartCallback) {
                callback(callbackResult)
            }
        })

        // 在子线程中读取音频数据
        val function = fun():Unit {
            writeAudioDataToFile(bufferSizeInBytes)
        }

        val runnableTask = RunnableTask(function)
        val thread = Thread(runnableTask)
        // The thread is kept so that stop and doCancel can join it before releasing audioRecord
        // and closing the stream.
        recordingThread = thread
        thread.start()
    }



    /**
     * 开始录音！！！
     */
    override fun start() {
        // Passing null makes every option take its default, so this records AAC through
        // MediaRecorder.
        start(null)
    }


    /**
     * 开始录音！！！
     * @param options 录音配置
     */
    override fun start(options: LimeRecorderManagerStartOption?) {
        
        // 避免重复触发
        if (isRecording && !this.isPaused) {
            // A second start during recording does nothing, and one while paused resumes instead;
            // options are ignored in both cases.
            return
        }else if(isRecording && this.isPaused ){
            this.resume()
            return
        }

        try {
            // The engine is chosen only after the permission promise resolves, so start returns
            // before recording begins; onStart listeners mark the real start.
            this.checkSelfPermission().then(fun () {
                val audioRecordFormats = _uA("wav", "pcm")
                val format:String = options?.format ?: "aac"

                // Example: "wav" or "pcm" goes to AudioRecord, while "aac", "mp3" or a missing
                // format (which becomes "aac") goes to MediaRecorder.
                if (audioRecordFormats.includes(format)) {
                    startAudioRecordRecording(options)
                } else {
                    startMediaRecorderRecording(options)
                }


            }).`catch`(fun (rejection:Any?) {
                // Returns the manager to idle and releases any recorder created before the
                // failure, so the next start builds new ones.
                this.isRecording = false
                this.isPaused = false
                this.mediaRecorder?.release()
                this.mediaRecorder = null
                this.audioRecord?.release()
                this.audioRecord = null
                this.startTime = 0
                this.outputFilePath = ""
                console.error("权限不足?："+ rejection)
                // A throw while starting the recorder rejects here too and is reported as itself.
                this.errorDispatcher(if (rejection is Throwable) JSON.stringify(rejection) else "权限不足")
            })
        } catch (err: Throwable) {
            // Catches only throws raised while building the promise chain; failures inside it go
            // to the catch handler above.
            console.error("start:", err)
            this.errorDispatcher(JSON.stringify(err))
        }
    }

    /**
     * 取消录音！！！
     */
    private fun doCancel() {
        // 未在录音时不处理
        if (!this.isRecording) {
            return
        }
        val mediaRecorder = this.mediaRecorder
        val audioRecord = this.audioRecord


        // Returns without changing state or calling listeners when neither recorder exists.
        if (mediaRecorder == null && audioRecord == null) {
            return
        }

        // isRecording is cleared first so the loop exits. join then waits, so audioRecord is
        // released only after the thread stops reading, and the stream is closed only after its
        // last write.
        this.isRecording = false
        isPaused = false
        this.pauseDuration = 0
        if (audioRecord != null) {
            audioRecord.stop()

            // 等待录音线程结束
            recordingThread?.join()
            this.recordingThread = null
            this.audioRecord?.release()
            this.audioRecord = null

            // 关闭输出流
            this.outputStream?.close()
            this.outputStream = null
        }

        if (mediaRecorder != null) {
            mediaRecorder.reset() // 原生端 MediaRecorder 重置
            mediaRecorder.release() // 原生端 MediaRecorder 释放
            this.mediaRecorder = null
        }

        // 停止蓝牙SCO模式以恢复正常音频路由
        if (this.mAudioManager.isBluetoothScoOn()) {
            this.mAudioManager.stopBluetoothSco()
        }

        // 删除输出文件
        this.outputFile?.delete()
        this.outputFile = null
        this.outputFilePath = ""

        // 触发取消回调
        val callbackResult = LimeGeneralCallbackResultImpl(
            "取消了"
        )

        for (callback in this.onCancelCallback) {
            callback(callbackResult)
        }

    }
    override fun cancel() = doCancel()

    /**
     * 暂停录音
     */
    private fun doPause() {
        // 未在录音时不处理
        if (!this.isRecording) {
            return
        }
        // 避免重复触发
        if(this.isPaused){
            return
        }
        

        val mediaRecorder = this.mediaRecorder
        val audioRecord = this.audioRecord
        if (mediaRecorder == null && audioRecord == null) {
            return
        }
        // Only MediaRecorder is paused natively. AudioRecord keeps running, while the recording
        // thread stops reading it and sleeps in 50 ms steps until resumed or stopped.
        if (mediaRecorder != null) {
            mediaRecorder.pause() // 原生端 MediaRecorder 暂停
        }
        isPaused = true

        // 记录暂停开始的时间，恢复或停止时计入暂停时长
        this.pauseStartTime = Date.now()

        // Pause listeners run later on the UI thread, after isPaused is already true.
        runOnUiThread(fun() {
            val callbackResult = LimeGeneralCallbackResultImpl(
                "暂停"
            )
            for (callback in this.onPauseCallback) {
                callback(callbackResult)
            }
        })
    }
    override fun pause() = doPause()

    override fun onCancel(listener: (LimeGeneralCallbackResult) -> Unit) {
        this.onCancelCallback.push(listener)
    }

    /**
     * Replacing the array removes every cancel listener at once.
     */
    override fun offCancel() {
        this.onCancelCallback = UTSArray()
    }

    /**
     * 继续录音
     */
    override fun resume() {
        val mediaRecorder = this.mediaRecorder
        val audioRecord = this.audioRecord
        if (!this.isRecording) {
            return
        }
        if(!this.isPaused){
            return
        }
        // Returns without changing state or calling listeners when neither recorder exists.
        if (mediaRecorder == null && audioRecord == null) {
            return
        }

        if (mediaRecorder != null) {
            mediaRecorder.resume() // 恢复 MediaRecorder
        }
        isPaused = false
        // Example: paused at 10000 ms and resumed at 13500 ms adds 3500 ms to pauseDuration.
        this.resumeTime = Date.now()
        // Adds this pause to the paused total that stop subtracts from the duration.
        this.pauseDuration += this.resumeTime - this.pauseStartTime

        runOnUiThread(fun() {
            val callbackResult = LimeGeneralCallbackResultImpl(
                "恢复"
            )
            for (callback in this.onResumeCallback) {
                callback(callbackResult)
            }
        })
    }


    /**
     * 停止录音
     */
    override fun stop() {
          // 暂停中停止时，这段暂停也计入暂停时长
          if (isRecording && isPaused) {
              // Example: paused at 18000 ms and stopped at 20000 ms adds 2000 ms before the
              // duration is computed.
              pauseDuration += Date.now() - pauseStartTime
          }

          // 停止AudioRecord
          if (audioRecord != null && isRecording) {

            // Both flags are cleared before join, so the loop exits; the last frame is delivered
            // during the join.
            isRecording = false
            isPaused = false

             // 停止AudioRecord
            audioRecord!!.stop()

            // 等待录音线程结束
            recordingThread?.join()
            recordingThread = null
            audioRecord!!.release()
            this.audioRecord = null

            // 关闭输出流
            outputStream?.close()
            this.outputStream = null
            
             // 更新WAV文件头
             var outputFileValue = outputFile
             if (outputFileValue != null) {
                val fileExtension = outputFileValue.extension
                // Only a .wav extension gets its sizes patched; raw "pcm" output has no header.
                if (fileExtension.equals("wav",true)) {
                    // 更新wav文件大小
                    this.updateWavHeader(outputFileValue)
                }
            }
             // 计算录音时长（考虑暂停时间）
            val duration: Number = ( (  (Date.now() - this.startTime) - this.pauseDuration) / 1000); // 秒
            // Example: started at 0, stopped at 20000 ms with 5000 ms paused gives (20000 - 5000)
            // / 1000 = 15 seconds.
            pauseDuration = 0
            val file = File(this.outputFilePath)
            // The size is read from disk after the stream is closed, so for WAV it includes the
            // 44-byte header.
            val fileSize = file.length(); // 文件大小（字节）

            // 触发停止回调
            val resultData = LimeRecorderManagerOnStopListenerResultImpl(
                duration,
                fileSize,
                outputFilePath
            )
            // Stop listeners run synchronously on the calling thread, before SCO is turned off.
            for (callback in this.onStopCallback) {
                callback(resultData)
            }
           


            // 停止蓝牙SCO模式以恢复正常音频路由
            if (mAudioManager.isBluetoothScoOn()) {
                mAudioManager.stopBluetoothSco()
                console.log("BTRecordImpl: 停止蓝牙SCO")
            }
            // The return skips the shared SCO shutdown at the end of the method.
            return
        } else if (mediaRecorder != null && isRecording) {
            // 停止MediaRecorder
            try {
                // MediaRecorder.stop throws when no valid data was captured. That failure is
                // reported as a short-recording error, and the stop listeners below still get the
                // path and current size.
                mediaRecorder!!.setOnErrorListener(null)
                mediaRecorder!!.setOnInfoListener(null)
                mediaRecorder!!.setPreviewDisplay(null)
                mediaRecorder!!.stop()
            } catch (error: Throwable) {
                this.errorDispatcher("录音时间较短")
            }

           // 计算录音时长（考虑暂停时间）
           val duration: Number = ( (  (Date.now() - this.startTime) - this.pauseDuration) / 1000); // 秒
           val file = File(this.outputFilePath)
           val fileSize = file.length(); // 文件大小（字节）

           // 触发停止回调
           val resultData = LimeRecorderManagerOnStopListenerResultImpl(
               duration,
               fileSize,
               outputFilePath
           )
           for (callback in this.onStopCallback) {
               callback(resultData)
           }
           
           // 释放资源
           this.isRecording = false
           this.isPaused = false

           mediaRecorder?.release()
           this.mediaRecorder = null
           this.pauseDuration = 0

           // 停止蓝牙SCO模式以恢复正常音频路由
           if (mAudioManager.isBluetoothScoOn()) {
               mAudioManager.stopBluetoothSco()
               console.log("BTRecordImpl: 停止蓝牙SCO")
           }
        }
        
        // Reached when neither branch ran or after the MediaRecorder branch; SCO is turned off
        // whenever it reads as on, whoever turned it on.
        this.isRecording = false
         // 停止蓝牙SCO模式以恢复正常音频路由
         if (mAudioManager.isBluetoothScoOn()) {
             mAudioManager.stopBluetoothSco()
             console.log("BTRecordImpl: 停止蓝牙SCO")
         }
    }


    override fun offStop() {
        onStopCallback = UTSArray()
    }

    override fun onStart(listener: (LimeGeneralCallbackResult) -> Unit) {
        onStartCallback.push(listener)
    }

    override fun offStart(){
        onStartCallback = UTSArray()
    }

    override fun onStop(listener: (LimeRecorderManagerOnStopListenerResult) -> Unit){
        onStopCallback.push(listener)
    }
    
    override fun onFrameRecorded(listener: (LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit){
        onFrameRecordedCallback.push(listener)
    }
    override fun offFrameRecorded(){
        onFrameRecordedCallback = UTSArray()
        // Also clears frameSize and the accumulator, so a running AudioRecord session stops
        // collecting frames.
        frameSize = null
        accumulatedBufferSize = 0
        accumulatedBuffer.reset()
    }
    override fun onResume( listener: (LimeGeneralCallbackResult) -> Unit){
        onResumeCallback.push(listener)
    }
    
    override fun offResume(){
        onResumeCallback = UTSArray()
    }
    override fun onPause(listener: (LimeGeneralCallbackResult) -> Unit) {
        onPauseCallback.push(listener)
    }
    override fun offPause(){
        onPauseCallback = UTSArray()
    }
    override fun onError(listener: (LimeGeneralCallbackResult) -> Unit) {
        onErrorCallback.push(listener)
    }
    override fun offError(){
        onErrorCallback = UTSArray()
    }


    /**
     * On its own thread, stops any active SCO link and requests a new one, then polls
     * isBluetoothScoOn every 10 ms up to 100 times (about one second). Neither outcome is reported
     * back, and any exception is swallowed.
     */
    private fun setupBluetoothScoAsync(){
        // 创建蓝牙SCO音频的线程
        Thread(RunnableTask(fun() {
            try {
                if(this.mAudioManager.isBluetoothScoOn()){
                    this.mAudioManager.stopBluetoothSco()

                }
                // 开始蓝牙 SCO 音频
                this.mAudioManager.startBluetoothSco()

                // 100 checks spaced 10 ms apart give a wait of about 1000 ms.
                var retryCount = 100

                // 等待超时时间（100 * 10毫秒 = 1秒）
                while (!this.mAudioManager.isBluetoothScoOn() && retryCount > 0) {
                    retryCount--
                    try {
                        Thread.sleep(10)
                    } catch (e: Throwable) {
                    }
                    
                    // 0.5秒时尝试重新启动蓝牙SCO
                    if (retryCount == 50) {
                        // When retryCount reaches 50, 50 checks (about 500 ms) have passed, and
                        // SCO is requested once more.
                        this.mAudioManager.startBluetoothSco()
                    }
                }
                
                // Neither branch acts, so recording uses whatever audio route is active.
                if (this.mAudioManager.isBluetoothScoOn()) {
                    // 蓝牙SCO连接成功
                } else {
                    // 连接超时，使用内置麦克风
                }
            } catch (error: Throwable) {
            }

        })).start()

        }
}
