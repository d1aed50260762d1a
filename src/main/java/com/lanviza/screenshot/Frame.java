package com.lanviza.screenshot;

/**
 * Raw ARGB pixels of a captured frame, rows bottom-up as GL reads them.
 */
public class Frame {

    public int[] pixels;
    private final int width;
    private final int height;

    /**
     * The array is kept by reference and getPixels returns that same array, so the caller must not
     * reuse it.
     */
    public Frame(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
