/*
 * Callbacks that give the app a recording's file path at its start and end, or an error code.
 */
package app.callrecorder

/**
 * What an app hears of a recording. Called on the call_recorder thread, the main thread or the
 * file watcher's thread.
 */
interface RecordListener {
    fun onRecordStart(path: String)
    fun onRecordEnd(path: String)
    fun onRecordError(errorCode: Int)
}
