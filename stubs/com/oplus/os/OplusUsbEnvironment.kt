// Stand-in for the phone's storage environment: internal storage is the primary external storage,
// the SD card the first removable volume that StorageManager lists.
package com.oplus.os

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File

object OplusUsbEnvironment {
    fun getInternalSdDirectory(context: Context): File? = Environment.getExternalStorageDirectory()

    fun getInternalSdState(context: Context): String = Environment.getExternalStorageState()

    fun getExternalSdDirectory(context: Context): File? = sdCard(context)?.pathFile

    fun getExternalSdState(context: Context): String = sdCard(context)?.state ?: Environment.MEDIA_REMOVED

    private fun sdCard(context: Context): StorageVolume? =
        context.getSystemService(StorageManager::class.java)?.storageVolumes?.firstOrNull { it.isRemovable }
}
