/*
 * Stand-in for the device's MP3 decoder, which Robolectric lacks (it has no MediaCodec decoders): a
 * decoder for audio/mpeg in Robolectric's codec list whose codec turns each frame it is given into
 * 1,152 silent 16-bit samples, as a silent MP3 frame decodes (the stand-in panel's HLS segments are
 * such frames). Robolectric clears its codecs after each test, so the host (AppHost) installs it
 * every time before the app starts; the app never does.
 */
package codec

import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Mp3DecoderStandIn {
    private const val MIME = MediaFormat.MIMETYPE_AUDIO_MPEG
    private const val SAMPLE_BYTES = 1_152 * 2

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MIME) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(MIME).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build()
        )
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(4_096, SAMPLE_BYTES) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(SAMPLE_BYTES))
            input.position(input.limit())
        })
    }
}
