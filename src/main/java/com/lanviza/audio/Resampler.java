package com.lanviza.audio;

/**
 * Picks a byte-level decimator for mono 8- or 16-bit PCM. It keeps one sample in two or one in
 * four and does no filtering.
 */
public class Resampler {
    /**
     * Used when no decimator fits. It only copies len bytes from off.
     */
    private static final SampleConverter IDENTITY = new SampleConverter() {
        @Override
        public byte[] convert(byte[] input, int off, int len) {
            byte[] output = new byte[len];
            System.arraycopy(input, off, output, 0, len);
            return output;
        }
    };

    /**
     * Keeps one 16-bit sample in four. Each pass copies 2 bytes and skips 8. Example: len=16 gives
     * 4 bytes, taken from offsets 0-1 and 8-9.
     */
    private static final SampleConverter DECIMATE4_16 = new SampleConverter() {
        @Override
        public byte[] convert(byte[] input, int off, int len) {
            byte[] output;

            // An empty range gives an empty array rather than a negative loop bound.
            if (len == 0) {
                output = new byte[0];
            } else {
                output = new byte[len >> 2];
                int i, j, lastSample = off + len - 2;
                for (i = 0, j = off; j < lastSample - 1; j += 2, j += 2, j += 2, j += 2) {
                    output[i++] = input[j];
                    output[i++] = input[j + 1];
                }
            }

            return output;
        }
    };

    /**
     * Keeps one 8-bit sample in four. Example: len=8 gives 2 bytes, taken from offsets 0 and 4.
     */
    private static final SampleConverter DECIMATE4_8 = new SampleConverter() {
        @Override
        public byte[] convert(byte[] input, int off, int len) {
            byte[] output;

            if (len == 0) {
                output = new byte[0];
            } else {
                output = new byte[len >> 2];
                int i, j, lastSample = off + len - 2;
                for (i = 0, j = off; j < lastSample - 1; ++j, ++j, ++j, ++j) {
                    output[i++] = input[j];
                }
            }

            return output;
        }
    };

    /**
     * Keeps one 16-bit sample in two. Each pass copies 2 bytes and skips 4. Example: len=8 gives 4
     * bytes, taken from offsets 0-1 and 4-5.
     */
    private static final SampleConverter DECIMATE2_16 = new SampleConverter() {
        @Override
        public byte[] convert(byte[] input, int off, int len) {
            byte[] output;

            if (len == 0) {
                output = new byte[0];
            } else {
                output = new byte[len >> 1];
                int i, j, lastSample = off + len - 2;
                for (i = 0, j = off; j < lastSample - 1; j += 2, j += 2) {
                    output[i++] = input[j];
                    output[i++] = input[j + 1];
                }
            }

            return output;
        }
    };

    /**
     * Keeps every other byte, starting at off.
     */
    private static final SampleConverter DECIMATE2_8 = new SampleConverter() {
        @Override
        public byte[] convert(byte[] input, int off, int len) {
            byte[] output;

            if (len == 0) {
                output = new byte[0];
            } else {
                output = new byte[len >> 1];

                int i = 0, j, lastSample = off + len - 2;
                for (j = off; j < lastSample + 1; ++j, ++j) {
                    output[i++] = input[j];
                }
            }

            return output;
        }
    };

    public static class ResampleConfig {
        public int sourceRate;
        public int targetRate;
        public int channels;
        public int bitsPerSample;
    }

    /**
     * Rates must match exactly. A 4:1 ratio is checked before 2:1, and any other rate, channel
     * count or width falls through to IDENTITY, which sets the target rate back to the source rate.
     */
    public static SampleConverter select(ResampleConfig config) {
        if (config.sourceRate == config.targetRate << 2) {
            if (config.channels == 1 && config.bitsPerSample == 16) {
                return DECIMATE4_16;
            } else if (config.channels == 1 && config.bitsPerSample == 8) {
                return DECIMATE4_8;
            }
        }

        if (config.sourceRate == config.targetRate << 1) {
            if (config.channels == 1 && config.bitsPerSample == 16) {
                return DECIMATE2_16;
            } else if (config.channels == 1 && config.bitsPerSample == 8) {
                return DECIMATE2_8;
            }
        }

        config.targetRate = config.sourceRate;
        return IDENTITY;
    }
}
