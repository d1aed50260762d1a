package com.lanviza.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a WAV file from samples given as SHORTs.
 */
public class WavWriter {
    /**
     * Once this many converted bytes are held, further input is dropped. The chunk that crosses
     * the limit is still kept whole.
     */
    private static final int MAX_BYTES = 512 * 1024;

    private int channels, bitsPerSample, sampleRate, audioSource;
    private int dataSize = 0;
    private final List chunks = Collections.synchronizedList(new ArrayList());
    /** Where the chunk sits on the session timeline, in seconds from the session's start. */
    private float timestamp;
    private SampleConverter converter = null;
    private Resampler.ResampleConfig config;

    public WavWriter(int sampleRate, int bitsPerSample, int channels, int audioSource, float timestamp) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.audioSource = audioSource;
        this.timestamp = timestamp;

        config = new Resampler.ResampleConfig();
        config.sourceRate = sampleRate;
        config.targetRate = sampleRate;
        config.bitsPerSample = bitsPerSample;
        config.channels = channels;

        // Rates above 22050 are cut to a quarter and rates above 11025 to half; lower rates stay
        // as they are. Examples: 44100 becomes 11025, 22050 becomes 11025, 16000 becomes 8000.
        // Audio with no decimator (stereo, or an inexact ratio) keeps its rate; see Resampler.select.
        if (sampleRate > 22050) {
            config.targetRate = sampleRate >> 2;
        } else if (sampleRate > 11025) {
            config.targetRate = sampleRate >> 1;
        }

