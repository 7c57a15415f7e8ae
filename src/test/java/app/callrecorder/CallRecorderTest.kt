/*
 * Robolectric tests that drive CallRecorder only through its messages: message 100 starts a
 * recording from mCallRecorderParam and 101 stops it, and every outcome is read back as text from
 * the app listener on RecordManager. Helpers start a recorder, wait for its events on a blocking
 * queue and drain its worker handler before reading state, where 0 means idle and 2 means
 * recording. The storage check runs as message 1 every 2 s on the main looper, so those tests move
 * the main looper's clock and set StatFs figures just either side of each limit. Error codes 1, 3,
 * 4, 6 and 7 are each tied to the case that raises them.
 */
package app.callrecorder

import android.media.MediaRecorder
import android.media.MediaRecorder.AudioEncoder
import android.media.MediaRecorder.AudioSource
import android.media.MediaRecorder.OutputFormat
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import app.recordparam.RecordParams
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowStatFs

/** Robolectric's recorder that keeps the last one made; its stop fails when asked, as a phone's does right after start. */
@Implements(MediaRecorder::class)
class KeptMediaRecorder : ShadowMediaRecorder() {
    /**
     * Set through last to make the live recorder's next stop throw; the stop test then checks that
     * the end event still comes and the recorder is still released.
     */
    var failStop = false

    /**
     * Every MediaRecorder built gets a new shadow, so last always points to the most recently
     * built one, which the tests take to be the one just started.
     */
    init { last = this }

    @Implementation
    override fun stop() {
        if (failStop) throw RuntimeException("stop failed")
        super.stop()
    }

    companion object {
        /**
         * Static and never reset, so each test reads it only after its own recorder has been
         * built.
         */
        var last: KeptMediaRecorder? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptMediaRecorder::class])
class CallRecorderTest {
    /**
     * A blocking queue, because the listener is called from the worker, main and file-watcher
     * threads while the test thread waits in next().
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * Every recorder newRecorder makes, kept so tearDown can stop each one.
     */
    private val recorders = mutableListOf<CallRecorder>()
    private var saveDir = ""

    @Before
    fun setUp() {
        // The default save folder, with the trailing separator RecordParams expects; the SD-card
        // test points it elsewhere before recording.
        saveDir = File(Environment.getExternalStorageDirectory(), "Recordings").path + "/"
        // Each event becomes a string such as start followed by the path, or error 7, so tests
        // compare whole strings in arrival order.
        RecordManager.getInstance().recordListener = object : RecordListener {
            override fun onRecordStart(path: String) { events.add("start $path") }
            override fun onRecordEnd(path: String) { events.add("end $path") }
            override fun onRecordError(errorCode: Int) { events.add("error $errorCode") }
        }
    }

    @After
    fun tearDown() {
        // Cleared first, so the end or error events these stops raise through RecordManager reach
        // no listener.
        RecordManager.getInstance().recordListener = null
        recorders.forEach { it.stopRecord(true) }
    }

    private fun newRecorder() = CallRecorder(RuntimeEnvironment.getApplication()).also { recorders.add(it) }

    /** Starts a recording as an app does, on a new CallRecorder unless one is given. */
    private fun start(name: String, postfix: String = ".awb", path: String = saveDir, recorder: CallRecorder = newRecorder()): CallRecorder {
        // The audio settings are always 96000 bit/s, 44100 Hz and 2 channels, which the format
        // test expects back on the MediaRecorder.
        recorder.mCallRecorderParam = RecordParams(path, name, postfix, 96000, 44100, 2)
        recorder.removeQuitMessage()
        // The start is handled on the recorder's worker after this returns, so callers wait with
        // next() or drain().
        recorder.sendMessage(100, true, 0L)
        return recorder
    }

    /**
     * Gives null after 5 s with no event, so a missing event fails the following assertEquals
     * instead of hanging the test.
     */
    private fun next(): String? = events.poll(5, TimeUnit.SECONDS)

