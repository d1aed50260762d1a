/*
 * Subclasses AudioRecord so that audio read by the app is also copied into a WAV chunk and
 * uploaded in pieces. The constructor decides from the recording options whether to copy. When
 * copying is on, each array read appends its data to the chunk, flushGracefully uploads the chunk
 * once it reaches the size threshold, and stop uploads whatever is left. lastFlushTime marks when
 * the current chunk began; its offset from session start, in seconds, is sent as the chunk
 * timestamp.
 */
package com.lanviza.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.lanviza.api.ApiClient;
import com.lanviza.audio.WavWriter;
import com.lanviza.http.RequestParams;
import com.lanviza.FeedbackPayload;
import com.lanviza.options.RecordingOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class InstrAudioRecord extends AudioRecord {
    /**
     * Set only in the constructor. When it is false, chunkBuffer stays null and reads pass through
     * without being copied.
     */
    private boolean enabled;
    private WavWriter chunkBuffer;
    private long lastFlushTime = 0;

    /**
     * 32 << 11 equals 65536 bytes.
     */
    private static final int BUFFER_THRESHOLD = 32 << 11;

    /**
     * Static, so sequence numbers are shared by all instances and keep rising across them.
     */
    private static int sequence = 0;

    public InstrAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int
            bufferSizeInBytes) {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        this.enabled = false;

        RecordingOptions options = Bootstrap.getInstance().getOptions();

        if (options != null && options.getRecordAudioEnabled()) {
            this.enabled = true;
            // Any channel config other than stereo counts as one channel, and any encoding other
            // than 16-bit PCM counts as 8 bits.
            int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            int bits = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
            // Seconds from session start to construction; for example, 1500 ms gives 1.5.
            float videoOffset = (System.currentTimeMillis() - Bootstrap.getInstance().getSessionStartTime()) / 1000.0f;
            Log.i("TESTFAIRYSDK", "Created AudioRecord instance with audioSource=" + audioSource + ", " +
                    "bits=" + bits + ", sampleRate=" + sampleRateInHz + ", channels=" + channels + " (channelConfig=" +
                    channelConfig + ", audioFormat=" + audioFormat + ", bufferSize=" + bufferSizeInBytes + ")");

            this.chunkBuffer = new WavWriter(sampleRateInHz, bits, channels, audioSource, videoOffset);
        }
    }

    @Override
    public void startRecording() {
        super.startRecording();
    }

    /**
     * Uploads and empties the chunk once it holds at least 65536 bytes; smaller chunks keep
     * growing. Clearing lastFlushTime lets the next read stamp the new chunk.
     */
    public void flushGracefully() {
        if (chunkBuffer.getDataSize() >= BUFFER_THRESHOLD) {
            float timelineSeconds = (lastFlushTime - Bootstrap.getInstance().getSessionStartTime()) /
                    1000.0f;
            chunkBuffer.setTimestamp(timelineSeconds);
            uploadChunk(chunkBuffer);
            chunkBuffer.reset();
            lastFlushTime = 0;
        }
    }

    @Override
    public int read(byte audioData[], int offsetInBytes, int sizeInBytes) {
        // Marks the start of a new chunk on the first read after construction or after a flush.
        // This happens even when copying is off.
        if (lastFlushTime == 0)
            lastFlushTime = System.currentTimeMillis();

        int bytesRead = super.read(audioData, offsetInBytes, sizeInBytes);

        if (enabled && bytesRead > 0) {
            // In this overload bytesRead is a byte count, so exactly the bytes that were filled
            // get appended.
            chunkBuffer.appendEncoded(audioData, offsetInBytes, bytesRead);
            flushGracefully();
        }

        return bytesRead;
    }

    @Override
    public int read(short audioData[], int offsetInShorts, int sizeInShorts) {
        if (lastFlushTime == 0)
            lastFlushTime = System.currentTimeMillis();

        // In this overload the count returned is in shorts, whatever the variable's name, and
        // writeSamples receives it in shorts.
        int bytesRead = super.read(audioData, offsetInShorts, sizeInShorts);

        if (enabled && bytesRead > 0) {
            chunkBuffer.writeSamples(audioData, offsetInShorts, bytesRead);
            flushGracefully();
        }

        return bytesRead;
    }

    @Override
    public int read(ByteBuffer audioBuffer, int sizeInBytes) {
        int position = audioBuffer.position();
        int bytesRead = super.read(audioBuffer, sizeInBytes);

        // ByteBuffer reads are only logged and are never copied into the chunk.
        if (enabled) {
            Log.v("TESTFAIRYSDK", "Requested read of " + sizeInBytes + ", read " + bytesRead + " bytes into " +
                    "ByteBuffer offset " + position);
        }

        return bytesRead;
    }

    /**
     * With no session the chunk is dropped and sequence does not advance; the caller still resets
     * the chunk afterwards.
     */
    private void uploadChunk(WavWriter chunk) {
        FeedbackPayload session = Bootstrap.getInstance().getSession();
        if (session == null) {
            Log.i("TESTFAIRYSDK", "Session hasn't been initialized yet, discarding buffer");
            return;
        }

        try {
            // The counter is incremented before the request is built, so the first uploaded chunk
            // has seq 1. An IOException later in this block still uses up that number.
            sequence += 1;

            String sessionToken = session.getLabel();
            RequestParams requestParams = new RequestParams();
            requestParams.put("sessionToken", sessionToken);
            requestParams.put("seq", String.valueOf(sequence));
            requestParams.put("timestamp", String.valueOf(chunk.getTimestamp()));
            // The chunk is turned into WAV bytes and added as a stream part, which makes
            // RequestParams build a multipart body.
            requestParams.putStream("samples", new ByteArrayInputStream(chunk.toWavBytes()));
            requestParams.put("channels", String.valueOf(chunk.getChannels()));
            requestParams.put("source", String.valueOf(chunk.getAudioSource()));
            requestParams.put("bitsPerSample", String.valueOf(chunk.getBitsPerSample()));
            requestParams.put("sampleRate", String.valueOf(chunk.getOutputSampleRate()));
            requestParams.put("recordedSampleRate", String.valueOf(chunk.getRecordedSampleRate()));

            new ApiClient(session.getDescription()).sendVideo(requestParams, null);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void stop() {
        super.stop();

        if (enabled) {
            // If nothing was read since the last flush, the chunk keeps the timestamp it already
            // has.
            if (lastFlushTime != 0)
                chunkBuffer.setTimestamp((lastFlushTime - Bootstrap.getInstance().getSessionStartTime()) / 1000.0f);
            // The remainder is uploaded even when it is below the threshold or empty.
            uploadChunk(chunkBuffer);
            chunkBuffer.reset();
            lastFlushTime = 0;
        }
    }
}