        converter = Resampler.select(config);
    }

    public void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Data is converted before it is stored, so dataSize and the WAV body count output bytes at
     * the output rate.
     */
    public void appendEncoded(byte[] data, int offset, int len) {
        if (dataSize < MAX_BYTES) {
            byte[] converted = converter.convert(data, offset, len);

            chunks.add(converted);
            dataSize += converted.length;
        }
    }

    /**
     * Packs each short little-endian, low byte first, as WAV PCM expects.
     */
    public void writeSamples(short[] samples, int offset, int count) {
        byte[] b = new byte[count * 2];
        int ndx = 0, counter;
        for (counter = 0; counter < count; ++counter, ++offset) {
            b[ndx++] = (byte) (samples[offset] & 0xFF);
            b[ndx++] = (byte) ((samples[offset] >> 8) & 0xFF);
        }

        appendEncoded(b, 0, count * 2);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The rate the samples were recorded at, before they were decimated to the output rate.
     */
    public int getRecordedSampleRate() {
        return config.sourceRate;
    }

    public int getOutputSampleRate() {
        return config.targetRate;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getDataSize() {
        return dataSize;
    }

    public float getTimestamp() {
        return timestamp;
    }

    public void reset() {
        // Clearing the list and zeroing the counter under one lock keeps toWavBytes from seeing
        // one without the other.
        synchronized (chunks) {
            chunks.clear();
            dataSize = 0;
        }
    }

    /**
     * Divides by the output rate because stored data is already decimated. Example: 8000 bytes of
     * 16-bit mono at 11025 Hz gives 4000 samples, about 0.36 s.
     */
    public float getDurationSeconds() {
        int mono = getDataSize();

        if (getChannels() == 2) {
            mono = mono >> 1;
        }

        return (float) ((getBitsPerSample() == 16 ? (mono >> 1) : mono)) / getOutputSampleRate();
    }

    public byte[] toWavBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The header goes first so that its fields can be patched in place at fixed offsets below.
        bos.write(WAV_HEADER);

        synchronized (chunks) {
            for (Object chunk : chunks) {
                byte[] b = (byte[]) chunk;
                bos.write(b, 0, b.length);
            }
        }

        byte[] wavBytes = bos.toByteArray();

        int actualSampleRate = config.targetRate;
        int byteRate = config.targetRate * config.bitsPerSample * config.channels / 8;

        // RIFF chunk descriptor
        // - ChunkID (4 bytes) -> "RIFF" (1380533830 BigEndian) [populated]
        // - ChunkSize (4 bytes), LittleEndian -> replace bytes 4-7 (0 indexed)
        int chunkSize = wavBytes.length - 8;
        // Multi-byte header fields are written little-endian, low byte first.
        wavBytes[4] = (byte) (chunkSize & 0xff);
        wavBytes[5] = (byte) ((chunkSize >> 8) & 0xff);
        wavBytes[6] = (byte) ((chunkSize >> 16) & 0xff);
        wavBytes[7] = (byte) ((chunkSize >> 24) & 0xff);

        // - Format (4 bytes) -> WAVE (1463899717 BigEndian) [populated]
        // FMT sub-chunk
        // - Subchunk1ID (4 bytes) -> fmt [populated]
        // - Subchunk1Size (4 bytes) -> 16 for PCM [populated]
        // - AudioFormat (2 bytes) -> PCM = 1 [populated]
        // - NumChannels (2 bytes) -> Mono = 1, Stereo = 2, etc. -> replace byte 22 (0 indexed)
        wavBytes[22] = (byte) (channels & 0xff);

        // - SampleRate (4 bytes) -> replace bytes 24-27 (0 indexed)
        wavBytes[24] = (byte) (actualSampleRate & 0xff);
        wavBytes[25] = (byte) ((actualSampleRate >> 8) & 0xff);
        wavBytes[26] = (byte) ((actualSampleRate >> 16) & 0xff);
        wavBytes[27] = (byte) ((actualSampleRate >> 24) & 0xff);

        // - ByteRate (4 bytes) -> replace bytes 28-31 (0 indexed)
        wavBytes[28] = (byte) (byteRate & 0xff);
        wavBytes[29] = (byte) ((byteRate >> 8) & 0xff);
        wavBytes[30] = (byte) ((byteRate >> 16) & 0xff);
        wavBytes[31] = (byte) ((byteRate >> 24) & 0xff);

        // - BlockAlign (2 bytes) -> channels * bytes per sample -> replace bytes (32-33)
        int blockAlign = channels * bitsPerSample / 8;
        wavBytes[32] = (byte) (blockAlign & 0xff);
        wavBytes[33] = (byte) ((blockAlign >> 8) & 0xff);

        // - BitsPerSample (2 bytes) -> 8|16 bits -> replace bytes (34-35)
        wavBytes[34] = (byte) (bitsPerSample & 0xff);
        wavBytes[35] = (byte) ((bitsPerSample >> 8) & 0xff);

        // DATA sub-chunk
        // - Subchunk2ID (4 bytes) -> data [populated]
        // - Subchunk2Size (4 bytes) -> data byte count, without the header [replace bytes (40 - 43)]
        int dataLength = wavBytes.length - WAV_HEADER.length;
        wavBytes[40] = (byte) (dataLength & 0xff);
        wavBytes[41] = (byte) ((dataLength >> 8) & 0xff);
        wavBytes[42] = (byte) ((dataLength >> 16) & 0xff);
        wavBytes[43] = (byte) ((dataLength >> 24) & 0xff);

        return wavBytes;
    }

    private static final byte[] WAV_HEADER = new byte[]{
            'R', 'I', 'F', 'F', // ChunkID
            '0', '0', '0', '0', // ChunkSize placeholder
            'W', 'A', 'V', 'E', // Format
            // FMT sub-chunk
            'f', 'm', 't', ' ', // Subchunk1ID
            16, 0, 0, 0, // Subchunk1Size
            1, 0, // AudioFormat
            1, 0, // NumChannels (mono)
            0, 0, 0, 0, // SampleRate placeholder
            0, 0, 0, 0, // ByteRate placeholder
            4, 0, // BlockAlign
            16, 0, // BitsPerSample
            // DATA sub-chunk
            'd', 'a', 't', 'a', // Subchunk2ID
            0, 0, 0, 0 // Subchunk2Size (data size)
    };
}
