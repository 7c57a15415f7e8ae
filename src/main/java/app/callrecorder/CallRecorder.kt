/*
 * Records the audio of a call to a file and stops when storage runs low, the file is deleted,
 * moved or has its attributes changed, or a stop is asked for. Start and stop requests go through
 * sendMessage to a RecordWorkHandler on a background HandlerThread, which calls generateFileName,
 * startRecording, stopRecord and setState. While recording, the main-looper handler checks storage
 * every 2 s through message 1 until message 2 arrives or state is no longer 2. Stopping posts
 * message 102 ten seconds later to quit the worker thread, and removeQuitMessage cancels a quit
 * still pending. state is 2 while recording and 0 otherwise.
 */
package app.callrecorder

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.os.StatFs
import android.util.Log
import app.callrecorder.RecorderUtils.logDebug
import app.callrecorder.RecorderUtils.mask
import app.recordparam.RecordParams
import com.oplus.media.OplusRecorder
import com.oplus.os.OplusUsbEnvironment
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class CallRecorder(var context: Context) {
    /**
     * Must be assigned before a start message reaches the worker or a storage check runs, since
     * reading an unset lateinit throws.
     */
    lateinit var mCallRecorderParam: RecordParams
    var recorder: OplusRecorder? = null
    /**
     * Output path without extension; recordPostfix is appended wherever the actual file is opened,
     * scanned or deleted.
     */
    var recordName: String? = null
    // 0: idle, 2: recording
    var state = 0
        private set
    /**
     * Set by startRecording after the recorder starts, and cleared by scheduleQuit.
     */
    var fileWatcher: FileWatcher? = null
    /**
     * Created lazily by sendMessage and set back to null by quitWorkThread, so the next
     * sendMessage with needCreateHandler true builds a new thread.
     */
    var workHandler: Handler? = null
    @SuppressLint("HandlerLeak")
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    logDebug("START_CHECK_STORAGE")
                    // Once recording has ended, message 2 removes any queued check so the 2 s loop
                    // does not continue.
                    if (state != 2) {
                        sendEmptyMessage(2)
                        return
                    }
                    try {
                        val privateSdFile = OplusUsbEnvironment.getExternalSdDirectory(context)
                        val internalSdFile = OplusUsbEnvironment.getInternalSdDirectory(context)
                        // Check for Private SD
                        if (privateSdFile != null && mCallRecorderParam.savePath.startsWith(privateSdFile.path)) {
                            val privateState = OplusUsbEnvironment.getExternalSdState(context)
                            if (privateState == Environment.MEDIA_MOUNTED) {
                                val privateFreeSpace = StatFs(privateSdFile.absolutePath).availableBytes
                                // 52 MiB is 54,525,952 bytes. Above it, the file-size cap from
                                // isStorageFull can still stop the recording.
                                if (privateFreeSpace > 52.0 * 1024 * 1024) {
                                    if (isStorageFull()) {
                                        stopRecord(true)
                                        return
                                    }
                                    sendEmptyMessageDelayed(1, 2000L)
                                } else {
                                    // Every path in this else ends with stopRecord(true); the
                                    // internal SD checks only decide which case applies.
                                    if (internalSdFile == null) {
                                        // No sdcard to save, stop recording
                                        stopRecord(true)
                                        return
                                    }
                                    val internalState = OplusUsbEnvironment.getInternalSdState(context)
                                    if (internalState == Environment.MEDIA_MOUNTED) {
                                        val internalFreeSpace = StatFs(internalSdFile.absolutePath).availableBytes
                                        if (internalFreeSpace > 50.0 * 1024 * 1024) {
                                            // SD almost full: First storage space out
                                            stopRecord(true)
                                        } else {
                                            // Private SD is full and internal SD is full, stop recording
                                            stopRecord(true)
                                        }
                                    } else {
                                        // Storage stage changed, stop recording
                                        stopRecord(true)
                                    }
                                }
                                return
                            }
                            // Private SD is not mounted, stop recording
                            stopRecord(true)
                            return
                        }
                        // Check for internal SD
                        if (internalSdFile != null && mCallRecorderParam.savePath.startsWith(internalSdFile.path)) {
                            val internalState = OplusUsbEnvironment.getInternalSdState(context)
                            if (internalState == Environment.MEDIA_MOUNTED) {
                                val internalFreeSpace = StatFs(internalSdFile.absolutePath).availableBytes
                                if (internalFreeSpace > 50.0 * 1024 * 1024) {
                                    sendEmptyMessageDelayed(1, 2000L)
                                } else {
                                    // SD almost full: First storage space out
                                    stopRecord(true)
                                }
                            } else {
                                // Internal SD is not mounted, stop recording
                                stopRecord(true)
                            }
                        }
                    } catch (e: Exception) {
                        // An exception here, for example from StatFs on a root that has gone away,
                        // is logged and no next check is queued.
                        Log.d("CallRecorder", "Exception: $e")
                    }
                }
                2 -> {
                    logDebug("END_CHECK_STORAGE")
                    if (hasMessages(1)) {
                        removeMessages(1)
                    }
                }
                102 -> {
                    logDebug("receive EVENT_QUIT_WORK_THREAD")
                    // Runs ten seconds after a stop, unless removeQuitMessage cancels it first.
                    quitWorkThread()
                }
            }
        }
    }

    private fun quitWorkThread() {
        logDebug("quitWorkThread")
        val work = workHandler
        if (work != null) {
            // quitSafely still delivers messages that are already due, then the looper ends.
            work.looper.quitSafely()
            workHandler = null
        }
    }

    /**
     * True when the recording file is larger than about 3.9 GiB. A missing file or any error counts
     * as not full.
     */
    fun isStorageFull(): Boolean {
        // 3.9 * 1024^3 is about 4,187,593,113 bytes, and the comparison is done in Double.
        var fis: FileInputStream? = null
        return try {
            val f = File(recordName + mCallRecorderParam.recordPostfix)
            if (!f.exists()) return false
            fis = FileInputStream(f)
            fis.channel.size() > 3.9 * 1024 * 1024 * 1024
        } catch (e: Exception) {
            Log.d("CallRecorder", "Exception: $e")
            false
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                Log.d("CallRecorder", "Exception: $e")
            }
        }
    }

    /**
     * Returns false when recordName is null or the postfix is not recognised. Exceptions from
     * setting up or starting the recorder reach the caller, which releases the recorder and
     * deletes any partial file.
     */
    @Throws(RemoteException::class, IOException::class)
    fun startRecording(): Boolean {
        if (recordName == null) {
            return false
        }
        val name = recordName + mCallRecorderParam.recordPostfix
        logDebug("doRecord:" + mask(name))

        // A recorder left over from an earlier run is reset and released before a new one is made,
        // so only one holds the call audio source.
        if (recorder != null) {
            recorder?.reset()
            recorder?.release()
            recorder = null
        }
        val localRecorder = OplusRecorder()
        // Held from here on, so the caller's catch releases it when prepare or start throws.
        recorder = localRecorder
        // The postfix chooses the format. ".awb" keeps the recorder's default rate and bitrate,
        // while ".m4a" and ".mp3" take bitrate, sampling rate and channels from the params. For
        // MediaRecorder, the source must be set before the format, and the format before the
        // encoder.
        when (mCallRecorderParam.recordPostfix) {
            ".awb" -> {
                localRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL)
                localRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB)
                localRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
                localRecorder.setOutputFile(name)
                localRecorder.prepare()
                localRecorder.start()
            }
            ".m4a" -> {
                localRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL)
                localRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                localRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                localRecorder.setAudioEncodingBitRate(mCallRecorderParam.audioBitRate)
                localRecorder.setAudioSamplingRate(mCallRecorderParam.audioSamplingRate)
                localRecorder.setAudioChannels(mCallRecorderParam.audioChannels)
                localRecorder.setOutputFile(name)
                localRecorder.prepare()
                localRecorder.start()
            }
            ".mp3" -> {
                localRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL)
                localRecorder.setOutputFormat(9)
                localRecorder.setAudioEncoder(6)
                localRecorder.setAudioSamplingRate(mCallRecorderParam.audioSamplingRate)
                localRecorder.setAudioEncodingBitRate(mCallRecorderParam.audioBitRate)
                localRecorder.setAudioChannels(mCallRecorderParam.audioChannels)
                localRecorder.setOutputFile(name)
                localRecorder.prepare()
                localRecorder.start()
            }
            else -> {
                // The field is cleared before release so the caller does not release the same
                // object a second time.
                recorder = null
                localRecorder.release()
                return false
            }
        }

        // Reached only after start() returned. The path is recorded, the listener is told, the
        // first storage check runs in 2 s, and the file is watched.
        mCallRecorderParam.recordPath = name
        RecordManager.getInstance().recordListener?.onRecordStart(name)
        handler.sendEmptyMessageDelayed(1, 2000L)
        fileWatcher = FileWatcher(File(name)).also { it.startWatching() }
        return true
    }

    /**
     * Returns the chosen path without its postfix. Example: path "/rec/", name "A", postfix
     * ".m4a". If /rec/A.m4a exists, it tries /rec/A-1.m4a, then /rec/A-2.m4a, and so on, up to the
     * suffix -98 at most.
     */
    fun generateFileName(path: String, name: String): String {
        var count = 1
        val baseName = path + name
        var currentName = path + name
        var f = File(baseName + mCallRecorderParam.recordPostfix)
        while (count < 99 && f.exists()) {
            currentName = "$baseName-$count"
            f = File(currentName + mCallRecorderParam.recordPostfix)
            count++
        }
        logDebug("create name:" + mask(currentName))
        return currentName
    }

    fun sendMessage(messageCode: Int, needCreateHandler: Boolean, delayTime: Long) {
        // Locking on this keeps two callers from each starting a worker thread.
        synchronized(this) {
            if (workHandler == null && needCreateHandler) {
                val t = HandlerThread("call_recorder")
                t.priority = Thread.MAX_PRIORITY
                t.start()
                workHandler = RecordWorkHandler(this, t.looper)
            }
            val work = workHandler
            if (work != null) {
                val msg = work.obtainMessage(messageCode)
                work.sendMessageDelayed(msg, delayTime)
            } else {
                // With no worker and needCreateHandler false, the message is dropped and error 7
                // is reported.
                logDebug("Message skipped because there is no handler messageCode = $messageCode")
                RecordManager.getInstance().notifyError(7)
            }
        }
    }

    /**
     * scheduleQuit and the stop path call this before posting 102 again, so only one quit is
     * pending and its 10 s delay starts over.
     */
    fun removeQuitMessage() {
        logDebug("removeQuitWorkThreadMsg")
        if (handler.hasMessages(102)) {
            handler.removeMessages(102)
        }
    }

    fun setState(state: Int) {
        logDebug("set audio record state = $state")
        synchronized(this) {
            // state 3 (stopping) is stored as 0 (idle)
            this.state = if (state == 3) 0 else state
        }
    }

    /**
     * Called from the main handler, the worker thread and the FileObserver thread, so it shares
     * the monitor used by setState and sendMessage.
     */
    @Synchronized
    fun stopRecord(endRecord: Boolean) {
        // With nothing recording, there is no recorder to stop, and state is reset to 0.
        if (state != 2) {
            setState(0)
            return
        }
        logDebug("stopRecord here = $endRecord")
        scheduleQuit()

        if (recorder != null) {
            try {
                // Stop errors are only logged. recorder is always reset, released and cleared in finally.
                recorder?.stop()
            } catch (e: Exception) {
                logDebug("Excepiont occur in end record!")
            } finally {
                recorder?.reset()
                recorder?.release()
                recorder = null
            }
            // endRecord is false when the FileWatcher stops the recording. In that case no
            // onRecordEnd is sent, and the watcher reports error 3 instead.
            if (endRecord) {
                RecordManager.getInstance().onRecordEnd(mCallRecorderParam.recordPath ?: "")
            }
            logDebug("scanRecordings")
            // Scans the file at recordName plus the postfix so the media index picks up the
            // finished recording.
            val finalPath = File(recordName + mCallRecorderParam.recordPostfix).absolutePath
            MediaScannerConnection.scanFile(context, arrayOf(finalPath), arrayOf("audio/*")) { _, _ -> }
        }
        setState(0)
    }

    fun scheduleQuit() {
        // Message 2 ends the storage checks. The watcher is then stopped so later events on the
        // file do not call stopRecord again.
        handler.sendEmptyMessage(2)
        try {
            if (fileWatcher != null) {
                fileWatcher?.stopWatching()
                fileWatcher = null
            }
        } catch (e: Exception) {
            logDebug("Exception occurs in stopwatching fileobserver!")
        }
        logDebug("sendQuitWorkThreadMsg")
        removeQuitMessage()
        handler.sendEmptyMessageDelayed(102, 10000L)
    }

    /**
     * Reacts only while state is 2. Error 3 is reported in finally, so it is sent even when
     * stopRecord throws.
     */
    inner class FileWatcher(file: File) : FileObserver(file) {
        override fun onEvent(event: Int, path: String?) {
            if ((event == FileObserver.ATTRIB || event == FileObserver.DELETE
                        || event == FileObserver.DELETE_SELF || event == FileObserver.MOVE_SELF) && state == 2) {
                logDebug("current is record end Record!")
                try {
                    logDebug("Record is deleted or changed.")
                    stopRecord(false)
                } catch (e: Exception) {
                    logDebug("Exception occurs in end record!")
                } finally {
                    RecordManager.getInstance().notifyError(3)
                }
            }
        }
    }
}
