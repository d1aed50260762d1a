/*
 * Reads GL pixels into an ARGB bitmap by swapping the red and blue channels and flipping the rows.
 * Also checks for all-black images and encodes bitmaps to PNG or JPEG bytes or files. Other
 * helpers build bitmaps from drawables, rotations and Base64 data. The read and encode helpers
 * swallow failures and return null or do nothing.
 */
package com.lanviza.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapUtils {

	public static final int DEFAULT_JPEG_QUALITY = 80;

	/**
	 * Reads a block of pixels from the current GL surface.
	 * 
	 * @param x
	 *            left position
	 * @param y
	 *            bottom position
	 * @param w
	 *            width
	 * @param h
	 *            height
	 * @param context
	 *            GL context to read from
	 * @return Bitmap from memory, or null if reading failed
	 */
	public static Bitmap readPixels(int x, int y, int w, int h, GL10 context) {

		Bitmap bitmap = null;

		// Holds w * h ints, one per RGBA pixel read by glReadPixels.
		int pixelsBuffer[] = new int[w * h];
		IntBuffer pixels = IntBuffer.wrap(pixelsBuffer);
		pixels.position(0);

		try {
			context.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

			// GL rows run bottom-up, and the RGBA bytes land as ABGR in little-endian ints. Both
			// must be corrected before createBitmap, which expects ARGB rows from the top down.
			pixelsBuffer = flipVertically(pixelsBuffer, w, h);

			bitmap = Bitmap.createBitmap(pixelsBuffer, w, h, Bitmap.Config.ARGB_8888);

		} catch (GLException e) {
		}

		// Null when the GL read raised GLException.
		return bitmap;
	}

	public static boolean isBlack(Bitmap bitmap) {
		// faster check
		if ((bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0x00FFFFFF) == 0) {
			// Reached only when the centre pixel's RGB is zero. Alpha is masked off, so
			// transparent and opaque black pixels count alike. A centre that is not black returns
			// false without scanning.
			int[] row = new int[bitmap.getWidth()];

			for (int r = 0; r < bitmap.getHeight(); ++r) {
				bitmap.getPixels(row, 0, row.length, 0, r, bitmap.getWidth(), 1);
				for (int p = 0; p < bitmap.getWidth(); ++p) {
					if ((row[p] & 0x00FFFFFF) != 0x00000000) {
						return false;
					}
				}
			}

			Log.d("TESTFAIRYSDK", "All pixels are black");
			return true;
		}

		return false;
	}

	public static int[] swapChannels(int[] in) {
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			int size = in.length;
			for (int index = 0; index < size; index++) {
				int value = in[index];
				// Keeps alpha and green and swaps the low and high colour bytes, so 0xAABBGGRR
				// becomes 0xAARRGGBB. On big-endian devices the array is returned untouched.
				in[index] = (value & 0xFF00FF00) | ((value & 0xFF) << 16) | ((value >> 16) & 0xFF);
			}
		}
		return in;
	}

	public static int[] flipVertically(final int[] pixels, final int width, final int height) {

		// Works in place: swapChannels returns the same array, so the caller's pixels are changed
		// and also returned.
		int[] flipped = swapChannels(pixels);
		int[] nextRow = new int[width];
		for (int ii = 0; ii < width; ii++) {
			nextRow[ii] = 0xffff00ff;
		}

		// Rows 0 to split-1 swap with their mirror rows, and an odd middle row stays put. With
		// height 5, split is 2, so row 0 swaps with row 4 and row 1 with row 3.
		int split = height >> 1;

		for (int ii = 0; ii < split; ii++) {
			// nextRow is only a temporary for the swap, and its initial fill is overwritten here
			// before it is read.
			System.arraycopy(flipped, width * ii, nextRow, 0, width);
			System.arraycopy(flipped, width * (height - 1 - ii), flipped, width * ii, width);
			System.arraycopy(nextRow, 0, flipped, width * (height - 1 - ii), width);

		}

		return flipped;
	}

	public static void saveToFile(Bitmap bitmap, String path) {
		saveToFile(bitmap, path, DEFAULT_JPEG_QUALITY);
	}

	public static void saveToFile(Bitmap bitmap, String path, int quality) {
		try {
			FileOutputStream stream = new FileOutputStream(path);
			// JPEG drops alpha. Any failure, such as an unwritable path, is ignored and nothing is
			// reported.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			stream.close();
		} catch (Exception e) {
			// ignore
		}
	}

	public static byte[] toPngBytes(Bitmap bitmap) {
		byte[] result = null;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored */, stream);
			// The result stays null on OutOfMemoryError or any other exception.
			result = stream.toByteArray();
		} catch (OutOfMemoryError e) {

		} catch (Exception e) {
			// ignore
		}

		return result;
	}

	public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
		byte[] result = null;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			result = stream.toByteArray();
		} catch (OutOfMemoryError e) {

		} catch (Exception e) {
			// ignore
		}

		return result;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Uses the drawable's intrinsic size, so a drawable that reports -1 (no intrinsic size)
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap rotate(Bitmap bitmap, float rotate) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		// filter=true smooths the result. For angles that are not multiples of 90, the returned
		// bitmap grows to fit the rotated bounds.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

	}

	public static Drawable decodeBase64Drawable(Resources res, String base64) {
		// Throws IllegalArgumentException on malformed Base64 input.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		return new BitmapDrawable(res, stream);
	}

	public static void saveDebugImage(Bitmap bitmap) {
		if (bitmap != null && !isBlack(bitmap)) {
			// Math.random gives each call a new file name under images/ in external storage.
			File debugImageFile = new File(Environment.getExternalStorageDirectory(), "/images/image-"
					+ Math.random() + ".png");

			saveToFile(bitmap, debugImageFile.getAbsolutePath());

			// length() reports 0 if the save failed, since saveToFile reports no errors.
			Log.d("TESTFAIRYSDK", debugImageFile.getAbsolutePath() + " size: "
					+ debugImageFile.length());
		} else {
			Log.d("TESTFAIRYSDK", "The bitmap is null or black");
		}
	}
}
