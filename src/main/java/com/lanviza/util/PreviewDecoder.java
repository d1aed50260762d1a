package com.lanviza.util;

/**
 * Decodes camera preview frames.
 */
public class PreviewDecoder {

    /**
     * Converts an NV21 frame (a w*h luma plane followed by interleaved V/U samples, one pair per
     * 2x2 block) into opaque ARGB pixels.
     */
    public static void decode(int[] argb, byte[] nv21, int w, int h) {
        int frameSize = w * h;
        for (int j = 0; j < h; j++) {
            int uvp = frameSize + (j >> 1) * w;
            int u = 0, v = 0;
            for (int i = 0; i < w; i++) {
                int y = Math.max((nv21[j * w + i] & 0xff) - 16, 0);
                if ((i & 1) == 0) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * w + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }
}
