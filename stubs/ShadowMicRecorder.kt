// Stand-in (stubs/): the microphone, for Robolectric, whose MediaRecorder writes nothing.
package online.selvovel.balab

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stand-in for the microphone. Robolectric's MediaRecorder writes no file, so when a recording
 * stops this shadow writes a few bytes of stand-in audio to the output file that was set
 * (VoiceMemoRecorder's .m4a). Install with `@Config(shadows = [ShadowMicRecorder::class])`.
 */
@Implements(MediaRecorder::class)
class ShadowMicRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(2048) { (it % 251).toByte() })
    }
}
