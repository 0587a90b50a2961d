/*
 * Decodes a compressed audio file held in a byte array into blocks of 16-bit PCM samples. The
 * class is its own MediaDataSource, so the MediaExtractor pulls the encoded bytes through readAt
 * and getSize. The constructor picks the first audio track, then configures and starts a
 * MediaCodec decoder for it. readShortData pumps extractor samples into the decoder and returns
 * one decoded block per call. destroy releases both the decoder and the extractor.
 */
package melratec.rusdk.ruaudio;

import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RuAudioDecoder extends MediaDataSource {

    //#region Members
    private final static String TAG = "RuAudioDecoder";

    private MediaExtractor m_extractor = new MediaExtractor();
    private MediaCodec m_decoder;

    private MediaCodec.BufferInfo m_info = new MediaCodec.BufferInfo();
    private MediaFormat m_inputFormat;
    /**
     * Once true, no more input is queued and readShortData only drains decoded output.
     */
    private boolean m_bInputEOF;

    /**
     * Timeout in microseconds for both dequeue calls, so the decode loop polls almost without
     * waiting.
     */
    private int k_TIME_OUT = 1;
    private byte[] m_inputMediaBuffer;
    //#endregion Members

    //#region Functions
    public RuAudioDecoder(byte[] inBuffer) {
        try {

            // Must be assigned before setDataSource, which already calls getSize and readAt on
            // this object.
            m_inputMediaBuffer = inBuffer;

            // the extractor reads from this object's in-memory buffer
            m_extractor.setDataSource(this);

            // choose the first audio track
            for (int i=0; i < m_extractor.getTrackCount(); i++) {

                MediaFormat format = m_extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith("audio/")) {
                    m_extractor.selectTrack(i);
                    m_decoder = MediaCodec.createDecoderByType(mime);
                    m_decoder.configure(format, null /* surface */, null /* crypto */, 0 /* flags */);
                    m_inputFormat = format;
                    break;
                }

            }

            if (m_decoder != null) {
                m_decoder.start();
                m_bInputEOF = false;
            }

        }

        catch (Exception ex) {
            // A codec that failed to configure or start is released, so reads return null.
            DebugOutput("Cannot open the audio track: " + ex);
            if (m_decoder != null) {
                m_decoder.release();
                m_decoder = null;
            }
        }
    }

    private void DebugOutput(String logStr) {
        Log.i(TAG, logStr);
    }

    /**
     * Both fields are nulled after release, so a second call does nothing, and readShortData then
     * returns null.
     */
    public void destroy()
    {
        if (m_decoder != null) {
            m_decoder.stop();
            m_decoder.release();
            m_decoder = null;
        }

        if (m_extractor != null) {
            m_extractor.release();
            m_extractor = null;
        }
    }

    // Feeds the decoder until a block of PCM samples is available; returns null at end of stream.
    private short[] readShortData() {


        if (m_decoder != null) {

            for(;;){
                if (!m_bInputEOF) {

                    // A negative id means no input slot freed within the timeout; the loop then
                    // goes on to check for output.
                    int inputBufferId = m_decoder.dequeueInputBuffer(k_TIME_OUT);
                    if (inputBufferId >= 0) {

                        ByteBuffer inputBuffer = m_decoder.getInputBuffer(inputBufferId);
                        int sampleSize = m_extractor.readSampleData(inputBuffer, 0);

                        // readSampleData returns a negative size when the track has no more
                        // samples, so an empty buffer flagged end of stream is queued instead.
                        if (sampleSize < 0) {
                            m_decoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            m_bInputEOF = true;

                        } else {
                            long sampleTime = m_extractor.getSampleTime();
                            m_decoder.queueInputBuffer(inputBufferId, 0, sampleSize, sampleTime, 0);
                            m_extractor.advance();
                        }
                    }

                }

                // Cleared each pass so that no size or flags from an earlier buffer carry over.
                m_info.set(0,0,0,0);
                int status = m_decoder.dequeueOutputBuffer(m_info, k_TIME_OUT);
                // Negative status codes, such as a format change or no output yet, are skipped and
                // the loop runs again.
                if (status >= 0) {
                    ByteBuffer outputBuffer = m_decoder.getOutputBuffer(status);

                    short[] res = null;

                    if (m_info.size > 0) {
                        // Two bytes per 16-bit sample; for example, 4096 bytes give 2048 shorts,
                        // and any odd trailing byte is dropped.
                        int numShorts = m_info.size / 2;
                        res = new short[numShorts];

                        outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(res);
                    }

                    // Any nonzero flag ends decoding after this buffer's samples; the decoder is
                    // released and nulled, so later calls return null at once.
                    if (m_info.flags != 0) {
                        m_decoder.stop();
                        m_decoder.release();
                        m_decoder = null;
                        return res;
                    }

                    // The buffer goes back to the codec only after its samples are copied into
                    // res.
                    m_decoder.releaseOutputBuffer(status, false /* render */);


                    // An empty output buffer returns nothing here, so the loop keeps feeding input
                    // until samples arrive.
                    if (res != null) {
                        return res;
                    }
                }


            }

        }
        return null;
    }

    /**
     * Read from the extractor's track format chosen in the constructor, not from the decoder's
     * output format.
     */
    public int getSampleRate() {
        return m_inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public int getNumChannels() {
        return m_inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }


    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) {
        // A negative return tells the extractor that the data has ended.
        if (position >= m_inputMediaBuffer.length) {
           return -1; // EOF
        }
        if (position + size > m_inputMediaBuffer.length) {
           // Clamps the read to the bytes that remain; with length 100, position 90 and size 20,
           // the size becomes 20 - 10 = 10.
           size -= (position + size) - (m_inputMediaBuffer.length);
        }
        System.arraycopy(m_inputMediaBuffer, (int)position, buffer, offset, size);
        return size;
    }

    @Override
    public synchronized long getSize() {
        return m_inputMediaBuffer.length;
    }

    @Override
    public synchronized void close() {
     // do nothing
    }

    //#endregion Functions
}
