package online.selvovel.balab.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records the microphone as AAC into a new .m4a file in the cache dir, one recording at a time.
 */
class VoiceMemoRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /** False when the recorder could not start; nothing is left behind then. */
    fun start(): Boolean {
        val out = File.createTempFile("memo_", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            true
        } catch (e: Exception) {
            r.release()
            out.delete()
            false
        }
    }

    /**
     * The recorded file, or null when nothing is recording or the recording was too short
     * (MediaRecorder.stop throws then, and the file is deleted).
     */
    fun stop(): File? {
        val r = recorder ?: return null
        val out = file
        recorder = null
        file = null
        return try {
            r.stop()
            out
        } catch (e: RuntimeException) {
            out?.delete()
            null
        } finally {
            r.release()
        }
    }

    /** Stops any recording and deletes its file. */
    fun cancel() {
        stop()?.delete()
    }
}
