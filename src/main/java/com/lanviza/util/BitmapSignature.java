package com.lanviza.util;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * A simple class that creates a checksum of a Bitmap.
 * The checksum is used to detect whether another bitmap is any different
 * from this one.
 */
public class BitmapSignature {

	private int width;

	private int height;

	private int[] rowHashes;

	/**
	 * Keeps one Arrays.hashCode per row, so later comparisons need no copy of the pixels.
	 */
	public BitmapSignature(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		rowHashes = new int[height];

		int[] row = new int[width];

		for (int i = 0; i < height; ++i) {
			bitmap.getPixels(row, 0, width, 0, i, width, 1);
			rowHashes[i] = Arrays.hashCode(row);
		}

	}

	/**
	 * True for null, for a different size, or when any row hash differs. Equal hashes count as
	 * equal rows, so a hash collision hides a change.
	 */
	public boolean isDifferent(Bitmap other) {

		if (other != null && width == other.getWidth() && height == other.getHeight()) {

			int[] row = new int[width];

			for (int i = 0; i < height; ++i) {
				other.getPixels(row, 0, width, 0, i, width, 1);
				int otherRowHash = Arrays.hashCode(row);
				int rowHash = rowHashes[i];

				if (otherRowHash != rowHash) {
					return true;
				}

			}
		} else {
			return true;
		}

		return false;
	}
}
