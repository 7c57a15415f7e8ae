// Stand-in for the phone framework's wrapper of system properties: hands on to Android's own.
package com.oplus.wrapper.os

object SystemProperties {
    fun getBoolean(key: String, def: Boolean): Boolean = android.os.SystemProperties.getBoolean(key, def)
}
