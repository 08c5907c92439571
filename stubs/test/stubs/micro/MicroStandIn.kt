// Part of the phone's stand-in: its microphone. Robolectric's MediaRecorder shadow keeps the recorder's
// settings and states but writes nothing, so a recorded voice note has no file to send. This shadow
// records silence: when the recording stops, the output file holds the take's length of zero bytes at
// the recorder's bit rate (at least one byte). A test turns it on with @Config(shadows = [MicroStandIn::class]).
package stubs.micro

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicroStandIn : ShadowMediaRecorder() {

    private var debut = 0L

    @Implementation
    override fun start() {
        super.start()
        debut = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val chemin = outputPath ?: return
        val octets = maxOf(1L, (SystemClock.uptimeMillis() - debut) * maxOf(audioEncodingBitRate, 0) / 8_000)
        // Writes zero bytes, sized by the bit rate; a real MediaRecorder writes the encoded sound
        // from the microphone.
        File(chemin).writeBytes(ByteArray(octets.toInt()))
    }
}
