// Stand-in for the phone's call recorder, a device that can't be had here. It is the host's
// MediaRecorder; like the phone's recorder, prepare() also creates the output file.
package com.oplus.media

import android.media.MediaRecorder
import java.io.FileOutputStream

class OplusRecorder : MediaRecorder() {
    private var outputPath: String? = null

    override fun setOutputFile(path: String?) {
        super.setOutputFile(path)
        outputPath = path
    }

    override fun prepare() {
        outputPath?.let { FileOutputStream(it).close() }
        super.prepare()
    }
}
