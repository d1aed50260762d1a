package com.lanviza.audio;

/**
 * Turns a byte range of PCM data into a new array; the input array is left unchanged by every
 * converter in this package.
 */
public interface SampleConverter {
    public byte[] convert(byte[] input, int off, int len);
}
