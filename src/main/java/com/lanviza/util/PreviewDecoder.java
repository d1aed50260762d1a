package com.lanviza.util;

/**
 * Decodes camera preview frames.
 */
public class PreviewDecoder {

    /**
     * Converts an NV21 frame (a width*height luma plane followed by interleaved V/U samples, one
     * pair per 2x2 block) into opaque ARGB pixels.
     */
    public static void decode(int[] argb, byte[] nv21, int width, int height) {
        // Preconditions: width is even, nv21 holds at least width*height*3/2 bytes, and argb holds
        // width*height ints.
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            // Each chroma row holds width bytes, as width/2 V/U pairs, shared by two luma rows;
            // rows 0 and 1 both start at frameSize.
            int uvp = frameSize + (row >> 1) * width;
            int u = 0, v = 0;
            for (int column = 0; column < width; column++) {
                int y = Math.max((nv21[row * width + column] & 0xff) - 16, 0);
                // A new V/U pair is read on even columns, and odd columns reuse it.
                if ((column & 1) == 0) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                // The arithmetic is fixed point with 10 fractional bits, e.g. y=235 gives
                // 219*1192=261048, and 261048>>10 gives 254.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Bits 10..17 of each channel become its output byte. Red shifts left by 6 to bits
                // 16..23, green right by 2 to bits 8..15, and blue right by 10 to bits 0..7.
                argb[row * width + column] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int value) {
        // 262143 is 2^18-1, the largest value whose top 8 of 18 bits fit one byte, i.e. 255 after
        // the shift.
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }
}
