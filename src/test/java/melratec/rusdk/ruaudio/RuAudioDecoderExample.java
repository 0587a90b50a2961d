/*
 * Reads the WAV file named by the "wav" system property and decodes it through RuAudioDecoder,
 * standing in for the native host. It registers the header's format and the bytes after it with
 * Robolectric's extractor only when the file starts with "RIFF". It then pulls blocks until the
 * decoder returns null and prints rate, channels, block count, sample count and peak magnitude.
 */
package melratec.rusdk.ruaudio;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the native host's part on a 16-bit PCM WAV file:
 * mvn -q test -Dtest=RuAudioDecoderExample -Dwav=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RuAudioDecoderExample {

    @Test
    public void decode() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(System.getProperty("wav")));

        // A device's extractor reads the WAV header itself; Robolectric's parses nothing, so the
        // example registers what it would find: the header's format and the samples after it.
        if (file.length >= 44 && new String(file, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            // Little-endian because WAV header fields are stored that way; offset 24 is read as
            // the int sample rate and offset 22 as the short channel count, in the order
            // createAudioFormat takes them.
            ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", header.getInt(24), header.getShort(22));
            // Everything past byte 44 is registered as sample data.
            RuAudioDecoderTest.addTrack(format, Arrays.copyOfRange(file, 44, file.length));
        }

        RuAudioDecoder decoder = new RuAudioDecoder(file);
        int blocks = 0;
        int samples = 0;
        int peak = 0;
        for (short[] block; (block = RuAudioDecoderTest.read(decoder)) != null; blocks++) {
            samples += block.length;
            for (short sample : block) {
                // Each sample is widened to int before Math.abs, so a sample of -32768 gives a
                // peak of 32768 rather than overflowing.
                peak = Math.max(peak, Math.abs(sample));
            }
        }
        // Zero blocks means the first read already returned null, which the tests show happens
        // when there is no audio track.
        if (blocks == 0) {
            System.out.println("no audio track");
        } else {
            System.out.println("rate " + decoder.getSampleRate() + " Hz, " + decoder.getNumChannels() + " channels, "
                    + blocks + " blocks, " + samples + " samples, peak " + peak);
        }
        decoder.destroy();
    }
}
