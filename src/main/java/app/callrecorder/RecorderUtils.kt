/*
 * Debug logging that a system property turns on, read once at load, and mask, which shows any
 * non-null value as "***".
 */
package app.callrecorder

import android.util.Log
import com.oplus.wrapper.os.SystemProperties

object RecorderUtils {
    var isDebug: Boolean = SystemProperties.getBoolean("persist.sys.assert.panic", false)

    fun logDebug(msg: String) {
        if (!isDebug) return
        Log.d("CallRecorderUtils", msg)
    }

    fun mask(msg: Any?): String =
        if (msg != null) "***" else msg.toString()
}
