/*
 * Plain holder for one recording request: every field but recordPath is fixed when built, and
 * recordPath stays null until a file name is chosen.
 */
package app.recordparam

/**
 * What an app asks of one recording: the folder (ending in a separator), the file's base name,
 * its postfix (.awb, .m4a or .mp3) and the audio settings. recordPath is set once it records.
 */
class RecordParams(
    val savePath: String,
    val callName: String,
    val recordPostfix: String,
    val audioBitRate: Int,
    val audioSamplingRate: Int,
    val audioChannels: Int,
) {
    var recordPath: String? = null
}