    /** Waits until the worker has handled all that was sent to it. */
    private fun drain(recorder: CallRecorder) {
        val done = CountDownLatch(1)
        // A handler runs its messages in order, so this runnable runs only after everything
        // already queued on workHandler has been handled.
        recorder.workHandler!!.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    private fun recording(name: String, postfix: String = ".awb", recorder: CallRecorder = newRecorder()): CallRecorder {
        val started = start(name, postfix, recorder = recorder)
        val event = next()
        // The start event carries the path the recorder chose, which is known only once it has set
        // recordPath.
        assertEquals("start ${started.mCallRecorderParam.recordPath}", event)
        // The start event alone doesn't show the worker has finished the message, so state is read
        // only after draining.
        drain(started)
        assertEquals(2, started.state)
        return started
    }

    @Test
    fun recordsEachFormatFromTheCallSource() {
        // Each postfix with the output format and audio encoder it must select; a fresh recorder
        // per postfix lets one test cover all three.
        val formats = mapOf(
            ".awb" to Pair(OutputFormat.AMR_WB, AudioEncoder.AMR_WB),
            ".m4a" to Pair(OutputFormat.MPEG_4, AudioEncoder.AAC),
            ".mp3" to Pair(9, 6),
        )
        for ((postfix, formatAndEncoder) in formats) {
            val recorder = recording("Alice", postfix)
            // With no clash the path is folder + callName + postfix, for example saveDir +
            // Alice.m4a.
            assertEquals("${saveDir}Alice$postfix", recorder.mCallRecorderParam.recordPath)
            assertTrue(File(recorder.mCallRecorderParam.recordPath!!).exists())
            val media = shadowOf(recorder.recorder)
            assertEquals(AudioSource.VOICE_CALL, media.audioSource)
            assertEquals(formatAndEncoder, Pair(media.outputFormat, media.audioEncoder))
            // Bit rate, sampling rate and channel count are checked only for .m4a and .mp3.
            if (postfix != ".awb") {
                assertEquals(listOf(96000, 44100, 2), listOf(media.audioEncodingBitRate, media.audioSamplingRate, media.audioChannels))
            }
        }
    }

    @Test
    fun namesTheFileAfterThoseThatExist() {
        File(saveDir).mkdirs()
        File(saveDir + "Alice.awb").createNewFile()
        // With Alice.awb and Alice-1.awb taken, the next name must be Alice-2.awb.
        File(saveDir + "Alice-1.awb").createNewFile()
        assertEquals(saveDir + "Alice-2.awb", recording("Alice").mCallRecorderParam.recordPath)
    }

    @Test
    fun leavesAnUnknownPostfixIdle() {
        // .wav is none of the three postfixes: no recorder, no file and state 0 are expected, and
        // not even an error event.
        val recorder = start("Alice", ".wav")
        drain(recorder)
        assertEquals(0, recorder.state)
        assertNull(recorder.recorder)
        assertTrue(File(saveDir).list()!!.isEmpty())
        assertTrue(events.isEmpty())
    }

    @Test
    fun stopEndsTheRecordingAndTheWorkerQuitsLater() {
        val recorder = recording("Alice")
        val media = recorder.recorder
        val worker = recorder.workHandler
        recorder.sendMessage(101, false, 0L)
        assertEquals("end ${saveDir}Alice.awb", next())
        drain(recorder)
        assertEquals(0, recorder.state)
        assertNull(recorder.recorder)
        // The MediaRecorder from before the stop is released, and the finished file has been
        // handed to the media scanner.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(media).state)
        assertEquals(setOf(saveDir + "Alice.awb"), ShadowMediaScannerConnection.getSavedPaths())
        // Running the main looper's pending work shows that no storage check (message 1) is left
        // queued after a stop.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(recorder.handler.hasMessages(1))

        // Ten seconds later a stop with nothing recording reports error 7, and the next recording
        // on the same recorder gets a new workHandler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        recorder.sendMessage(101, false, 0L)
        assertEquals("error 7", next())
        recording("Bob", recorder = recorder)
        assertNotSame(worker, recorder.workHandler)

        // This recording's stop now throws, yet the end event and the release must still follow.
        KeptMediaRecorder.last!!.failStop = true
        recorder.sendMessage(101, false, 0L)
        assertEquals("end ${saveDir}Bob.awb", next())
        drain(recorder)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, KeptMediaRecorder.last!!.state)
    }

    @Test
    fun deletingTheFileStopsTheRecordingWithError3() {
        val recorder = recording("Alice")
        // Removing the file while recording makes the recorder stop itself with error 3, no end
        // event and state back to 0.
        assertTrue(File(saveDir + "Alice.awb").delete())
        assertEquals("error 3", next())
        assertEquals(0, recorder.state)
        assertTrue(events.isEmpty())
    }

