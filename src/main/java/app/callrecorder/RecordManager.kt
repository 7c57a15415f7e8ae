/*
 * Process-wide singleton: end and error events go to whichever listener was assigned last, and
 * with none set they are dropped.
 */
package app.callrecorder

/**
 * Hands a recording's end and its errors on to the app's listener.
 */
class RecordManager private constructor() {
    var recordListener: RecordListener? = null

    fun onRecordEnd(path: String) {
        recordListener?.onRecordEnd(path)
    }

    fun notifyError(code: Int) {
        recordListener?.onRecordError(code)
    }

    companion object {
        private val instance = RecordManager()

        @JvmStatic
        fun getInstance(): RecordManager = instance
    }
}
