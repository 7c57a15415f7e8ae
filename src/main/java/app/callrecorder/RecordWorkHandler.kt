/*
 * Runs start (100) and stop (101) requests on the worker looper that CallRecorder.sendMessage
 * creates. A start picks a unique file name under savePath, creating the folder if needed, then
 * calls startRecording and sets state to 2 only on success. Failures report error codes through
 * RecordManager and leave state at 0. A stop drops any queued start, ends the recording, and asks
 * the main handler to quit this thread 10 s later.
 */
package app.callrecorder

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import app.callrecorder.RecorderUtils.logDebug
import app.callrecorder.RecorderUtils.mask
import java.io.File

class RecordWorkHandler(val owner: CallRecorder, looper: Looper) : Handler(looper, null) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // start record
            100 -> {
                logDebug("startRecord callName = " + mask(owner.mCallRecorderParam.callName))
                // A second start during a recording is refused with error 6, and the current
                // recording is left as it is.
                if (owner.state == 2) {
                    logDebug("startRecord already recording now return")
                    RecordManager.getInstance().notifyError(6)
                    return
                }
                var isSuccess = true

                val name = owner.mCallRecorderParam.callName
                val path = owner.mCallRecorderParam.savePath
                val savePath = File(path)
                // If the folder cannot be created, error 1 is reported and recordName keeps its
                // earlier value; the check at isSuccess then ends this start.
                if (!savePath.exists()) {
                    try {
                        isSuccess = savePath.mkdirs()
                        if (!isSuccess) {
                            RecordManager.getInstance().notifyError(1)
                            logDebug("mkdirs failed")
                        } else {
                            owner.recordName = owner.generateFileName(path, name)
                        }
                    } catch (e: Exception) {
                        RecordManager.getInstance().notifyError(1)
                        isSuccess = false
                        logDebug("mkdirs catch exception : $e")
                    }
                } else {
                    owner.recordName = owner.generateFileName(path, name)
                }

                if (!isSuccess) {
                    logDebug("storage is full!")
                    owner.setState(0)
                    return
                }

                var startSuccess = false
                try {
                    startSuccess = owner.startRecording()
                } catch (e: Exception) {
                    // Setup failed partway, so the recorder is released and any partial file is
                    // deleted before error 4 is reported.
                    if (owner.recorder != null) {
                        owner.recorder?.reset()
                        owner.recorder?.release()
                        owner.recorder = null
                    }
                    logDebug(mask(owner.recordName) + owner.mCallRecorderParam.recordPostfix)
                    val partialFile = File(owner.recordName + owner.mCallRecorderParam.recordPostfix)
                    if (partialFile.exists()) {
                        try {
                            partialFile.delete()
                        } catch (ee: Exception) {
                            Log.d("CallRecorder", "Exception: $ee")
                        }
                        logDebug("delete" + mask(owner.recordName) + owner.mCallRecorderParam.recordPostfix)
                    }
                    logDebug("Recorder is in use")
                    RecordManager.getInstance().notifyError(4)
                    logDebug("startRecord catch Exception!")
                    Log.d("CallRecorder", "Exception: $e")
                }
                if (!startSuccess) {
                    owner.setState(0)
                }
                if (startSuccess) {
                    owner.setState(2)
                }
            }
            // stop record
            101 -> {
                // Drops a start that is still queued so it cannot run after this stop.
                if (hasMessages(100)) {
                    removeMessages(100)
                }
                owner.stopRecord(true)
                // setState stores 3 as 0.
                owner.setState(3)
                logDebug("sendQuitWorkThreadMsg")
                owner.removeQuitMessage()
                owner.handler.sendEmptyMessageDelayed(102, 10000L)
            }
        }
    }
}