    @Test
    fun reportsErrorsOfAStart() {
        // A plain file sits where the Recordings folder should be, so a save path beneath it can't
        // be made: error 1.
        val blocker = File(saveDir.dropLast(1)).apply { parentFile!!.mkdirs(); createNewFile() }
        val recorder = start("Alice", path = "$blocker/sub/")
        assertEquals("error 1", next())

        blocker.delete()
        // With the folder makeable again, a name with a missing subfolder fails at the file
        // itself: error 4, the recorder it built released and no file left behind.
        start("missing/Alice", recorder = recorder)
        assertEquals("error 4", next())
        drain(recorder)
        assertNull(recorder.recorder)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, KeptMediaRecorder.last!!.state)
        assertTrue(File(saveDir).list()!!.isEmpty())
        assertEquals(0, recorder.state)

        recording("Alice", recorder = recorder)
        // A second start while recording reports error 6 and leaves the current recording running,
        // state still 2.
        start("Alice", recorder = recorder)
        assertEquals("error 6", next())
        assertEquals(2, recorder.state)
    }

    /** Lets the 2 s storage poll run; true when it queued the next one and the recording goes on. */
    private fun pollKeepsRecording(recorder: CallRecorder): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both must hold: state still 2 and the next check queued as message 1.
        return recorder.state == 2 && recorder.handler.hasMessages(1)
    }

    private fun assertPollStops(recorder: CallRecorder) {
        assertFalse(pollKeepsRecording(recorder))
        // A stop made by the storage check reports a normal end event, not an error.
        val event = next()
        assertEquals("end ${recorder.mCallRecorderParam.recordPath}", event)
    }

    @Test
    fun pollStopsWhenInternalStorageRunsLow() {
        val internal = Environment.getExternalStorageDirectory().path
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // ShadowStatFs blocks are 4096 bytes, so 12,800 blocks are 52,428,800 bytes, exactly 50
        // MB; 12,801 keep recording and 12,800 stop it, so exactly 50 MB available already stops.
        ShadowStatFs.registerStats(internal, 100_000, 12_801, 12_801) // 50 MB and one block
        val recorder = recording("Alice")
        assertTrue(pollKeepsRecording(recorder))
        ShadowStatFs.registerStats(internal, 100_000, 12_800, 12_800)
        assertPollStops(recorder)
    }

    @Test
    fun pollOnTheSdCardStopsAtTheSizeCapLowSpaceOrUnmount() {
        // A folder beside internal storage, made the one removable volume by mount().
        val sdCard = File(Environment.getExternalStorageDirectory().parentFile, "sdcard")
        val storage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java))
        fun mount(state: String) {
            storage.resetStorageVolumeList()
            // The volume list is replaced each time, so the single removable volume reports the
            // given mount state.
            storage.addStorageVolume(StorageVolume("sd", sdCard, sdCard, "SD card", false, true, false, false,
                false, 0L, Process.myUserHandle(), null, null, state))
        }
        saveDir = "$sdCard/Recordings/"
        mount(Environment.MEDIA_MOUNTED)
        // 13,312 blocks of 4096 bytes are 54,525,952 bytes, 52 MB; one block more keeps space
        // above the limit, so only the file size ends the first recording.
        ShadowStatFs.registerStats(sdCard, 100_000, 13_313, 13_313) // 52 MB and one block
        val recorder = recording("Alice")
        assertTrue(pollKeepsRecording(recorder))
        // Growing the file to 4.2 GB crosses the size cap, so the next check stops the recording.
        RandomAccessFile(recorder.mCallRecorderParam.recordPath, "rw").use { it.setLength(4_200_000_000L) }
        assertPollStops(recorder)

        recording("Alice", recorder = recorder)
        // Exactly 52 MB available stops it, so the SD-card limit sits 2 MB above the internal one.
        ShadowStatFs.registerStats(sdCard, 100_000, 13_312, 13_312)
        assertPollStops(recorder)

        recording("Alice", recorder = recorder)
        ShadowStatFs.registerStats(sdCard, 100_000, 13_313, 13_313)
        // Space is enough again, so only the unmounted state ends this recording.
        mount(Environment.MEDIA_UNMOUNTED)
        assertPollStops(recorder)
    }

    @Test
    fun logsEachStepMaskedOnlyInDebug() {
        recording("Alice")
        // Debug is off by default, so nothing is logged under the tag.
        assertTrue(ShadowLog.getLogsForTag("CallRecorderUtils").isEmpty())
        RecorderUtils.isDebug = true
        try {
            recording("Bob")
        } finally {
            RecorderUtils.isDebug = false
        }
        val logs = ShadowLog.getLogsForTag("CallRecorderUtils").map { it.msg }
        // The call name is logged only as *** and never in clear.
        assertTrue(logs.contains("startRecord callName = ***"))
        assertTrue(logs.contains("create name:***"))
        assertTrue(logs.none { "Bob" in it })
    }
}
