/*
 * Tests RuAudioDecoder under Robolectric, acting as the native host: each test registers tracks
 * with the shadow extractor before building a decoder, then calls the private readShortData by
 * reflection. The cases cover choosing the first audio track, decoding every sample in order until
 * null, serving the byte array through getSize and readAt, destroy ending the stream, and a
 * missing track or a failing codec giving null instead of samples or a hang.
 */
package melratec.rusdk.ruaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaDataSource;
import android.media.MediaFormat;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RuAudioDecoderTest {

    // Robolectric's extractor parses nothing: register the tracks a device would find.
    static void addTrack(MediaFormat format, byte[] samples) {
        // Tracks are keyed under the data source made from a null MediaDataSource, not from the
        // decoder's bytes, which is why the tests can pass a placeholder new byte[8].
        ShadowMediaExtractor.addTrack(DataSource.toDataSource((MediaDataSource) null), format, samples);
    }

    private static void addVideoTrack() {
        addTrack(MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);
    }

    // readShortData is private: the native host reaches it through JNI.
    static short[] read(RuAudioDecoder decoder) throws Exception {
        // getDeclaredMethod finds the private method, and setAccessible lets invoke call it;
        // anything readShortData throws arrives wrapped in an InvocationTargetException.
        Method method = RuAudioDecoder.class.getDeclaredMethod("readShortData");
        method.setAccessible(true);
        return (short[]) method.invoke(decoder);
    }

    @Test
    public void takesTheFirstAudioTrack() {
        addVideoTrack();
        // The audio track comes second, after the video one, so the asserted 22050 Hz and 2
        // channels show the decoder skips non-audio tracks.
        addTrack(MediaFormat.createAudioFormat("audio/raw", 22050, 2), new byte[64]);

        RuAudioDecoder decoder = new RuAudioDecoder(new byte[8]);

        assertEquals(22050, decoder.getSampleRate());
        assertEquals(2, decoder.getNumChannels());
        decoder.destroy();
    }

    @Test
    public void decodesEverySampleInOrderThenNull() throws Exception {
        // 1500 samples are 3000 bytes, several codec buffers of 512 bytes.
        short[] expected = new short[1500];
        for (int i = 0; i < expected.length; i++) {
            // The values run from -30000 at i = 0 to 31459 at i = 1499, so all stay inside the
            // short range and are distinct and signed.
            expected[i] = (short) (i * 41 - 30000);
        }
        // asShortBuffer keeps the little-endian order, so bytes.array() holds each sample low byte
        // first, as raw PCM.
        ByteBuffer bytes = ByteBuffer.allocate(expected.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(expected);
        addTrack(MediaFormat.createAudioFormat("audio/raw", 8000, 1), bytes.array());
        RuAudioDecoder decoder = new RuAudioDecoder(new byte[8]);

        short[] decoded = new short[0];
        int blocks = 0;
        for (short[] block; (block = read(decoder)) != null; blocks++) {
            int start = decoded.length;
            decoded = Arrays.copyOf(decoded, start + block.length);
            System.arraycopy(block, 0, decoded, start, block.length);
        }

        assertTrue(blocks > 1);
        assertArrayEquals(expected, decoded);
        // Reading again after the end must still give null.
        assertNull(read(decoder));
        decoder.destroy();
    }

    @Test
    public void servesTheArrayToTheExtractor() {
        byte[] file = new byte[100];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        RuAudioDecoder decoder = new RuAudioDecoder(file);
        byte[] buffer = new byte[24];

        assertEquals(100, decoder.getSize());
        // Position 10, offset 2, size 4: file bytes 10 to 13 land in buffer slots 2 to 5, and the
        // count 4 is returned.
        assertEquals(4, decoder.readAt(10, buffer, 2, 4));
        assertArrayEquals(new byte[] {10, 11, 12, 13}, Arrays.copyOfRange(buffer, 2, 6));
        // Length 100, position 90, size 20: clamped to the 10 bytes left.
        assertEquals(10, decoder.readAt(90, buffer, 0, 20));
        assertArrayEquals(new byte[] {90, 91, 92, 93, 94, 95, 96, 97, 98, 99}, Arrays.copyOf(buffer, 10));
        // A position at or past the length returns -1 for end of data.
        assertEquals(-1, decoder.readAt(100, buffer, 0, 1));
        assertEquals(-1, decoder.readAt(150, buffer, 0, 1));
    }

    @Test
    public void destroyEndsTheStream() throws Exception {
        addTrack(MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[4096]);
        RuAudioDecoder decoder = new RuAudioDecoder(new byte[8]);
        // A first non-null block shows the stream was live before destroy.
        assertTrue(read(decoder) != null);

        decoder.destroy();

        assertNull(read(decoder));
    }

    @Test
    public void noAudioTrackGivesNoSamples() throws Exception {
        addVideoTrack();

        RuAudioDecoder decoder = new RuAudioDecoder(new byte[8]);

        assertNull(read(decoder));
        decoder.destroy();
    }

    @Test
    public void codecThatFailsToConfigureGivesNoSamples() throws Exception {
        // Replaces the raw decoder with one whose configure step throws.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("unsupported format");
                    }
                }));
        addTrack(MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[64]);

        RuAudioDecoder decoder = new RuAudioDecoder(new byte[8]);

        // A codec kept unconfigured would make the read spin forever: fail instead of hanging.
        assertNull(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }).submit(() -> read(decoder)).get(10, TimeUnit.SECONDS));
        // destroy must still work on a decoder whose codec never configured.
        decoder.destroy();
    }
}
