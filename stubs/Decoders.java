/*
 * Stand-in for the device's decoders, which Robolectric lacks: registers pass-through MediaCodec
 * decoders for the formats in use (H.264 video, AAC audio) so that ExoPlayer selects tracks and
 * plays, and gives Android's MediaPlayer stand-in (ShadowMediaPlayer) the duration that the
 * media's own mvhd box holds.
 */
package stubs;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Decoders {

    public static void install() {
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileHigh;
        avc.level = CodecProfileLevel.AVCLevel62;
        decoder("video/avc", avc);
        decoder("audio/mp4a-latm");
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(duration(ReflectionHelpers.getField(source, "dataSource")), 10));
    }

    static void decoder(String mime, CodecProfileLevel... levels) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        String name = "stub.decoder." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(mime.startsWith("video") ? new int[]{0x7f420888} : null).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** Milliseconds from the mvhd box of the file or URL, -1 when there is none. */
    static int duration(String source) {
        try (InputStream in = source.startsWith("/") ? Files.newInputStream(Paths.get(source)) : new URL(source).openStream()) {
            byte[] b = in.readAllBytes();
            for (int i = 0; i + 40 < b.length; i++) {
                if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                    ByteBuffer box = ByteBuffer.wrap(b, i + 4, 36);
                    boolean v1 = box.get() == 1;
                    box.position(i + (v1 ? 24 : 16));
                    long scale = box.getInt() & 0xffffffffL;
                    long units = v1 ? box.getLong() : box.getInt() & 0xffffffffL;
                    return (int) (units * 1000 / scale);
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }
}
